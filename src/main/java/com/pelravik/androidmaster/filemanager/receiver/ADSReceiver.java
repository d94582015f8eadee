/*
 * Shows at most one ad notification per registration, when the user unlocks the device and enough
 * calendar days have passed since the last one. begin compares the saved ad time with today and
 * only then registers a ScreenListener. onUserPresent checks the static user and ad list on
 * TabsActivity, starts a thread that runs run, and unregisters. run prefers the first ad whose
 * package is not installed, loads its icon and shows it. The saved time is then updated. begin
 * must run first, since it creates screenListener.
 */
package com.pelravik.androidmaster.filemanager.receiver;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.pelravik.androidmaster.filemanager.R;
import com.pelravik.androidmaster.filemanager.methods.ADSInfo;
import com.pelravik.androidmaster.filemanager.methods.BitHelper;
import com.pelravik.androidmaster.filemanager.methods.SharedPreferenceUtil;
import com.pelravik.androidmaster.filemanager.ui.TabsActivity;
import com.pelravik.androidmaster.filemanager.ui.notification.AppNotification;
import com.pelravik.androidmaster.utils.DeviceUtils;
import com.pelravik.androidmaster.utils.ScreenListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ADSReceiver implements ScreenListener.ScreenStateListener, Runnable {
	Context context;
	
	/**
	 * Null until begin registers it; onUserPresent relies on that.
	 */
	ScreenListener screenListener;

	public ADSReceiver(Context context) {
		this.context = context;	
	}
	
	/**
	 * Compares only calendar fields. For example, if the last ad was on the 10th, the 12th of the
	 * same month qualifies but the 11th does not; any later month qualifies, also across a new
	 * year. Returns true only when the listener was registered.
	 */
	public boolean begin()
	{
		long lastTime = SharedPreferenceUtil.getAccuUseUPADSTime();
		Calendar calendar = Calendar.getInstance();
		int month = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);
		calendar.setTimeInMillis(lastTime);
		int lastMonth = calendar.get(Calendar.YEAR) * 12 + calendar.get(Calendar.MONTH);
		int lastDate = calendar.get(Calendar.DATE);
		if (month-lastMonth>0||date-lastDate>=2) {
			screenListener= new ScreenListener(context);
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
		// Returning here keeps the listener registered, so the same checks repeat on every later
		// unlock until they pass; a positive getAccu() value suppresses ads.
		if (TabsActivity.userinfo==null||TabsActivity.userinfo.getAccu()>0||TabsActivity.ADSInfos==null|| TabsActivity.ADSInfos.size()<=0)
			return;
		new Thread(this).start();
		// Unregistered right after the thread starts, so one registration yields at most one ad.
		screenListener.unregisterListener();
	}

	@Override
	public void run() {
		List<PackageInfo> packageInfos = DeviceUtils.getAllApps(context);
		ArrayList<String> packageNames = new ArrayList<String>();
		for (PackageInfo mPackageInfo : packageInfos) {
			packageNames.add(mPackageInfo.applicationInfo.packageName);
		}
		// Falls back to the first ad when every listed package is already installed.
		ADSInfo mADSInfo = TabsActivity.ADSInfos.get(0);
		for (ADSInfo info : TabsActivity.ADSInfos) {
			if (!packageNames.contains(info.getPackage().trim())) {
				mADSInfo = info;
				break;
			}
		}

		// The time is saved only when an ad is shown, so a skipped ad leaves begin free to
		// register again later.
		if (mADSInfo != null && !TextUtils.isEmpty(mADSInfo.getContent())) {
			// The bundled icon is decoded first so it can be handed to loadImageFromUrl along with
			// the URL.
			Bitmap ico = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.rfsoft_default_appicon);
			ico = BitHelper.loadImageFromUrl(mADSInfo.getIcoURL(), ico);
			AppNotification.showADS(context, ico, mADSInfo);
			SharedPreferenceUtil.saveAccuUseUPADSTime(System
					.currentTimeMillis());
		}
	}

}
