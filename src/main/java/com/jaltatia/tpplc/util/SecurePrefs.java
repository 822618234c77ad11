/*
 * Provides a lazily created singleton store named "tpplc_sp" that encrypts each string when it is
 * written and decrypts it when it is read, using the shared StringCipher with "tpPLC".
 * reencryptAll writes every String value held by getPreferences() back through the encrypting
 * putString, so each call adds one encryption layer and non-string values stay unchanged.
 */
package com.jaltatia.tpplc.util;

import com.jaltatia.tddp.StringCipher;
import com.jaltatia.tpplc.core.AppContext;

import java.util.Map;

public class SecurePrefs extends PrefsHelper {

	/**
	 * The field is volatile so that the double-checked locking in getInstance shows other threads
	 * only a fully constructed instance.
	 */
	private static volatile SecurePrefs instance;

	private SecurePrefs() {
		super(AppContext.instance, "tpplc_sp");
	}

	public static SecurePrefs getInstance() {
		if (instance == null) {
			synchronized (SecurePrefs.class) {
				if (instance == null) {
					instance = new SecurePrefs();
				}
			}
		}
		return instance;
	}

	@Override
	public String getString(String key, String defaultValue) {
		String value = super.getString(key, defaultValue);
		return StringCipher.getInstance().decrypt(value, "tpPLC");
	}

	/**
	 * Encrypt all existing string values to be able to decrypt them with [StringCipher.getInstance()]
	 */
	public void reencryptAll() {
		Map<String, ?> keys = getPreferences().getAll();
		for (String key : keys.keySet()) {
			Object value = keys.get(key);
			if (value instanceof String) {
				putString(key, String.valueOf(value));
			}
		}
	}

	@Override
	public void putString(String key, String value) {
		String enStr = StringCipher.getInstance().encrypt(value, "tpPLC");
		super.putString(key, enStr);
	}
}
