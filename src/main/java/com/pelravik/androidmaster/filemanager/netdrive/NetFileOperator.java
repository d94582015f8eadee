/*
 * Routes each file operation on a network drive to the drive singleton chosen by the static
 * currentNetDrive, set together with currentUserName by setNetDriveType. Every dispatcher switches
 * on that shared code, so setNetDriveType should run before the others. Until then the default 0
 * equals KANBOX, and the user name is null. A code that matches no case falls through, leaving the
 * method's default: null, "", false or no call at all. The class also maps a remote path to a
 * local mirror path under NET_DRIVE_FOLDER, which isFileExists uses to open files already on the
 * device.
 */
package com.pelravik.androidmaster.filemanager.netdrive;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.pelravik.androidmaster.filemanager.methods.FileItemMethod;
import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.utils.Constants;
import com.pelravik.androidmaster.utils.TextUtil;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.List;

public class NetFileOperator {
	public static final int KANBOX = 0;
	public static final int KUAIPAN = 1;
	public static final int BAIDU = 2;
	/**
	 * Built once, when the class is first loaded, from Util.getSDPath(); a later change in that
	 * path is not picked up.
	 */
	public static final String NET_DRIVE_FOLDER = Util.getSDPath() + "/.rf_NetDrive";

	private static String currentUserName;
	/**
	 * Process-wide state shared by every dispatcher below; an int field starts at 0, which is the
	 * KANBOX code.
	 */
	private static int currentNetDrive;
	/**
	 * Remote root used for two of the three drive types; BAIDU builds its own root in
	 * getNetDriveRootPath.
	 */
	private static String rootPath = Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER + "/";
	
	public static void setNetDriveType(Context context, NetDriveUser user){
		// The type must be stored before setUserName runs, because setUserName picks its drive
		// from currentNetDrive rather than from the user.
		currentNetDrive = user.type;
		currentUserName = user.name;
		setUserName(context, currentUserName);
	}

	public static int getCurrentType(){
		return currentNetDrive;
	}

	public static String getCurrentUserName(){
		return currentUserName;
	}

	public static void setUserName(Context context, String user_name){
		switch(currentNetDrive){
		case KANBOX:
			Kanbox.getInstance(context).setUserName(user_name);
			break;
		case KUAIPAN:
			Kuaipan.getInstance(context).setUserName(user_name);
			break;
		case BAIDU:
			Baidu.getInstance(context).setUserName(user_name);
			break;
		}
	}

	/**
	 * An unmatched type returns the empty string instead of a path.
	 */
	public static String getNetDriveRootPath(){
		String path = "";
		switch(currentNetDrive){
		case KANBOX:
			path = rootPath;
			break;
		case KUAIPAN:
			path = rootPath;
			break;
		case BAIDU:
			path = Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER + "/apps/简易文件管理";
			break;
		}
		return path;
	}

	public static List<FileItemMethod>  getFileListFromNet(Context context, String path, String hash){
		// Stays null unless a case matches, so callers must handle a null list; hash is passed on
		// unchanged.
		List<FileItemMethod>  array = null;

		switch(currentNetDrive){
		case KANBOX:
			array = Kanbox.getInstance(context).getFileListFromNet(path, hash);
			break;
		case KUAIPAN:
			array = Kuaipan.getInstance(context).getFileListFromNet(path, hash);
			break;
		case BAIDU:
			array = Baidu.getInstance(context).getFileListFromNet(path, hash);
			break;
		}

		return array;
	}

	public static List<FileItemMethod>  getFileList(Context context, String path){
		List<FileItemMethod>  array = null;

		switch(currentNetDrive){
		case KANBOX:
			array = Kanbox.getInstance(context).getFileList(path);
			break;
		case KUAIPAN:
			array = Kuaipan.getInstance(context).getFileList(path);
			break;
		case BAIDU:
			array = Baidu.getInstance(context).getFileList(path);
			break;
		}

		return array;
	}

