/*
 * Reports what percentage of blocks StatFs says are available, first for the internal data
 * directory and then for the primary external storage, truncated to a whole number.
 */
package com.pelravik.androidmaster.softwaremamager.methods;

import android.os.Environment;
import android.os.StatFs;

/**
 * Free share, 0 to 100, of the phone's data storage and of the external card.
 */
public class SoftWareManagerUtile {

	public static int getPhoneUseROM() {
		return getFreePercent(Environment.getDataDirectory().getPath());
	}

	public static int getSDUseROM() {
		return getFreePercent(Environment.getExternalStorageDirectory().getPath());
	}

	private static int getFreePercent(String path) {
		try {
			StatFs stat = new StatFs(path);
			long total = stat.getBlockCount();
			long avail = stat.getAvailableBlocks();
			// An empty or unreadable filesystem would make the division below fail, so it reports
			// 0 instead.
			if (total <= 0) {
				return 0;
			}
			// The product is computed in long before dividing, so it cannot overflow; for example,
			// 250 available of 1000 blocks gives 25.
			return (int) (avail * 100 / total);
		} catch (Exception e) {
			// Any failure, such as a path that StatFs cannot read, reads as 0, the same as a full
			// disk.
			return 0;
		}
	}
}
