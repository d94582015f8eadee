/*
 * Builds and shows a cancelable two-button dialog: the positive button opens HttpConfig.Down_Url
 * with ACTION_VIEW, and the negative button only closes the dialog.
 */
package com.pelravik.androidmaster.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.HttpConfig;

/**
 * Dialogs shown from the main screen.
 */
public class DialogUtils {

	/**
	 * Tells the user this copy failed the signature check and offers the download page.
	 */
	public static void showDownDialog(final Activity activity) {
		new AlertDialog.Builder(activity)
				.setTitle(R.string.DialogUtils_sign_title)
				.setMessage(R.string.DialogUtils_sign_message)
				.setPositiveButton(R.string.DialogUtils_sign_download, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The activity's own context starts the viewer, so no NEW_TASK flag is
						// needed.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(HttpConfig.Down_Url));
						activity.startActivity(intent);
						// The dialog is closed after the viewer is launched.
						dialog.dismiss();
					}
				})
				.setNegativeButton(R.string.DialogUtils_sign_close, null)
				.setCancelable(true)
				.show();
	}
}
