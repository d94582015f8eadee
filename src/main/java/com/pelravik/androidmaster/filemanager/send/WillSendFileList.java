/*
 * Holds one static, unsynchronized list of files queued for sending. setFileList adopts the
 * caller's list object, and getFileList returns that same list.
 */
package com.pelravik.androidmaster.filemanager.send;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WillSendFileList {
	private static List<File> fileList = new ArrayList<File>();

	public static void setFileList(List<File> list) {
		fileList.clear();
		fileList = list;
	}

	public static void clearFileList() {
		fileList.clear();
	}

	public static void addFileList(File file) {
		fileList.add(file);
	}

	public static List<File> getFileList() {
		return fileList;
	}

}
