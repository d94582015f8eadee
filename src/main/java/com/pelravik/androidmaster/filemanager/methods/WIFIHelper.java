/*
 * Two static helpers over the platform WifiManager. One re-saves an edited configuration. The
 * other clears saved entries for an SSID and builds a fresh open configuration for it, which the
 * caller still has to add or update.
 */
package com.pelravik.androidmaster.filemanager.methods;

import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Saved-network helpers for the hotspot connection.
 */
public class WIFIHelper {

	/**
	 * Saves the configuration again. Returns the network id, or -1 on failure.
	 */
	public static int updateNetwork(WifiManager wifiManager, WifiConfiguration config) {
		int id = wifiManager.updateNetwork(config);
		// Saving is skipped when the update is rejected, so a failed call leaves the stored list
		// as it was.
		if (id != -1) {
			wifiManager.saveConfiguration();
		}
		return id;
	}

	/**
	 * Drops the saved networks named ssid and returns an open configuration for it.
	 */
	public static WifiConfiguration changeNetworkUnEncrypted(WifiManager wifiManager, String ssid) {
		// WifiConfiguration keeps SSIDs in double quotes, so the name is quoted both to match
		// saved entries and for the new config.
		String quoted = "\"" + ssid + "\"";
		List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
		// getConfiguredNetworks can return null, for example while Wi-Fi is off; then nothing is
		// removed or saved.
		if (configs != null) {
			for (WifiConfiguration existing : configs) {
				if (quoted.equals(existing.SSID)) {
					wifiManager.removeNetwork(existing.networkId);
				}
			}
			wifiManager.saveConfiguration();
		}
		WifiConfiguration config = new WifiConfiguration();
		config.SSID = quoted;
		config.hiddenSSID = false;
		config.status = WifiConfiguration.Status.ENABLED;
		// KeyMgmt.NONE with no pre-shared key makes this an open network.
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.preSharedKey = null;
		return config;
	}
}