	public static void startOAuthActivity(Context context, int type){
		// Switches on the passed type, not on currentNetDrive, so starting a login neither changes
		// nor needs the current drive; only the KANBOX branch clears its stored user name first.
		switch(type){
		case KANBOX:
			Kanbox.getInstance(context).setUserName(null);
			Kanbox.getInstance(context).startWebView();
			break;
		case KUAIPAN:
			Kuaipan.getInstance(context).startWebView();
			break;
		case BAIDU:
			Baidu.getInstance(context).startWebView();
			break;
		}
	}

	public static String getPathHash(Context context, String path){
		String pathHash = null;

		switch(currentNetDrive){
		case KANBOX:
			pathHash = Kanbox.getInstance(context).getPathHash(path);
			break;
		case KUAIPAN:
			pathHash = Kuaipan.getInstance(context).getPathHash(path);
			break;
		case BAIDU:
			pathHash = Baidu.getInstance(context).getPathHash(path);
			break;
		}

		return pathHash;
	}

	public static boolean isFileExists(Activity activity, String path){
		// Beyond checking, this opens the local copy through FileOperator.performFileOperation
		// when it exists; a missing file returns false with no other effect.
		boolean result = true;
		File file = new File(NetFileOperator.getLocalReflectPath(path));
		if(!file.exists()){
			result = false;
		}else{
			FileOperator.performFileOperation(file, activity);
		}
		return result;
	}

	public static String getLocalReflectPath(String path){
		// Stays empty for an unmatched type, which leaves a doubled slash in the built path.
		String netDriveName = "";
		switch(currentNetDrive){
		case KANBOX:
			netDriveName = Kanbox.KANBOX_KEY;
			break;
		case KUAIPAN:
			netDriveName = Kuaipan.KUAIPAN_KEY;
			break;
		case BAIDU:
			netDriveName = Baidu.BAIDU_KEY;
			break;
		}
		// Example: if removeNetPathPrefix turns the path into "/docs/a.txt" and the user is "u1",
		// the result is NET_DRIVE_FOLDER + "/" + key + "/u1/docs/a.txt"; a null user name appears
		// as the text null.
		return NET_DRIVE_FOLDER + "/" + netDriveName + "/" + currentUserName + TextUtil.removeNetPathPrefix(path);
	}

	public static boolean deleteFile(Context context, String path){
		// Stays false when the type matches no case, the same as a failed delete.
		boolean result = false;
		switch(currentNetDrive){
		case KANBOX:
			result = Kanbox.getInstance(context).deleteFile(path);
			break;
		case KUAIPAN:
			result = Kuaipan.getInstance(context).deleteFile(path);
			break;
		case BAIDU:
			result = Baidu.getInstance(context).deleteFile(path);
			break;
		}
		return result;
	}

	public static boolean createFolder(Context context, String path, String folderName){
		boolean result = false;
		switch(currentNetDrive){
		case KANBOX:
			result = Kanbox.getInstance(context).createNewFolder(path, folderName);
			break;
		case KUAIPAN:
			result = Kuaipan.getInstance(context).createNewFolder(path, folderName);
			break;
		case BAIDU:
			result = Baidu.getInstance(context).createNewFolder(path, folderName);
			break;
		}
		return result;
	}

	public static boolean renameFile(Context context, String path, String newName){
		boolean result = false;
		switch(currentNetDrive){
		case KANBOX:
			result = Kanbox.getInstance(context).renameFile(path, newName);
			break;
		case KUAIPAN:
			result = Kuaipan.getInstance(context).renameFile(path, newName);
			break;
		case BAIDU:
			result = Baidu.getInstance(context).renameFile(path, newName);
			break;
		}
		return result;
	}

	/**
	 * isCutMode and handler go to the drive unchanged, so any move semantics or progress messages
	 * come from the drive class.
	 */
	public static boolean copyFile(Context context, String srcPath, String srcName, String dirPath, boolean isCutMode, Handler handler){
		boolean result = false;
		switch(currentNetDrive){
		case KANBOX:
			result = Kanbox.getInstance(context).copyFile(srcPath, srcName, dirPath, isCutMode, handler);
			break;
		case KUAIPAN:
			result =Kuaipan.getInstance(context).copyFile(srcPath, srcName, dirPath, isCutMode, handler);
			break;
		case BAIDU:
			result = Baidu.getInstance(context).copyFile(srcPath, srcName, dirPath, isCutMode, handler);
			break;
		}
		return result;
	}
}
