/*
 * Gathers device fields once, on first use, into a lazily made singleton. The fields are the
 * network mode, platform id, version code, client id, phone identifiers, OS, model and device id,
 * all taken from the application context. The fields are public, and nothing shown refreshes them,
 * so a network change after the first call is not reflected.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.pelravik.androidmaster.ads.Installation;
import com.pelravik.androidmaster.ads.PhoneInfo;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.utils.DeviceUtils;

/**
 * The device fields sent with quick_login and login, read once from the application.
 */
public class ClientDeviceInfo {
	private static ClientDeviceInfo instance;

	public int netmode;
	public int pv;
	public int version;
	public String mac = "";
	public String imei = "";
	public String imsi = "";
	public String unionid = "";
	public String system = "";
	public String nickname = "";
	public int did;

	/**
	 * Synchronized so two threads calling it first cannot build two instances.
	 */
	public static synchronized ClientDeviceInfo getInstance() {
		if (instance == null) {
			instance = new ClientDeviceInfo(MyApplication.getInstance());
		}
		return instance;
	}

	private ClientDeviceInfo(Context context) {
		netmode = getNetMode(context);
		pv = ProjectConfig.PLATFORM_ID;
		version = DeviceUtils.getVersionCode(context);
		try {
			String clientId = new Installation().getClientID(context);
			if (clientId != null) {
				// The Installation client ID is stored in mac. If reading it fails or returns
				// null, mac stays "".
				mac = clientId;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		PhoneInfo phoneInfo = PhoneInfo.getInstance(context);
		imei = phoneInfo.imei;
		imsi = phoneInfo.imsi;
		system = phoneInfo.os;
		nickname = phoneInfo.model;
		did = DeviceUtils.getDeviceId(context);
	}

	/**
	 * ProjectConfig.NET_STATE_* for the active network, or 0 when there is none.
	 */
	private static int getNetMode(Context context) {
		int type = PhoneInfo.checkNetType(context);
		// checkNetType gives -1 for no network and 0 for Wi-Fi. Any other value is treated as
		// mobile and split by subtype below.
		if (type == -1) {
			return 0;
		}
		if (type == 0) {
			return ProjectConfig.NET_STATE_WIFI;
		}
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A missing active network is treated as an unknown subtype, so it falls through to the 3G
		// default.
		int subtype = info == null ? TelephonyManager.NETWORK_TYPE_UNKNOWN : info.getSubtype();
		switch (subtype) {
			case TelephonyManager.NETWORK_TYPE_GPRS :
			case TelephonyManager.NETWORK_TYPE_EDGE :
			case TelephonyManager.NETWORK_TYPE_CDMA :
			case TelephonyManager.NETWORK_TYPE_1xRTT :
			case TelephonyManager.NETWORK_TYPE_IDEN :
				return ProjectConfig.NET_STATE_2G;
			case TelephonyManager.NETWORK_TYPE_LTE :
				return ProjectConfig.NET_STATE_4G;
			default :
				// Any subtype not listed, including unknown, counts as 3G.
				return ProjectConfig.NET_STATE_3G;
		}
	}
}
