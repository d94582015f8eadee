/*
 * Keeps a static application context so the FTP service's static helpers can reach system
 * services.
 */
package com.pelravik.androidmaster.filemanager.ftp;

import android.content.Context;

/**
 * Holds the application context for the FTP service, taken from the screen that embeds the FTP
 * panel.
 */
public class Globals {
	private static Context context;

	public static void setContext(Context c) {
		// Only the application context is kept, so no activity is held by the static field. c must
		// not be null.
		context = c.getApplicationContext();
	}

	public static Context getContext() {
		return context;
	}
}
