/*
 * Helpers for the software manager: a system-app test (the reverse of Rootkillapp.isUserApp), size
 * text from FileOperator, where an app is installed, whether the card is mounted, and opening the
 * system's details screen for an app.
 */
package com.pelravik.androidmaster.systemoptimization.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;

import com.pelravik.androidmaster.filemanager.methods.FileOperator;
import com.pelravik.androidmaster.systemoptimization.methods.Rootkillapp;

/**
 * Package helpers for the software manager.
 */
public class PackageUtil {

	public static boolean isOsAppProcessInfo(ApplicationInfo app) {
		return !Rootkillapp.isUserApp(app);
	}

	public static String formatFileSize(int size) {
		return FileOperator.getFileSize(size);
	}

	/**
	 * 0 installed on the phone, 1 on the SD card
	 */
	public static int isSoftInstllSDorPhone(ApplicationInfo app) {
		// The app counts as on the card only when its FLAG_EXTERNAL_STORAGE bit is set.
		if ((app.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
			return 1;
		}
		return 0;
	}

	public static boolean checkSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static void showInstalledAppDetails(Context context, String pkg) {
		// The settings screen takes the app from a URI with the "package:" scheme.
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
				Uri.parse("package:" + pkg));
		// NEW_TASK lets this start from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
