/*
 * Inherits CryptoUtil's methods unchanged but keeps its own singleton, separate from
 * CryptoUtil.getInstance().
 */
package com.jaltatia.tddp;

/**
 * The cipher of the app's own preferences; the same encryption as CryptoUtil.
 */
public class StringCipher extends CryptoUtil {
	private static final StringCipher instance = new StringCipher();

	public static StringCipher getInstance() {
		return instance;
	}
}
