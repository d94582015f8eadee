/*
 * Wraps Util: the primary card counts when its state is mounted, and the second card counts when
 * it is readable, so the list holds zero, one or two roots in that order.
 */
package com.pelravik.androidmaster.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Mount state and roots of the external cards, taken from Util.
 */
public class SdCardUtils {

	public static List<String> getAllExterSdcardPath() {
		List<String> paths = new ArrayList<String>();
		if (isSDCardMounted()) {
			paths.add(Util.getSDPath());
		}
		if (Util.isSD2Mount()) {
			paths.add(Util.getSD2Path());
		}
		return paths;
	}

	public static boolean isSDCardMounted() {
		return Util.warnIfNoExternalStorage();
	}

	public static String getRoot() {
		if (isSDCardMounted()) {
			return Util.getSDPath();
		}
		// null here means no mounted card; callers must check for it.
		return null;
	}
}
