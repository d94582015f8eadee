/*
 * The address is parsed into a long, so -1 can mark invalid text apart from every real address,
 * even those whose int value is negative because the first part is 128 or more.
 */
package com.pelravik.androidmaster.utils;

/**
 * Dotted IPv4 addresses as int values, and a same-subnet test.
 */
public class IpV4Util {

	/**
	 * The address as an int, e.g. "255.255.255.0" gives 0xFFFFFF00; 0 for invalid text.
	 */
	public static int getIpV4Value(String ip) {
		long value = parse(ip);
		return value < 0 ? 0 : (int) value;
	}

	public static boolean checkSameSegment(String ip1, String ip2, int mask) {
		long a = parse(ip1);
		long b = parse(ip2);
		if (a < 0 || b < 0) {
			return false;
		}
		return ((int) a & mask) == ((int) b & mask);
	}

	private static long parse(String ip) {
		if (ip == null) {
			return -1;
		}
		// The limit of -1 keeps trailing empty parts, so "1.2.3." splits into four parts and is
		// then rejected.
		String[] parts = ip.trim().split("\\.", -1);
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		for (String part : parts) {
			// Each part must be one to three characters long; empty parts and parts such as "0001"
			// fail here.
			if (part.length() == 0 || part.length() > 3) {
				return -1;
			}
			int n;
			try {
				n = Integer.parseInt(part);
			} catch (NumberFormatException e) {
				return -1;
			}
			if (n < 0 || n > 255) {
				return -1;
			}
			// The four parts fill 32 bits, most significant first; 192 ends up in the top byte as
			// 0xC0.
			value = (value << 8) | n;
		}
		return value;
	}
}
