/*
 * Shows messages through CustomToast, built from a string resource or from literal text and shown
 * at once. The methods differ only in where the message comes from and in the duration they pass
 * on.
 */
package com.jaltatia.tpplc.util;

import android.content.Context;
import android.widget.Toast;

import com.jaltatia.tpplc.widget.CustomToast;

public class ToastUtil {

	public static void showToast(final Context context, final int resId) {
		CustomToast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastText(final Context context,
			final String text) {
		// The duration 1000 is passed as it stands rather than Toast.LENGTH_SHORT (0) or
		// LENGTH_LONG (1), so its effect depends on how CustomToast reads it.
		CustomToast.makeText(context, text, 1000).show();
	}

	public static void showToastWithDuration(final Context context,
			final String text, final int length) {
		CustomToast.makeText(context, text, length).show();
	}

	public static void showToastRes(final Context context, final int resId) {
		CustomToast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showToastResLong(final Context context,
			final int resId) {
		// Uses the same 1000 duration as showToastText, so it differs from showToastRes only in
		// that value.
		CustomToast.makeText(context, resId, 1000).show();
	}
}
