/*
 * Builds random strings of ASCII letters and digits, 16 characters long by default, and supplies a
 * fixed default network password.
 */
package com.jaltatia.tpplc.util;

import java.util.Random;

public final class RandomStrings {

	public static String randomString() {
		return randomStringOfLength(16);
	}

	public static String randomStringOfLength(int length) {
		StringBuffer source = new StringBuffer(
				"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ");
		StringBuffer res = new StringBuffer();

		Random rd = new Random();
		int maxPos = source.length();
		for (int i = 0; i < length; i++) {
			// Each character is drawn uniformly from the 62-character alphabet; a length of zero
			// or below gives an empty string.
			res.append(source.charAt(rd.nextInt(maxPos)));
		}
		return res.toString();
	}

	public static final String getDefaultNetworkPassword() {
		return "HomePlugAV";
	}
}
