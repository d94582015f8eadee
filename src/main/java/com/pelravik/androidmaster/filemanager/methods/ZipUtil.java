/*
 * Builds archives by walking each source recursively through zipFile, and extracts them in two
 * ways. upZipFile opens the archive with ZipFile and reports progress to a Handler, one Bundle key
 * per message. getEntriesNames and upZipSelectedFile read a ZipInputStream from the caller's
 * stream, which they consume and close. All jobs share the static cancel flag; it is checked only
 * between entries and stays set until setCancel(false) is called.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Zip and unzip on java.util.zip. The cancel flag is checked between entries.
 */
public class ZipUtil {
	/**
	 * 8 KiB, used for the buffered wrappers and for the copy buffer alike.
	 */
	private static final int BUFF_SIZE = 8 * 1024;
	private static volatile boolean isCancel = false;

	public static void setCancel(boolean cancel) {
		isCancel = cancel;
	}

	/**
	 * Entry names are relative to each source's parent, so /sdcard/docs/a.txt is stored as
	 * docs/a.txt. A cancelled job leaves no archive behind.
	 */
	public static void zipFiles(Collection<File> resFileList, File zipFile) throws IOException {
		// The stream is closed in finally even when an entry fails, and the cancel delete runs
		// only after that close.
		ZipOutputStream zipout = new ZipOutputStream(new BufferedOutputStream(
				new FileOutputStream(zipFile), BUFF_SIZE));
		try {
			for (File resFile : resFileList) {
				if (isCancel) {
					break;
				}
				zipFile(resFile, zipout, "");
			}
		} finally {
			zipout.close();
		}
		if (isCancel) {
			zipFile.delete();
		}
	}

	/**
	 * rootpath grows by one folder per level. Zipping docs containing a.txt writes "docs/" and
	 * then "docs/a.txt".
	 */
	private static void zipFile(File resFile, ZipOutputStream zipout, String rootpath) throws IOException {
		if (isCancel) {
			return;
		}
		String entryName = rootpath + resFile.getName();
		if (resFile.isDirectory()) {
			// Folders get their own entry, so empty folders survive extraction.
			zipout.putNextEntry(new ZipEntry(entryName + "/"));
			zipout.closeEntry();
			// listFiles gives null for an unreadable folder; then only the folder entry is
			// written.
			File[] fileList = resFile.listFiles();
			if (fileList != null) {
				for (File file : fileList) {
					zipFile(file, zipout, entryName + "/");
				}
			}
		} else {
			// The input is opened before putNextEntry, so a file that cannot be opened starts no
			// entry.
			InputStream in = new BufferedInputStream(new FileInputStream(resFile), BUFF_SIZE);
			try {
				zipout.putNextEntry(new ZipEntry(entryName));
				copy(in, zipout);
				zipout.closeEntry();
			} finally {
				in.close();
			}
		}
	}

	/**
	 * Extracts into folderPath. An existing destination is reported as already_exist and nothing is
	 * written.
	 */
	public static void upZipFile(File zipFile, String folderPath, Handler handler) throws IOException {
		File desDir = new File(folderPath);
		// Any existing path, even an empty folder, stops the job before the archive is opened.
		if (desDir.exists()) {
			sendMessage(handler, "already_exist", folderPath);
			return;
		}
		ZipFile zf = new ZipFile(zipFile);
		try {
			// A failed mkdirs throws; the finally still closes the ZipFile.
			if (!desDir.mkdirs()) {
				throw new IOException("cannot create " + folderPath);
			}
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				if (isCancel) {
					break;
				}
				ZipEntry entry = entries.nextElement();
				File desFile = new File(desDir, entry.getName());
				if (entry.isDirectory()) {
					desFile.mkdirs();
					continue;
				}
				// Sent only for file entries, once each, before the file is written. handler must
				// not be null here or for already_exist.
				sendMessage(handler, "copy_msg", entry.getName());
				// Parent folders are created because a file entry can come before its folder
				// entry, or without one.
				File parent = desFile.getParentFile();
				if (parent != null && !parent.exists()) {
					parent.mkdirs();
				}
				InputStream in = zf.getInputStream(entry);
				try {
					writeFile(in, desFile);
				} finally {
					in.close();
				}
			}
		} finally {
			zf.close();
		}
	}

	/**
	 * Reads the whole stream in entry order; closing zis also closes is.
	 */
	public static ArrayList<ZipFileMethod> getEntriesNames(InputStream is) throws IOException {
		ArrayList<ZipFileMethod> list = new ArrayList<ZipFileMethod>();
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFF_SIZE));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				ZipFileMethod item = new ZipFileMethod();
				item.path = entry.getName();
				item.name = lastSegment(entry.getName());
				item.isDirectory = entry.isDirectory();
				list.add(item);
			}
		} finally {
			zis.close();
		}
		return list;
	}

	/**
	 * Writes the entry named entryName to destDir/&lt;last segment of the name&gt;.
	 */
	public static void upZipSelectedFile(InputStream is, String destDir, String entryName) throws IOException {
		ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is, BUFF_SIZE));
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Matches the full entry name exactly and stops at the first match. With no match
				// nothing is written and no error is raised.
				if (entry.getName().equals(entryName)) {
					File dir = new File(destDir);
					if (!dir.exists()) {
						dir.mkdirs();
					}
					writeFile(zis, new File(dir, lastSegment(entryName)));
					break;
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * "a/b/" gives "b", "a/b.txt" gives "b.txt", and "x" gives "x".
	 */
	private static String lastSegment(String name) {
		String n = name.endsWith("/") ? name.substring(0, name.length() - 1) : name;
		return n.substring(n.lastIndexOf('/') + 1);
	}

	private static void writeFile(InputStream in, File desFile) throws IOException {
		OutputStream out = new BufferedOutputStream(new FileOutputStream(desFile), BUFF_SIZE);
		try {
			copy(in, out);
		} finally {
			out.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[BUFF_SIZE];
		int realLength;
		// Loops until read returns -1 at end of stream.
		while ((realLength = in.read(buffer)) > 0) {
			out.write(buffer, 0, realLength);
		}
	}

	private static void sendMessage(Handler handler, String key, String value) {
		Message msg = handler.obtainMessage();
		Bundle bundle = new Bundle();
		bundle.putString(key, value);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
