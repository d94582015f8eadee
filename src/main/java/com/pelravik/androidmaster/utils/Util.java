/*
 * Finds the roots of the primary and second external storage, tests whether a path lies under
 * either, and measures space with StatFs. It also starts media scans of those roots and covers
 * small memory and wallpaper jobs. Every second-card check goes back to getSD2Path, which asks
 * StorageManager again on each call.
 */
package com.pelravik.androidmaster.utils;

import android.app.ActivityManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.pelravik.androidmaster.filemanager.ui.MyApplication;

import java.io.File;
import java.io.IOException;

/**
 * Storage paths, memory and media helpers shared by the file manager.
 */
public class Util {

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * The second card is the first mounted removable volume other than the primary one that
	 * StorageManager lists, or "" when there is none.
	 */
	public static String getSD2Path() {
		// This needs MyApplication's instance, so it cannot be called before the application
		// object exists.
		StorageManager sm = (StorageManager) MyApplication.getInstance().getSystemService(Context.STORAGE_SERVICE);
		for (StorageVolume v : sm.getStorageVolumes()) {
			// getDirectory is null for a volume that is not mounted, so only mounted removable
			// cards are picked.
			if (!v.isPrimary() && v.isRemovable() && v.getDirectory() != null) {
				return v.getDirectory().getPath();
			}
		}
		return "";
	}

	public static boolean isSD2exists() {
		String path = getSD2Path();
		// The empty path for "no card" fails before the disk is touched.
		return path.length() > 0 && new File(path).exists();
	}

	public static boolean isSD2Mount() {
		if (!isSD2exists()) {
			return false;
		}
		File f = new File(getSD2Path());
		// list() is null when the directory cannot be read, and that counts as not mounted.
		return f.canRead() && f.list() != null;
	}

	public static boolean isSd2File(String path) {
		return isSD2exists() && isUnder(path, getSD2Path());
	}

	public static boolean isSdcardFile(String path) {
		return isUnder(path, getSDPath()) || isSd2File(path);
	}

	private static boolean isUnder(String path, String root) {
		// A null path, or an empty root when there is no second card, never matches.
		if (path == null || root.length() == 0) {
			return false;
		}
		// The test ignores case and requires a "/" after the root: with root "/storage/sd2",
		// "/storage/sd2/a" matches and "/storage/sd2a" does not.
		return path.equalsIgnoreCase(root) || path.regionMatches(true, 0, root + "/", 0, root.length() + 1);
	}

	public static String getRootPath() {
		return "/";
	}

	/**
	 * True when the primary external storage is mounted.
	 */
	public static boolean warnIfNoExternalStorage() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void systemScan() {
		String[] paths;
		// The second root is scanned only when it is both present and readable.
		if (isSD2Mount()) {
			paths = new String[] { getSDPath(), getSD2Path() };
		} else {
			paths = new String[] { getSDPath() };
		}
		// No MIME types and no callback are given; the scan runs in the background after this
		// returns.
		MediaScannerConnection.scanFile(MyApplication.getInstance(), paths, null, null);
	}

	public static void gc() {
		System.gc();
	}

	public static String getSdcard1DCIMPath() {
		return getSDPath() + "/DCIM";
	}

	/**
	 * Without a second card this is the first card's DCIM path, so a contains() test on it adds
	 * no match.
	 */
	public static String getSdcard2DCIMPath() {
		if (!isSD2exists()) {
			return getSdcard1DCIMPath();
		}
		return getSD2Path() + "/DCIM";
	}

	public static int getMemoryClass(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// The value is the app's heap limit in megabytes.
		return am.getMemoryClass();
	}

	public static int getBitmapSize(Bitmap bitmap) {
		// For example, a 100 by 50 ARGB_8888 bitmap has 400 bytes per row, so 400 × 50 = 20000
		// bytes.
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	public static void putWallpaper(Context context, Bitmap bitmap) {
		try {
			// If the wallpaper cannot be set, the IOException is printed and the wallpaper stays
			// as it was.
			WallpaperManager.getInstance(context).setBitmap(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static long getAvailableMemorySize(String path) {
		StatFs stat = new StatFs(path);
		// The long getters keep large volumes from overflowing an int block count.
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static long getTotalMemorySize(String path) {
		StatFs stat = new StatFs(path);
		return stat.getBlockCountLong() * stat.getBlockSizeLong();
	}

	public static long getAvailableExternalMemorySize() {
		return getAvailableMemorySize(getSDPath());
	}

	public static long getTotalExternalMemorySize() {
		return getTotalMemorySize(getSDPath());
	}
}
