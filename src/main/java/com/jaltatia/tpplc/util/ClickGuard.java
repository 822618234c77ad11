/*
 * Reports a click as rapid when it comes less than 500 ms after the last accepted click; rapid
 * clicks leave the shared static timestamp unchanged, and a zero or negative gap counts as a new
 * click.
 */
package com.jaltatia.tpplc.util;

public class ClickGuard {
	private static long lastClickTime;

	public static boolean isRapidClick() {
		long curTime = System.currentTimeMillis();
		long elapsed = curTime - lastClickTime;
		if (0 < elapsed && elapsed < 500) {
			return true;
		}
		lastClickTime = curTime;
		return false;
	}
}
