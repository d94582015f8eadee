/*
 * Once at least a week has passed since the saved update time, asks a server on the next unlock
 * whether a newer version exists and shows an update notification. begin checks the interval and
 * registers a ScreenListener. onUserPresent starts a thread that runs run. run sends the user's
 * uid, token, package name and version code, then parses the JSON reply with Gson. The listener is
 * unregistered only after a notification is shown.
 */
package com.pelravik.androidmaster.filemanager.receiver;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.GetResult;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.methods.UpdateMessage;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.notification.AppNotification;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.ScreenListener;

public class TimingUpApkReceiver implements ScreenListener.ScreenStateListener, Runnable{
	/**
	 * 1000*60*60*24*7 = 604,800,000 ms, one week; this is still below the int maximum.
	 */
	private static final int UP_APK_INTERVAL = 1000*60*60*24*7;
	private Context context;
	private int version;
	public TimingUpApkReceiver(Context context)
	{
		this.context=context;
		// Read once here and sent with every check.
		version = DeviceUtils.getVersionCode(context);
	}
	ScreenListener screenListener;
	public boolean begin() {
		long lastTime = SharedPreferenceUtil.getUpdateTime(0);
		long upTime = System.currentTimeMillis();
		if (upTime-lastTime>=UP_APK_INTERVAL) {
			screenListener = new ScreenListener(context);
			screenListener.begin(this);
			return true;
		}
		return false;
	}

	@Override
	public void onScreenOn() {
		
	}

	@Override
	public void onScreenOff() {
		
	}

	@Override
	public void onUserPresent() {
		// Nothing is unregistered here, so each unlock starts a new check thread until one shows
		// an update.
		if (TabsActivity.userinfo==null) {
			return ;
		}
		new Thread(this).start();
	}

	UpdateMessage updateMessage;
	@Override
	public void run() {
		// Checked again because the static user can change between the unlock and this thread
		// running.
		if (TabsActivity.userinfo==null)
			return ;
		String response = GetResult.CheckUpdate(TabsActivity.userinfo.getUid(),
				TabsActivity.userinfo.getToken(), context.getPackageName(),
				version);
		if (TextUtils.isEmpty(response))
			return ;
		Gson gson = new Gson();
		try {
			updateMessage = gson.fromJson(response,
					UpdateMessage.class);
		} catch (JsonParseException e) {
			// A malformed reply ends the check silently, leaving the listener registered and the
			// time unsaved.
			return ;
		}
		if (updateMessage != null) {
			// Only a result of 0 shows the notice; other values keep the listener for the next
			// unlock.
			if (updateMessage.result==0) {
				String desc = updateMessage.desc;
				String downUrl = updateMessage.url;
				AppNotification.showUpApk(context, context.getResources()
						.getString(R.string.timing_up_apk), desc, downUrl);
				SharedPreferenceUtil.saveUpdateTime(System.currentTimeMillis());
				// screenListener comes from begin, so run depends on begin having registered it.
				screenListener.unregisterListener();
			}
		}
	}

	
}
