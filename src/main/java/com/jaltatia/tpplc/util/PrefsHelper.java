/*
 * Each put opens its own editor and applies it, so several puts are several separate writes.
 */
package com.jaltatia.tpplc.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A named preferences file.
 */
public class PrefsHelper {
	private final SharedPreferences preferences;

	public PrefsHelper(Context context, String fileName) {
		// The file is private to the app.
		preferences = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public String getString(String key, String defaultValue) {
		return preferences.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		// apply updates the in-memory copy at once and writes to disk in the background, so a
		// following get already sees the value.
		preferences.edit().putString(key, value).apply();
	}

	public long getLong(String key, long defaultValue) {
		return preferences.getLong(key, defaultValue);
	}

	public void putLong(String key, long value) {
		preferences.edit().putLong(key, value).apply();
	}
}
