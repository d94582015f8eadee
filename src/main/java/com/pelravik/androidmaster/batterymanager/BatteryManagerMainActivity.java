/*
 * Shows the current screen-off timeout and lets the user pick a new one from a fixed list of six
 * values. onCreate wires the button to a single-choice dialog. The dialog's choice goes through
 * setTimeout to ScreenWaitingSetting. showTimeout re-reads the system value after every change and
 * on every resume, so the text always shows what the system holds rather than what was asked for.
 */
package com.pelravik.androidmaster.batterymanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.pelravik.androidmaster.batterymanager.methods.ScreenWaitingSetting;
import com.pelravik.androidmaster.filemanager.R;

/**
 * Battery screen: shows the screen-off timeout and sets a shorter or longer one.
 */
public class BatteryManagerMainActivity extends Activity {

	/** Choices in seconds. */
	private static final int[] TIMEOUTS = { 15, 30, 60, 120, 300, 600 };

	/**
	 * Filled in onCreate; showTimeout needs it, so showTimeout must not run before onCreate.
	 */
	private TextView mTimeoutText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.battery_manager_activity);
		mTimeoutText = (TextView) findViewById(R.id.Battery_TimeoutText);
		Button changeBtn = (Button) findViewById(R.id.Battery_ChangeBtn);
		changeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showChooseDialog();
			}
		});
	}

	/**
	 * The timeout can change while this screen is in the background, so the text is refreshed each
	 * time the screen comes back.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		showTimeout();
	}

	private void showTimeout() {
		int seconds = ScreenWaitingSetting.getScreenTimeOut(getContentResolver());
		// The label is the Battery_ScreenTimeout text, then the number, then the Battery_Seconds
		// text, joined with no extra spaces.
		mTimeoutText.setText(getString(R.string.Battery_ScreenTimeout) + seconds
				+ getString(R.string.Battery_Seconds));
	}

	private void showChooseDialog() {
		// The current value decides which item starts checked. If it matches none of TIMEOUTS,
		// checked stays -1 and no item is preselected.
		int current = ScreenWaitingSetting.getScreenTimeOut(getContentResolver());
		int checked = -1;
		String[] labels = new String[TIMEOUTS.length];
		for (int i = 0; i < TIMEOUTS.length; i++) {
			// For example, TIMEOUTS[2] gives the label "60" followed by the Battery_Seconds text.
			labels[i] = TIMEOUTS[i] + getString(R.string.Battery_Seconds);
			if (TIMEOUTS[i] == current) {
				checked = i;
			}
		}
		new AlertDialog.Builder(this)
				.setTitle(R.string.Battery_ChooseTitle)
				.setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Picking an item applies it at once; there is no confirm button, only
						// Cancel.
						dialog.dismiss();
						setTimeout(TIMEOUTS[which]);
					}
				})
				.setNegativeButton(R.string.Dialog_Cancel, null)
				.show();
	}

	/**
	 * A refused write and a false return both show the failure toast.
	 */
	private void setTimeout(int seconds) {
		boolean done;
		try {
			done = ScreenWaitingSetting.setScreenTimeOut(this, seconds);
		} catch (SecurityException e) {
			// WRITE_SETTINGS not granted
			done = false;
		}
		Toast.makeText(this, getString(done ? R.string.Battery_SetDone : R.string.Battery_SetFailed),
				Toast.LENGTH_SHORT).show();
		// Runs even on failure, so the text shows the value the system actually kept.
		showTimeout();
	}
}
