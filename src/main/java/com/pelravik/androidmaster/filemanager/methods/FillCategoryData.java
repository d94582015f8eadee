/*
 * Runs a background scan of the primary and, when mounted, secondary storage through native code,
 * producing FileItemMethod arrays per card. When the scan finishes and has not been superseded, it
 * writes them into the database category tables and records completion in shared preferences. A
 * single shared instance is returned by getInstance, and the static thread field acts as a token:
 * ThreadCancel or a newer startThread replaces it, and a scan publishes only if it still matches.
 * _writeLock serializes scans so that only one runs its body at a time.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pelravik.androidmaster.database.DatabaseAdapter;
import com.pelravik.androidmaster.filemanager.jni.JNIClass;
import com.pelravik.androidmaster.filemanager.ui.NoSDCardActivity;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.utils.Util;

import java.io.File;
import java.util.HashSet;

public class FillCategoryData {
	private static FillCategoryData fillCategoryData;
	private Handler handler;
	/**
	 * Static field: the scan that currently owns publishing. Null means no scan is live, which is
	 * what startThreadOnFree checks.
	 */
	private static Thread thread;
	private static Context mContext;
	private FileItemMethod list1[], list2[];
	private static int scanDirrunTimes = 0;
	private long lastUpdateTime;

	private String LOG = "fileMaster";
	/**
	 * Static flag that skips a native scan call if another one is still marked as running.
	 */
	private static boolean scanrunning = false;
	private OnThreadFinishedListenter threadFinished = null;
	private boolean isIndexHidden = false;
	private boolean isIndexSystem = false;
	private final HashSet<String> blackList = new HashSet<String>();
	/**
	 * Zero-length array used only as a monitor, shared by all scan runnables.
	 */
	private static final byte[] _writeLock = new byte[0];
	private SharedPreferences settings;
	/**
	 * An instance field, so the background priority set by startThreadOnFree also applies to scans
	 * started later with startThread.
	 */
	private int priority = android.os.Process.THREAD_PRIORITY_DEFAULT;

	/**
	 * Each call replaces the static context, and the first call creates the instance after setting
	 * it, which the constructor depends on.
	 */
	public static FillCategoryData getInstance(Context context) {
		mContext = context;
		if (fillCategoryData == null) {
			fillCategoryData = new FillCategoryData();
		}
		return fillCategoryData;
	}

	/**
	 * Reads mContext, so it relies on getInstance having set the static context first.
	 */
	public FillCategoryData() {
		settings = PreferenceManager.getDefaultSharedPreferences(mContext);
		getBlacklist();
	}

	/**
	 * Replaces any running scan: cancelling nulls the token, so the old thread finishes but does
	 * not publish, and the new one does.
	 */
	public void startThread() {
		if (Util.warnIfNoExternalStorage()) {
			if (thread != null) {
				ThreadCancel();
			}
			thread = new Thread(new runnable());
			thread.start();
		} else {
			// Without external storage no scan starts, and the no-SD screen is opened from the
			// tabs activity if one exists.
			if (TabsActivity.s_tabsActivity != null) {
				Intent intent = new Intent(TabsActivity.s_tabsActivity, NoSDCardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TabsActivity.s_tabsActivity.startActivity(intent);
			}
		}
	}

	int count = 0;

	/**
	 * Starts a low-priority scan only when none is live, so repeated calls do not stack scans.
	 */
	public void startThreadOnFree() {
		if (Util.warnIfNoExternalStorage()) {
			if (thread == null) {
				thread = new Thread(new runnable());
				priority = android.os.Process.THREAD_PRIORITY_BACKGROUND;
				thread.start();
			}
		} else {
			if (TabsActivity.s_tabsActivity != null) {
				Intent intent = new Intent(TabsActivity.s_tabsActivity, NoSDCardActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				TabsActivity.s_tabsActivity.startActivity(intent);
			}
		}
	}

	class runnable implements Runnable {
		@Override
		public void run() {
			// Holding the lock for the whole body means a second scan waits until the first has
			// finished and published.
			synchronized (_writeLock) {
				android.os.Process.setThreadPriority(priority);
				if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					// Preferences are read on each run, so a change to the hidden or system
					// indexing options takes effect on the next scan.
					isIndexHidden = settings.getBoolean("Prefs.Activity.Key.Hidden", false);
					isIndexSystem = settings.getBoolean("Prefs.Activity.Key.System", false);
					// Reads the token after getting the lock; if a cancel or replacement changes
					// it before the end, the comparison below fails and results are dropped.
					Thread t = thread;
					String path = Util.getSDPath();
					// With system indexing on, null is passed as the blacklist.
					String blackList[] = null;
					if (!isIndexSystem) {
						blackList = FillCategoryData.this.blackList.toArray(new String[0]);
					}
					scanDirrunTimes++;
					Log.e("file_scan", Integer.toString(scanDirrunTimes));
					// The card's DCIM path is lowercased before being handed to the native scan
					// along with the root and blacklist.
					String sdcardDCIM = Util.getSdcard1DCIMPath().toLowerCase();
					if (!scanrunning) {
						scanrunning = true;
						list1 = JNIClass.getInstance().categoryFromJNI(path, blackList, sdcardDCIM);
						scanrunning = false;
					}

					if (Util.isSD2Mount()) {
						scanDirrunTimes++;
						Log.e("file_scan", Integer.toString(scanDirrunTimes));
						String sdcard2DCIM = Util.getSdcard2DCIMPath().toLowerCase();
						if (!scanrunning) {
							scanrunning = true;
							list2 = JNIClass.getInstance().categoryFromJNI(Util.getSD2Path(), blackList, sdcard2DCIM);
							scanrunning = false;
						}
					}
					// only publish results if this scan was not cancelled or superseded
					if (thread != null && t == thread) {
						ThreadFinished();
					}
					// Resets this thread to default priority once the scan body ends.
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);
				}
			}
		}
	}

	/**
	 * Starts as hidden and is cleared when system folders are indexed or the path is not
	 * blacklisted; "." and ".." are rejected.
	 */
	private boolean isQualifiedDirectory(File file) {
		boolean hidden = true;
		String name = file.getName();
		if (isIndexSystem) {
			hidden = false;
		} else if (!blackList.contains(file.getPath().toLowerCase())) {
			hidden = false;
		}
		if (name.equals(".")) {
			return false;
		}
		if (name.equals("..")) {
			return false;
		}
		// Hidden folders are excluded unless hidden indexing is on, e.g. a hidden non-blacklisted
		// folder with that option off returns false.
		if (!isIndexHidden && file.isHidden()) {
			hidden = true;
		}
		// Any folder holding a .nomedia file is rejected before the hidden check result is used.
		File noMedia = new File(file.getPath(), ".nomedia");
		if (noMedia.exists()) {
			return false;
		}
		return !hidden;
	}

	/**
	 * A file qualifies if hidden files are indexed or it is not hidden, and its MIME lookup does
	 * not return the catch-all "*.*".
	 */
	private boolean isQualifiedFile(File file) {
		boolean hidden = true;
		if (isIndexHidden) {
			hidden = false;
		} else if (!file.isHidden()) {
			hidden = false;
		}
		String mimeType = FileOperator.mimeType(file.getName());
		if (mimeType.equals("*.*")) {
			return false;
		} else {
			return !hidden;
		}
	}

	/**
	 * Builds the set of directories that are skipped when scanning for categories.
	 */
	private void getBlacklist() {
		// Entries are the storage root plus a lowercase suffix, since isQualifiedDirectory
		// lowercases the path it looks up.
		String rootPath = Environment.getExternalStorageDirectory().getPath();
		File f;
		blackList.add(rootPath + "/lost.dir");
		blackList.add(rootPath + "/android");
		blackList.add(rootPath + "/brut.googlemaps");
		blackList.add(rootPath + "/360");
		blackList.add(rootPath + "/baidu");
		blackList.add(rootPath + "/tencent");
		blackList.add(rootPath + "/sina");
		blackList.add(rootPath + "/navione");
		blackList.add(rootPath + "/picstore");
		blackList.add(rootPath + "/dcim/.thumbnails");
		blackList.add(rootPath + "/.thumbnails");
		blackList.add(rootPath + "/.qqlive");
		// These entries are added only when the folder exists; the existence check uses the
		// folder's mixed-case name, while the stored entry uses the lowercase one.
		f = new File(rootPath, "autonavidata46");
		if (f.exists()) {
			blackList.add(rootPath + "/autonavidata46");
		}
		f = new File(rootPath, "autonavidata50");
		if (f.exists()) {
			blackList.add(rootPath + "/autonavidata50");
		}
		f = new File(rootPath, "NaviOne");
		if (f.exists()) {
			blackList.add(rootPath + "/navione");
		}
		f = new File(rootPath, "BaiduMap");
		if (f.exists()) {
			blackList.add(rootPath + "/baidumap");
		}
		f = new File(rootPath, "tigermap");
		if (f.exists()) {
			blackList.add(rootPath + "/tigermap");
		}
		f = new File(rootPath, "mapbar");
		if (f.exists()) {
			blackList.add(rootPath + "/mapbar");
		}
		f = new File(rootPath, "SOSOMap");
		if (f.exists()) {
			blackList.add(rootPath + "/sosomap");
		}
		f = new File(rootPath, "navito");
		if (f.exists()) {
			blackList.add(rootPath + "/navito");
		}
	}

	public void setCategoryHandler(Handler categoryHandler) {
		this.handler = categoryHandler;
	}

	/**
	 * Nulling the token stops the running scan from publishing, and its partial lists are
	 * discarded.
	 */
	public void ThreadCancel() {
		Log.i(LOG, "ThreadCancel");
		thread = null;
		list1 = null;
		list2 = null;
	}

	/**
	 * Category tables are cleared first, so a failed first-card insert leaves them empty and the
	 * completion flag and timestamp unwritten.
	 */
	private void ThreadFinished() {
		try {
			DatabaseAdapter da = DatabaseAdapter.getInstance(mContext);
			da.clearFileManagerCategory();
			if (list1 != null) {
				// add sdcard1 data
				if (da.addFileManagerCategory(list1, 1)) {
					// The second card and the summary update run only after the first card's rows
					// were added.
					if (list2 != null) {
						// add sdcard2 data
						da.addFileManagerCategory(list2, 2);
					}
					da.updateFileManagerCategoryInfor();
					SharedPreferences.Editor editor = settings.edit();
					editor.putBoolean("extras.is.category.data.loading.finished2", true);
					editor.putLong("extras.category.last.update.time", System.currentTimeMillis());
					editor.commit();
				}
			}
			// Lists are released whatever the outcome, so the arrays are not kept until the next
			// scan.
			list1 = null;
			list2 = null;
			// Clearing thread lets startThreadOnFree start a new scan. A scan started meanwhile
			// keeps its thread, so its results are still published.
			if (thread == Thread.currentThread()) {
				thread = null;
			}
			// The listener is called even when no data was written.
			if (threadFinished != null) {
				threadFinished.onThreadFinished();
			}
		} catch (Exception e) {
			// Any exception ends publishing at that point and is only logged, so the listener is
			// not called.
			Log.e(LOG, e.getMessage());
		}
	}

	public interface OnThreadFinishedListenter {
		public void onThreadFinished();
	}

	public void setOnThreadFinishedListenter(OnThreadFinishedListenter onThreadFinishedListenter) {
		threadFinished = onThreadFinishedListenter;
	}
}
