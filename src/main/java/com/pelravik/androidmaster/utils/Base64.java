/*
 * The encode and decode calls pass straight through to the platform. toUnicode turns text into
 * UTF-8 and then into single-line Base64. unicodeToString accepts a value as encoded only if
 * encoding it again gives exactly the same string.
 */
package com.pelravik.androidmaster.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/**
 * Base64 on top of android.util.Base64, plus the NO_WRAP text form used for names in SSIDs,
 * QR codes and the send protocol.
 */
public class Base64 {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	public static String encodeToString(byte[] input, int offset, int len, int flags) {
		return android.util.Base64.encodeToString(input, offset, len, flags);
	}

	public static byte[] decode(String str, int flags) {
		return android.util.Base64.decode(str, flags);
	}

	public static String toUnicode(String str) {
		return android.util.Base64.encodeToString(str.getBytes(UTF8), android.util.Base64.NO_WRAP);
	}

	/**
	 * Reverses toUnicode; text that toUnicode did not produce is returned unchanged.
	 */
	public static String unicodeToString(String str) {
		// Null and empty input come back as they are.
		if (str == null || str.length() == 0) {
			return str;
		}
		// Malformed Base64 throws IllegalArgumentException, and invalid UTF-8 throws
		// CharacterCodingException; both fall through so the input is returned.
		try {
			byte[] bytes = android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
			// REPORT makes bad byte sequences throw, where the default would quietly put in
			// replacement characters.
			String text = UTF8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(bytes)).toString();
			// The round trip turns away plain text that only happens to be valid Base64, or that
			// uses a different padding or alphabet.
			if (toUnicode(text).equals(str)) {
				return text;
			}
		} catch (IllegalArgumentException e) {
		} catch (CharacterCodingException e) {
		}
		return str;
	}
}
