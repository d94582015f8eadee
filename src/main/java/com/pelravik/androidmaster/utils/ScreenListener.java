/*
 * begin stores the listener and registers one receiver on the given context for screen on, screen
 * off and unlock. Calling begin again only swaps the listener. unregisterListener removes the
 * receiver, and after that begin will register a new one.
 */
package com.pelravik.androidmaster.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Forwards screen on, screen off and unlock broadcasts to a ScreenStateListener.
 */
public class ScreenListener {
	private Context mContext;
	private ScreenBroadcastReceiver mScreenReceiver;
	private ScreenStateListener mScreenStateListener;

	public ScreenListener(Context context) {
		mContext = context;
	}

	public void begin(ScreenStateListener listener) {
		// The receiver reads this field each time a broadcast arrives, so a later begin takes
		// effect at once.
		mScreenStateListener = listener;
		// The guard keeps a second begin from registering the same actions twice.
		if (mScreenReceiver == null) {
			mScreenReceiver = new ScreenBroadcastReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);
			filter.addAction(Intent.ACTION_USER_PRESENT);
			// Screen on and off are delivered only to receivers registered at runtime, not to ones
			// declared in the manifest.
			mContext.registerReceiver(mScreenReceiver, filter);
		}
	}

	public synchronized void unregisterListener() {
		if (mScreenReceiver != null) {
			mContext.unregisterReceiver(mScreenReceiver);
			// Clearing the field lets begin register again, and makes a second unregister do
			// nothing, where unregisterReceiver would otherwise throw.
			mScreenReceiver = null;
		}
	}

	private class ScreenBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// USER_PRESENT arrives once the user gets past the keyguard, after SCREEN_ON.
			String action = intent.getAction();
			if (Intent.ACTION_SCREEN_ON.equals(action)) {
				mScreenStateListener.onScreenOn();
			} else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
				mScreenStateListener.onScreenOff();
			} else if (Intent.ACTION_USER_PRESENT.equals(action)) {
				mScreenStateListener.onUserPresent();
			}
		}
	}

	public interface ScreenStateListener {
		void onScreenOn();

		void onScreenOff();

		void onUserPresent();
	}
}
