/*
 * Creates, configures and shows the dialog in one call; callers keep the returned dialog so they
 * can dismiss it later.
 */
package com.pelravik.androidmaster.systemoptimization.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Indeterminate loading dialog with a message.
 */
public class SystemProgressDialog extends ProgressDialog {

	public SystemProgressDialog(Context context) {
		super(context);
	}

	public static SystemProgressDialog show(Context context, String message) {
		SystemProgressDialog dialog = new SystemProgressDialog(context);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		// The dialog is already showing when it is returned, so this must be called on the main
		// thread.
		dialog.show();
		return dialog;
	}
}
