/*
 * Both overloads map duration through toastLength and then make a platform toast.
 */
package com.jaltatia.tpplc.widget;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts whose duration is Toast.LENGTH_SHORT, Toast.LENGTH_LONG or a time in milliseconds; a
 * time longer than a short toast shows a long one.
 */
public class CustomToast {

	public static Toast makeText(Context context, String text, int duration) {
		return Toast.makeText(context, text, toastLength(duration));
	}

	public static Toast makeText(Context context, int resId, int duration) {
		return makeText(context, context.getString(resId), duration);
	}

	private static int toastLength(int duration) {
		// 3000 gives a long toast, while 2000 and 1500 give a short one. LENGTH_LONG itself is 1,
		// which the first test catches before the 2000 comparison.
		return duration == Toast.LENGTH_LONG || duration > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
	}
}
