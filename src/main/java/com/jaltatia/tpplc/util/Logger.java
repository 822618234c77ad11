/*
 * Forwards info and error messages to Android's log and returns its result, while verbose messages
 * are dropped and always return 0.
 */
package com.jaltatia.tpplc.util;

import android.util.Log;

public class Logger {

	public static boolean enabled = true;

	private static boolean initialized;

	public static int verbose(String tag, String msg) {
		return 0;
	}

	public static int info(String tag, String msg) {
		return Log.i(tag, msg);
	}

	public static int error(String tag, String msg) {
		return Log.e(tag, msg);
	}
}
