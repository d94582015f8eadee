/*
 * Checks names against a 255-byte UTF-8 limit and a set of forbidden characters, and strips the
 * net-drive prefix and a trailing slash from paths. Date text is parsed into epoch milliseconds,
 * with 0 on any failure.
 */
package com.pelravik.androidmaster.utils;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * String helpers for names and for the "net::" prefix of net drive paths.
 */
public class TextUtil {

	/**
	 * The limit counts bytes, not characters: 100 three-byte characters make 300 bytes, which is
	 * too long.
	 */
	private static final int MAX_NAME_BYTES = 255;
	/**
	 * Backslash, slash, colon, asterisk, question mark, double quote, angle brackets and pipe.
	 */
	private static final String LIMIT_CHARS = "\\/:*?\"<>|";

	private static String netPrefix() {
		return Constants.NET_PATH_PREFIX + Constants.NET_PATH_DELIMITER;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isNetPath(String path) {
		return path != null && path.startsWith(netPrefix());
	}

	public static String removeNetPathPrefix(String path) {
		if (isNetPath(path)) {
			// Only the prefix is removed; the rest of the path is left as it is.
			return path.substring(netPrefix().length());
		}
		return path;
	}

	public static String removePathSuffix(String path) {
		if (path != null && path.endsWith("/")) {
			// Only one trailing slash is removed, so "a//" becomes "a/".
			return path.substring(0, path.length() - 1);
		}
		return path;
	}

	public static boolean isTooLongString(String name) {
		// name must not be null.
		return name.getBytes(Charset.forName("UTF-8")).length > MAX_NAME_BYTES;
	}

	public static boolean hasLimitString(String name) {
		for (int i = 0; i < name.length(); i++) {
			if (LIMIT_CHARS.indexOf(name.charAt(i)) >= 0) {
				return true;
			}
		}
		return false;
	}

	public static long parseStrigDate(String date, String pattern) {
		try {
			// Locale.US makes English month and day names parse whatever the device's language.
			SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
			return format.parse(date).getTime();
		} catch (Exception e) {
			// Any failure, including null input or a bad pattern, gives 0.
			return 0;
		}
	}
}
