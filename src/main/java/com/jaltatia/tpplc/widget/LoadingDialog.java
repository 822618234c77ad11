/*
 * Builds its own layout in code: a vertical, centred panel with a progress bar over the message.
 * The caller closes it with dismiss.
 */
package com.jaltatia.tpplc.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltatia.tpplc.R;

/**
 * A spinner with a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {
	private final TextView messageView;

	public LoadingDialog(Context context) {
		super(context, R.style.RoundDialog);
		LinearLayout panel = new LinearLayout(context);
		panel.setOrientation(LinearLayout.VERTICAL);
		panel.setGravity(Gravity.CENTER);
		// Padding is in raw pixels, so it looks smaller on denser screens.
		panel.setPadding(48, 32, 48, 32);
		panel.setBackgroundColor(context.getResources().getColor(R.color.white));
		panel.addView(new ProgressBar(context));
		messageView = new TextView(context);
		messageView.setTextColor(context.getResources().getColor(R.color.alert_message_color));
		panel.addView(messageView);
		setContentView(panel);
		// Touches outside do not close it. The back button still can, since cancelable is left at
		// its default.
		setCanceledOnTouchOutside(false);
	}

	public LoadingDialog setMessage(int resId) {
		messageView.setText(resId);
		// Returns this, so the message can be set in the same expression that creates or shows it.
		return this;
	}
}
