/*
 * Notice dialog about shake-to-send with a check box to stop showing it. Pressing its button
 * closes the dialog and, if the box is checked, stores false under the show-dialog key in the
 * default shared preferences.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.utils.Constants;

public class ShakeSendDialog extends Dialog implements View.OnClickListener {
	private CheckBox checkBox;
	
	public ShakeSendDialog(Context context) {
		super(context, R.style.Dialog);
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.file_manager_shake_send_dialog, null);
		this.setContentView(layout);
		checkBox = (CheckBox)layout.findViewById(R.id.FileManager_Shake_Send_Dialog_CheckBox);
		View btn = layout.findViewById(R.id.FileManager_Shake_Send_Dialog_Btn);
		btn.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (checkBox.isChecked()) { // if this checkbox is checked, then not show dialog
			SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
			// commit writes synchronously, so any later read of this key in the default
			// preferences sees false.
			editor.putBoolean(Constants.EXTRA_IS_SHOW_SHAKE_SEND_DIALOG, false);
			editor.commit();
		}
		dismiss();
	}

}
