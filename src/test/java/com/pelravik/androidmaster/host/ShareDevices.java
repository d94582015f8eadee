/*
 * Gives every WifiManager one shared Wi-Fi state kept in a static field. connect sets it, each
 * shadowed query reads it, and Robolectric's reset clears it between tests, so each test starts
 * with Wi-Fi off.
 */
package com.pelravik.androidmaster.host;

import static org.robolectric.Shadows.shadowOf;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.net.InetAddress;

/**
 * The share tab's device: Wi-Fi. Register {@link Wifi} with {@code @Config(shadows = ...)} on the test
 * class that needs it.
 */
public final class ShareDevices {

	private ShareDevices() {
	}

	/**
	 * The phone's one Wi-Fi, whichever context asks (Robolectric keeps a WifiManager per context, each
	 * with its own state).
	 */
	@Implements(WifiManager.class)
	public static class Wifi extends ShadowWifiManager {
		public static final String SSID = "HomeNet";
		/**
		 * Null means Wi-Fi is off; any other value means on and connected.
		 */
		private static WifiInfo connection;

		/** Switches Wi-Fi on and connects it with this machine's loopback address; returns that address. */
		public static InetAddress connect() {
			// Each call creates a new info that replaces the old one, with both the loopback
			// address and the SSID set on it.
			connection = ShadowWifiInfo.newInstance();
			shadowOf(connection).setInetAddress(InetAddress.getLoopbackAddress());
			shadowOf(connection).setSSID(SSID);
			return InetAddress.getLoopbackAddress();
		}

		@Resetter
		public static void reset() {
			connection = null;
		}

		@Implementation
		protected int getWifiState() {
			return connection != null ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
		}

		@Implementation
		protected boolean isWifiEnabled() {
			return connection != null;
		}

		@Implementation
		protected WifiInfo getConnectionInfo() {
			// While off, this falls back to Robolectric's own connection info rather than
			// returning null.
			return connection != null ? connection : super.getConnectionInfo();
		}
	}
}
