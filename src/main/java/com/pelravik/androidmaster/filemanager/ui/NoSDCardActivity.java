/*
 * Shows a screen when no SD card is available and keeps its running instance in a static field so
 * other code can close it through startTabsActivity; Back closes the tabs activity too and ends
 * the process.
 */
package com.pelravik.androidmaster.filemanager.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.pelravik.androidmaster.filemanager.R;

/**
 * 没有SD卡时启动的活动
 */
public class NoSDCardActivity extends Activity {

	/**
	 * Holds the last created instance; only startTabsActivity clears it.
	 */
	static private NoSDCardActivity noSdThis;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_manager_no_sdcard_activity);
		noSdThis = this;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (TabsActivity.s_tabsActivity != null)
				TabsActivity.s_tabsActivity.finish();

			this.finish();

			// Ends the whole process after both finishes, so no part of the app keeps running.
			System.exit(0);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 关闭这个活动
	 */
	static public void startTabsActivity() {
		// Does nothing when no instance exists; the field is nulled either way.
		if (noSdThis != null)
			noSdThis.finish();

		noSdThis = null;
	}

}
