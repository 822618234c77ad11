package com.jaltatia.tpplc.util;

import android.util.Base64;

public class Codec {
	public static String encodeBase64(String src) {
		if (!StringUtils.isEmpty(src)) {
			return Base64.encodeToString(src.getBytes(), Base64.NO_WRAP);
		} else {
			return "";
		}
	}

	/**
	 * Chained XOR in place: each byte is XORed with the previous output byte, starting from 0xAB.
	 */
	public static byte[] xorEncode(byte[] src) {
		// Both methods must start the chain from this same seed or decoding fails.
		byte key = (byte) 0xAB;
		for (int i = 0; i < src.length; i++) {
			src[i] = (byte) (src[i] ^ key);
			key = src[i];
		}
		return src;
	}

	/**
	 * Reverses {@link #xorEncode(byte[])} in place.
	 */
	public static byte[] xorDecode(byte[] src) {
		if (src != null && src.length > 0) {
			byte key = (byte) 0xAB;
			for (int i = 0; i < src.length; i++) {
				byte tmp;
				tmp = (byte) (src[i] ^ key);
				// The next key is the encoded input byte, so it is saved before the slot is
				// overwritten.
				key = src[i];
				src[i] = tmp;
			}
		}
		return src;
	}
}
