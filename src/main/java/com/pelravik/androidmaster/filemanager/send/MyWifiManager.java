/*
 * Drives the device's Wi-Fi radio for a send feature: the device either hosts an open hotspot
 * whose SSID is defaulSSID followed by an encoded model name, or scans for such hotspots and joins
 * one. Hidden WifiManager methods are reached through reflection, and long operations block by
 * polling every 100 to 500 ms, so the start, search and join methods must run off the main thread.
 * wifiReceiver, registered through registerWifiReceiver, sets the shared isScanFinish and
 * isConnected flags that those polling loops wait on. Progress goes out as
 * ConnectionEventController state events, and the static myStatus records whether the device is
 * server, client or neither.
 */
package com.pelravik.androidmaster.filemanager.send;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelravik.androidmaster.filemanager.methods.WIFIHelper;
import com.pelravik.androidmaster.filemanager.ui.MyApplication;
import com.pelravik.androidmaster.utils.Base64;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class MyWifiManager {

	/**
	 * SSID prefix for hotspots made here; getScanResults keeps only SSIDs starting with it, and
	 * getResultName strips it.
	 */
	public static final String defaulSSID = "RFAP";
	/**
	 * Set true only by isConnected when the active network matches connWifiConfig. The receiver
	 * writes it and the join loops read it.
	 */
	private boolean isConnected = false;
	private WifiManager wifiManager;
	private static MyWifiManager instance;
	/**
	 * Lets only one caller at a time run enableNetworkOutTime, whether that is the receiver or a
	 * join loop, so the network is never re-added twice at once.
	 */
	private static Object lock = new Object();

	public static int STATUS_UNKNOW = 0;
	public static int STATUS_SERVER = 1;
	public static int STATUS_CLIENT = 2;
	/**
	 * Static and shared by every caller: it becomes STATUS_SERVER once the hotspot is up and
	 * STATUS_CLIENT after a join, and it goes back to STATUS_UNKNOW on teardown.
	 */
	public static int myStatus = STATUS_UNKNOW;

	/**
	 * Cleared by search and set by the receiver when scan results arrive and isConnected reports
	 * no match.
	 */
	private boolean isScanFinish = false;
	private String tag = "flashsend";

	/**
	 * Time of the last enableNetwork attempt; enableNetworkOutTime retries only after its timeout
	 * has passed since this value.
	 */
	private long enableNetworkTime;

	/**
	 * Creates the single shared instance on first use.
	 */
	public static MyWifiManager getInstance() {
		if (instance == null) {
			instance = new MyWifiManager();
		}
		return instance;
	}

	/**
	 * Target network of a join. While it is null, isConnected never reports a match and
	 * enableNetworkOutTime does nothing.
	 */
	WifiConfiguration connWifiConfig;

	public MyWifiManager() {

		wifiManager = (WifiManager) MyApplication.getInstance().getSystemService(Context.WIFI_SERVICE);

	}

	/**
	 * Fires SERVER_PREPARING, then starts the hotspot through setWifiApEnabled(true), which first
	 * turns station Wi-Fi off. If the reflective call returns false, the method returns without
	 * SERVER_CREATE_SUCCEED, so listeners see only the earlier events.
	 */
	public void startWifiAp() {
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.SERVER_PREPARING);
		if (!isWifiApEnabled() || getWifiApState() != WIFI_AP_STATE_ENABLING) {
			ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.SERVER_CREATING);
			if (!setWifiApEnabled(true)) {
				return;
			}
			// Polls every 500 ms until the hotspot reports enabled; an interrupt only prints a
			// stack trace and the loop continues.
			while (!isWifiApEnabled()) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			myStatus = STATUS_SERVER;
		}
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.SERVER_CREATE_SUCCEED);
	}

	/**
	 * Requests the hotspot off and resets myStatus, firing DISCONNECTED without waiting for the
	 * radio to change state.
	 */
	public void closeWifiAp() {
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.SERVER_DISCONNECTING);
		if (getWifiApState() != WIFI_AP_STATE_DISABLING || WIFI_AP_STATE_DISABLED != getWifiApState()) {
			setWifiApEnabled(false);
			myStatus = STATUS_UNKNOW;
		}
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.SERVER_DISCONNECTED);
	}

	/**
	 * Calls the hidden isWifiApEnabled through reflection; any exception, such as the method not
	 * existing, is printed and the result is false.
	 */
	public boolean isWifiApEnabled() {
		Method method;
		boolean sus = false;
		try {
			method = wifiManager.getClass().getMethod("isWifiApEnabled");
			sus = (Boolean) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sus;
	}

	/**
	 * Codes compared against the raw integer returned by getWifiApState.
	 */
	public static final int WIFI_AP_STATE_DISABLING = 0;
	public static final int WIFI_AP_STATE_DISABLED = 1;
	public static final int WIFI_AP_STATE_ENABLING = 2;
	public static final int WIFI_AP_STATE_ENABLED = 3;
	public static final int WIFI_AP_STATE_FAILED = 4;
	public static final int WIFI_STARTING = 4;
	public static final int WIFI_STARTED = 5;
	public static final int WIFI_CLOSING = 6;
	public static final int WIFI_CLOSED = 7;

	/**
	 * On any reflection failure the result is WIFI_AP_STATE_FAILED (4).
	 */
	public int getWifiApState() {
		Method method;
		int sus = WIFI_AP_STATE_FAILED;
		try {
			method = wifiManager.getClass().getMethod("getWifiApState");
			sus = (Integer) method.invoke(wifiManager);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sus;
	}

	/**
	 * Turns station Wi-Fi on and blocks, polling every 500 ms, until the state is
	 * WIFI_STATE_ENABLED.
	 */
	public void startWifi() {
		if (!wifiManager.isWifiEnabled() || wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
			wifiManager.setWifiEnabled(true);
		}
		while (wifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Waits only while the state is still ENABLED, so it can return during DISABLING rather than
	 * after DISABLED.
	 */
	public void closeWifi() {
		if (wifiManager.isWifiEnabled() || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			wifiManager.setWifiEnabled(false);
			while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds an open configuration from the scan result, then adds and enables it and waits for
	 * the receiver to confirm the join.
	 */
	public void addIntoNetWork(final ScanResult result) {
		Log.i(tag, result.SSID);
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_PREPARING);
		WifiConfiguration wifiConfig = null;
		if (wifiConfig == null) {
			wifiConfig = setWifiParams(result);
		}
		// The receiver's isConnected compares the joined network with this one.
		connWifiConfig = wifiConfig;
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_JOINING);

		// Cleared before enabling so that a true left from an earlier join cannot end the wait at
		// once.
		isConnected = false;
		int wcgID = wifiManager.addNetwork(wifiConfig);
		// Stamped before enableNetwork so the receiver's 10 s retry window counts from this
		// attempt.
		enableNetworkTime = System.currentTimeMillis();
		wifiManager.enableNetwork(wcgID, true);

		// Only wifiReceiver sets isConnected, so without a registered receiver this loop never
		// ends.
		while (!isConnected) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		myStatus = STATUS_CLIENT;
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_JOINED);
		Log.e(tag, "广播上线");
	}

	/**
	 * If getConnectionInfo or the disconnect calls throw, the method returns without resetting
	 * state or firing CLIENT_DISCONNECTED.
	 */
	public void leaveNetWork() {
		try {
			int id = wifiManager.getConnectionInfo().getNetworkId();
			wifiManager.disableNetwork(id);
			wifiManager.disconnect();
		} catch (Exception e) {
			return;
		}
		isConnected = false;
		myStatus = STATUS_UNKNOW;
		Log.i(tag, "CLIENT_DISCONNECTED");
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_DISCONNECTED);
	}

	/**
	 * Tries the hidden startScanActive first and falls back to the public startScan on any
	 * exception.
	 */
	private void startScan() {
		try {
			Method method = wifiManager.getClass().getMethod("startScanActive");
			method.invoke(wifiManager);
		} catch (Exception e) {
			wifiManager.startScan();
		}
	}

	/**
	 * A null list from the system gives an empty list. For example, "RFAPabc" is kept and "Home"
	 * is dropped.
	 */
	public List<ScanResult> getScanResults() {
		List<ScanResult> list_tmp = wifiManager.getScanResults();
		List<ScanResult> list = new ArrayList<ScanResult>();
		if (list_tmp != null)
			for (ScanResult lt : list_tmp) {
				if (lt.SSID.startsWith(defaulSSID)) {
					list.add(lt);
					Log.i(tag, "List=" + lt.SSID);
				}
			}
		return list;
	}

	/**
	 * Removes the prefix and decodes the rest with Base64.unicodeToString, reversing the
	 * Base64.toUnicode step in setWifiApEnabled: "RFAPabc" becomes the decoded form of "abc". An
	 * SSID shorter than the prefix makes subSequence throw.
	 */
	public String getResultName(ScanResult result) {
		String name = result.SSID;
		name = (String) name.subSequence(defaulSSID.length(), name.length());
		return Base64.unicodeToString(name);
	}

	/**
	 * Turns the hotspot off, enables Wi-Fi, drops any current network (a network id of -1 means
	 * none), then scans and blocks until the receiver reports the scan finished.
	 */
	public void search() {
		if (getWifiApState() != WIFI_AP_STATE_DISABLING || WIFI_AP_STATE_DISABLED != getWifiApState()) {
			setWifiApEnabled(false);
			myStatus = STATUS_UNKNOW;
		}
		startWifi();
		isScanFinish = false;
		try {
			int id = wifiManager.getConnectionInfo().getNetworkId();
			if (id != -1) {
				wifiManager.disableNetwork(id);
				wifiManager.disconnect();
			}
		} catch (Exception e) {
			// If reading the connection info throws, the method returns before any scan starts.
			return;
		}
		startScan();
		// Needs a registered wifiReceiver, since nothing else sets isScanFinish.
		while (!isScanFinish) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				Log.i(tag, "search()=" + e.getMessage());
			}
		}
	}

	public WifiManager getWifiManager() {

		return wifiManager;
	}

	/**
	 * Builds an open hotspot configuration named defaulSSID plus the encoded phoneModel() and
	 * passes it to the hidden setWifiApEnabled. The method returns that call's result, or false on
	 * any exception. When starting, closeWifi runs first and blocks.
	 */
	private boolean setWifiApEnabled(boolean start) {
		if (start)
			closeWifi();
		boolean sus = false;
		WifiConfiguration apConfig;
		try {
			apConfig = new WifiConfiguration();
			boolean isHtcSsidSet = false;
			String phoneModel = phoneModel();
			// For models whose name contains "htc", the SSID goes on the profile object through
			// setHTCSSID. If that fails, the plain SSID field is used instead.
			if (!TextUtils.isEmpty(phoneModel) && phoneModel.toLowerCase().indexOf("htc") > -1) {
				isHtcSsidSet = setHTCSSID(apConfig, defaulSSID + Base64.toUnicode(phoneModel()));
			}
			if (!isHtcSsidSet) {
				apConfig.SSID = defaulSSID + Base64.toUnicode(phoneModel());
			}
			// No key management and no pre-shared key, so clients join without a password.
			apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			apConfig.preSharedKey = null;
			Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class,
					Boolean.TYPE);
			sus = (Boolean) method.invoke(wifiManager, apConfig, start);
			Log.i(tag, "setWifiApEnabled=" + sus);
		} catch (Exception e) {
			sus = false;
		}
		return sus;
	}

	// Sets the SSID on the hidden mWifiApProfile object used by HTC devices
	public boolean setHTCSSID(WifiConfiguration config, String SSID) {
		Object mWifiApProfile;
		boolean sus = true;
		// Fails with false when WifiConfiguration has no mWifiApProfile field, which makes the
		// caller fall back to the plain SSID. Field access is switched back off after each read or
		// write.
		try {
			Field mWifiApProfileField = WifiConfiguration.class
					.getDeclaredField("mWifiApProfile");
			mWifiApProfileField.setAccessible(true);
			mWifiApProfile = mWifiApProfileField.get(config);
			mWifiApProfileField.setAccessible(false);

			if (mWifiApProfile != null) {
				Class<?> wifiApProfileClass = mWifiApProfile.getClass();
				Field SSIDField = wifiApProfileClass.getDeclaredField("SSID");
				SSIDField.setAccessible(true);
				SSIDField.set(mWifiApProfile, SSID);
				SSIDField.setAccessible(false);
			}
		} catch (Exception e) {
			e.printStackTrace();
			sus = false;
		}
		return sus;
	}

	/**
	 * Targets the scan result's BSSID and wraps the SSID in double quotes, the form
	 * WifiConfiguration takes for text SSIDs. Cipher and protocol bits are set, but with KeyMgmt
	 * NONE and no key the network is joined unencrypted.
	 */
	private WifiConfiguration setWifiParams(ScanResult result) {
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.BSSID = result.BSSID;
		apConfig.SSID = "\"" + result.SSID + "\"";
		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		apConfig.preSharedKey = null;
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		return apConfig;
	}

	/**
	 * Wi-Fi state changes are only logged. Network state changes run isConnected in retry mode.
	 * Scan results mark the scan finished unless the device is already on the target network.
	 */
	BroadcastReceiver wifiReceiver = new BroadcastReceiver() {

		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
				int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
				switch (wifiState) {

				case WifiManager.WIFI_STATE_DISABLED:
					Log.i(tag, "WifiManager.WIFI_STATE_DISABLED");
					break;
				case WifiManager.WIFI_STATE_DISABLING:
					Log.i(tag, "WifiManager.WIFI_STATE_DISABLING");
					break;
				case WifiManager.WIFI_STATE_ENABLING:
					Log.i(tag, "WifiManager.WIFI_STATE_ENABLING");
					break;
				case WifiManager.WIFI_STATE_UNKNOWN:
					Log.i(tag, "WifiManager.WIFI_STATE_UNKNOWN");
					break;
				}
			} else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
				isConnected(context, true);
			} else if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
				// Passing false means that being on some other network makes isConnected leave it
				// and retry the target.
				if (!isConnected(context, false)) {
					isScanFinish = true;
					Log.i("WifiManager.SCAN_RESULTS_AVAILABLE_ACTION", "扫描结束 myStatus=" + myStatus);
				}
			}
		}

	};

	/**
	 * Must be called before search or either addIntoNetWork, because their wait loops depend on
	 * this receiver.
	 */
	public void registerWifiReceiver(Context context) {
		IntentFilter intent = new IntentFilter();
		intent.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		intent.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		intent.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		context.registerReceiver(wifiReceiver, intent);

		Log.i("TAG", "registerWifiReceiver");
	}

	/**
	 * connWifiConfig is cleared only when unregistering succeeds. Unregistering a receiver that is
	 * not registered throws, and that exception is caught and logged here.
	 */
	public void unregisterWifiReceiver(Context context) {
		try {
			Log.i("TAG", "unregisterWifiReceiver01");
			context.unregisterReceiver(wifiReceiver);
			connWifiConfig = null;
			Log.i("TAG", "unregisterWifiReceiver02");
		} catch (Exception e) {
			Log.i("TAG", "unregisterWifiReceiver03");
			e.printStackTrace();
		}
	}

	/**
	 * Matches when either SSID contains the other, so a quoted and an unquoted form both match:
	 * "RFAPx" against "\"RFAPx\"". With no active network it goes straight to the timed retry. It
	 * returns the field, which may still hold an earlier true.
	 */
	public boolean isConnected(Context context, boolean fromNetworkStateChange) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = manager.getActiveNetworkInfo();
		if (activeNetwork != null) {
			boolean isAvailable = activeNetwork.isAvailable();
			Log.i(tag, "WifiManager.isAvailable=" + isAvailable + " isConnected="
					+ activeNetwork.getState());
			if (isAvailable && activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
				WifiInfo info = wifiManager.getConnectionInfo();
				String ssid = info.getSSID();
				if (ssid != null && connWifiConfig != null
						&& (connWifiConfig.SSID.indexOf(ssid) > -1 || ssid.indexOf(connWifiConfig.SSID) > -1)) {
					Log.e(tag, "连接上之后.广播上线 " + ssid);
					isConnected = true;
				} else {
					// After a network change it only retries, and only while a join is in
					// progress. After a scan it first leaves the current network, then retries.
					if (fromNetworkStateChange) {
						Log.i(tag, "WifiManager.isAvailable=" + fromNetworkStateChange);
						if (connWifiConfig != null)
							enableNetworkOutTime(10000);
					} else {
						Log.i(tag, "leaveNetWork=");
						leaveNetWork();
						enableNetworkOutTime(10 * 1000);
						Log.i(tag, "当前广播=" + wifiManager.getConnectionInfo().getSSID());
					}
				}
			}
		} else {
			enableNetworkOutTime(10 * 1000);
		}
		return isConnected;
	}

	/**
	 * Build.MODEL cut to at most 10 characters: a 12-character model keeps its first 10, which
	 * bounds the hotspot SSID length.
	 */
	public static String phoneModel() {
		String phoneModel = Build.MODEL;
		if (phoneModel.length() > 10) {
			phoneModel = phoneModel.substring(0, 10);
		}
		return phoneModel;
	}

	/**
	 * 配置WIFI参数
	 */
	protected WifiConfiguration setWifiParams(final String SSID, final String sharedKey, final String preKey) {
		// Same open configuration as the ScanResult overload, but matched by quoted SSID alone
		// with no BSSID.
		WifiConfiguration apConfig = new WifiConfiguration();
		apConfig.SSID = "\"" + SSID + "\"";
		apConfig.hiddenSSID = false;
		apConfig.status = WifiConfiguration.Status.ENABLED;

		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
		apConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
		apConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		apConfig.preSharedKey = null;
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
		apConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
		apConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
		return apConfig;
	}

	/**
	 * Retries only when the device is not connected, a target exists, and more than enableTime ms
	 * have passed. Example: enableNetworkTime 1000, now 11500, enableTime 10000 gives 10500 >
	 * 10000, so it retries.
	 */
	private void enableNetworkOutTime(int enableTime) {
		synchronized (lock) {
			long nowtime = System.currentTimeMillis();
			if (!isConnected && connWifiConfig != null && (nowtime - enableNetworkTime > enableTime)) {
				String ssid = wifiManager.getConnectionInfo().getSSID();
				if (TextUtils.isEmpty(ssid))
					ssid = "";
				if (!(connWifiConfig.SSID.indexOf(ssid) > -1 || ssid.indexOf(connWifiConfig.SSID) > -1)) {
					// Updates, adds and enables the target, saving the configuration only when
					// enabling succeeds. The time is stamped again so the next retry waits a full
					// period.
					WIFIHelper.updateNetwork(wifiManager, connWifiConfig);
					int wcgID = wifiManager.addNetwork(connWifiConfig);

					boolean isSuc = wifiManager.enableNetwork(wcgID, true);
					if (isSuc) {
						wifiManager.saveConfiguration();
					}
					Log.e("enableNetworkOutTime", "enableNetworkOutTime");
					enableNetworkTime = System.currentTimeMillis();
				}
				isConnected = false;
			}
		}
	}

	/**
	 * Joins a network given as text. If the device is already on it, the join counts as done at
	 * once; otherwise the target is added, enabled and a scan started. It then polls every 200 ms
	 * and returns true once connected, or false if interrupted, which fires no CLIENT_JOINED.
	 */
	public boolean addIntoNetWork(final String scanresult) {
		boolean isSus = false;
		Log.e("myWifi", "addIntoNetWork");
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_PREPARING);
		connWifiConfig = null;
		if (connWifiConfig == null) {
			connWifiConfig = connectToHotpot(scanresult);
		}
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_JOINING);

		isConnected = false;
		WifiInfo info = wifiManager.getConnectionInfo();
		enableNetworkTime = System.currentTimeMillis();
		if (info != null && connWifiConfig != null && info.getSSID() != null && (info.getSSID().indexOf(connWifiConfig.SSID) > -1
				|| connWifiConfig.SSID.indexOf(info.getSSID()) > -1)) {
			isConnected = true;
			Log.e("addIntoNetWork", "Connected==true");
		} else {
			if (connWifiConfig != null) {
				int wcgID = wifiManager.addNetwork(connWifiConfig);
				Log.e("addIntoNetWork", "enableNetwork");
				boolean isSuc = wifiManager.enableNetwork(wcgID, true);
				if (isSuc) {
					wifiManager.saveConfiguration();
				}
				startScan();
			}
		}
		// Counts the ms waited; 10000 is a multiple of 200, so every 50th sleep (i = 10000, 20000,
		// and so on) triggers a retry check.
		long i = 0;
		while (!isConnected) {
			try {
				Thread.sleep(200);
				i += 200;
				if (i % (10 * 1000) == 0)
					enableNetworkOutTime(10000);
			} catch (InterruptedException e) {
				e.printStackTrace();
				return isSus;
			}
		}
		myStatus = STATUS_CLIENT;
		ConnectionEventController.getInstance().fireStateEvent(ConnectionStateListener.CLIENT_JOINED);
		Log.e(tag, "广播上线");
		return isSus = true;
	}

	/**
	 * Takes the SSID between "S:" and the next ";", so "…S:RFAPabc;…" yields "RFAPabc". With no
	 * ";" after it, substring throws.
	 */
	protected WifiConfiguration connectToHotpot(String scanresult) {
		openWifi();
		int i = scanresult.indexOf("S:") + 2;
		int j = scanresult.indexOf(";", i);
		String ssid = scanresult.substring(i, j);
		WifiConfiguration tempConfig = WIFIHelper.changeNetworkUnEncrypted(wifiManager, ssid);
		return tempConfig;
	}

	/**
	 * Turns the hotspot off and enables station Wi-Fi, polling every 100 ms only while the state
	 * is ENABLING, with interrupts ignored. If enabling has not begun when the loop is reached, it
	 * returns at once.
	 */
	public void openWifi() {
		setWifiApEnabled(false);
		if (!wifiManager.isWifiEnabled())
			wifiManager.setWifiEnabled(true);
		while (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException localInterruptedException) {
			}
		}
	}
}
