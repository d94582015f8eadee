/*
 * Runs the RC4 key schedule over KEY, then XORs the keystream into b from off for len bytes. All
 * state is local to the call, so calls never affect one another.
 */
package com.pelravik.androidmaster.filemanager.methods;

/**
 * RC4 in place with the project key. Each call starts from a fresh state, so the same call
 * encrypts and decrypts. The key is the one SafeBoxActivity uses for its key file.
 */
public class RC4Http {
	private static final String KEY = "filemaster_security";

	public static void RC4Base(byte[] b, int off, int len) {
		int[] s = new int[256];
		int i;
		for (i = 0; i < 256; i++) {
			s[i] = i;
		}
		int j = 0;
		for (i = 0; i < 256; i++) {
			// Only the low byte of each key char is mixed in.
			j = (j + s[i] + (KEY.charAt(i % KEY.length()) & 0xFF)) & 0xFF;
			int tmp = s[i];
			s[i] = s[j];
			s[j] = tmp;
		}
		i = 0;
		j = 0;
		for (int x = off; x < off + len; x++) {
			i = (i + 1) & 0xFF;
			j = (j + s[i]) & 0xFF;
			int tmp = s[i];
			s[i] = s[j];
			s[j] = tmp;
			b[x] = (byte) (b[x] ^ s[(s[i] + s[j]) & 0xFF]);
		}
	}
}
