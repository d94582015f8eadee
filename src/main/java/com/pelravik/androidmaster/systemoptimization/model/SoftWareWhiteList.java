/*
 * Row of the whitelist table: the key used to delete the entry, the app's label, its package and
 * its icon as encoded image bytes.
 */
package com.pelravik.androidmaster.systemoptimization.model;

/**
 * One app on the optimizer's whitelist (never closed by the one-key clean).
 */
public class SoftWareWhiteList {
	private int id;
	private String appName;
	/**
	 * When an app is added, these are PNG bytes from SystemOptimizationActivity.drawableToBytes;
	 * WhiteListElement shows no icon when they are null or cannot be decoded.
	 */
	private byte[] appIcon;
	private String appPackage;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public byte[] getAppIcon() {
		return appIcon;
	}

	public void setAppIcon(byte[] appIcon) {
		this.appIcon = appIcon;
	}

	public String getAppPackage() {
		return appPackage;
	}

	public void setAppPackage(String appPackage) {
		this.appPackage = appPackage;
	}
}
