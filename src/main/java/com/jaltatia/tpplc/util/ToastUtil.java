package com.jaltatia.tpplc.util;

import android.content.Context;

import com.jaltatia.tpplc.widget.CustomToast;

public class ToastUtil {

	public static void showToast(final Context context, final int strresid) {
		CustomToast.makeText(context, strresid, 0).show();
	}

	public static void showToastText(final Context context,
			final String strresid) {
		// The third argument is passed unchanged to CustomToast, and each method passes its own
		// value.
		CustomToast.makeText(context, strresid, 1000).show();
	}

	public static void showToastWithDuration(final Context context,
			final String context2, final int length) {
		CustomToast.makeText(context, context2, length).show();
	}

	public static void showToastRes(final Context context, final int strresid) {
		CustomToast.makeText(context, strresid, 0).show();
	}

	public static void showToastResLong(final Context context,
			final int strresid) {
		// Despite the Long name, this passes 1000, the same value showToastText passes.
		CustomToast.makeText(context, strresid, 1000).show();
	}
}
