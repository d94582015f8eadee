/*
 * Converts byte arrays to lowercase hex text and back, two characters per byte.
 */
package com.pelravik.androidmaster.recommend;

/**
 * Hex text for byte arrays, used to store encrypted values in preferences.
 */
public class TypeConvert {
	private static final char[] HEX = "0123456789abcdef".toCharArray();

	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// The mask after the shift removes sign extension, so byte -1 gives "ff" and never a
			// negative index.
			sb.append(HEX[(b[i] >> 4) & 0x0F]);
			sb.append(HEX[b[i] & 0x0F]);
		}
		return sb.toString();
	}

	/**
	 * The inverse of toHexString; throws NumberFormatException on text that is not hex pairs.
	 */
	public static byte[] hexStr2ByteArr(String str) {
		int len = str.length();
		if (len % 2 != 0) {
			throw new NumberFormatException("odd length: " + len);
		}
		byte[] out = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			// Pairs above 7f wrap in the byte cast; e.g. "ff" gives -1.
			out[i / 2] = (byte) Integer.parseInt(str.substring(i, i + 2), 16);
		}
		return out;
	}
}
