/*
 * One shared instance holds the SharedPreferences once init has run; until then every getSetting
 * returns the caller's default.
 */
package com.jaltatia.tddp;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Holds the discovery settings, a preferences file named by init: "discovery_host" and
 * "discovery_port" (where the discovery datagram goes), "http_port" (the devices' web port).
 */
public class TddpManager {
	private static final TddpManager instance = new TddpManager();
	private SharedPreferences settings;

	public static TddpManager getInstance() {
		return instance;
	}

	public void init(Context context, String name) {
		// Uses the application context, so the preferences are not tied to the calling activity.
		settings = context.getApplicationContext().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	String getSetting(String key, String defaultValue) {
		// Values are read as strings, so ports must be stored as text such as "1040".
		return settings == null ? defaultValue : settings.getString(key, defaultValue);
	}
}
