/*
 * Sends the optimizer's root check and root script runs to LinuxCommon, and turns its boolean
 * result into an int status.
 */
package com.pelravik.androidmaster.systemoptimization.methods;

import android.content.Context;

import com.pelravik.androidmaster.filemanager.methods.LinuxCommon;

import java.io.IOException;

/**
 * Root access for the optimizer, handed on to LinuxCommon.
 */
public class Api {

	public static boolean hasRootAccess(Context ctx, boolean showErrors) {
		return LinuxCommon.isRoot();
	}

	/**
	 * Runs the script in a root shell; returns 0 on success, 1 on failure.
	 */
	public static int runScriptAsRoot(Context ctx, String script, StringBuilder res) throws IOException {
		// The script is passed whole to LinuxCommon.RootCommand, and its true result maps to 0.
		return LinuxCommon.RootCommand(script) ? 0 : 1;
	}
}
