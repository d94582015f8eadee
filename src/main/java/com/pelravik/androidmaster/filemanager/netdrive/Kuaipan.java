/*
 * Mirrors the public methods of Baidu with fixed results. Listings are new empty ArrayLists,
 * getPathHash is null, and every account or file operation returns false, so callers see a failed
 * operation rather than an exception. Unlike Baidu.getFileListFromNet, the net listing here is
 * never null.
 */
package com.pelravik.androidmaster.filemanager.netdrive;

import android.content.Context;
import android.os.Handler;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;

import java.util.ArrayList;
import java.util.List;

/**
 * Kuaipan drive placeholder. No screen adds a Kuaipan account, so every call does nothing and
 * reaches no server.
 */
public class Kuaipan {
	private static String USER_NAME = "";
	public static String KUAIPAN_KEY = "Kuaipan";
	private static Kuaipan s_kuaipan;

	/**
	 * The context is not kept; the single instance is created on the first call.
	 */
	public static Kuaipan getInstance(Context context) {
		if (s_kuaipan == null) {
			s_kuaipan = new Kuaipan();
		}
		return s_kuaipan;
	}

	/**
	 * Stored in a static field shared by all callers.
	 */
	public void setUserName(String user_name) {
		USER_NAME = user_name;
	}

	public boolean getAccessTokenFromNet(String verifier, String token) {
		return false;
	}

	public void startWebView() {
	}

	public List<FileItemMethod> getFileListFromNet(String path, String hash) {
		return new ArrayList<FileItemMethod>();
	}

	public List<FileItemMethod> getFileList(String path) {
		return new ArrayList<FileItemMethod>();
	}

	public String getPathHash(String path) {
		return null;
	}

	public boolean deleteFile(String path) {
		return false;
	}

	public boolean createNewFolder(String path, String folder_name) {
		return false;
	}

	public boolean renameFile(String path, String new_name) {
		return false;
	}

	public boolean copyFile(String src, String filename, String des, boolean is_cut_mode, Handler handler) {
		return false;
	}
}
