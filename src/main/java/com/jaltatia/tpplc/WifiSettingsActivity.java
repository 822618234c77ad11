/*
 * Screen that shows the on/off state of the current device's main and guest Wi-Fi bands and leads
 * to their detail pages. onCreate draws the rows from the settings the device already holds.
 * Tapping a band row opens FrequencyActivity for a result. On OK the rows are either redrawn at
 * once or refetched on a worker thread, whose message reaches onMessage through messageHandler and
 * then updateWifiViews. The schedule row fetches the schedule the same way and then opens
 * WifiScheduleActivity, or shows a toast with the error. A loading dialog covers each fetch until
 * its message arrives.
 */
package com.jaltatia.tpplc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.WifiConfig;
import com.jaltatia.tpplc.core2.WifiSettings;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;

public class WifiSettingsActivity extends BaseActivity implements View.OnClickListener
{
	/**
	 * What codes telling onMessage which worker thread finished; the two values must stay
	 * distinct.
	 */
	private static final int	MSG_APPLY_SETTINGS			= 0x101;
	private static final int	MSG_REFRESH_AFTER_MODIFY	= 0x100;

	/**
	 * Set to this activity in onCreate before initViews, because the loading dialog is built from
	 * it.
	 */
	private Context				context;
	private LoadingDialog		loadingDialog;
	private AppContext			appContext;
	private NetworkDevice		device;
	/**
	 * Last settings read from device by updateWifiViews; null leaves the rows as they are.
	 */
	private WifiConfig			settingsInfo;

	private View				backButton;
	private View				main2gPanel;
	private View				main5gPanel;
	private View				mainSchedulePanel;
	private TextView			main2gEnable;
	private TextView			main5gEnable;
	private TextView			guest2gEnable;
	private TextView			guest5gEnable;
	private View				guestPanel;
	private View				guest2gPanel;
	private View				guest5gPanel;
	private View				guestTimeView;

	/**
	 * Needs setContentView to have run, as every field comes from findViewById; the loading dialog
	 * is created only once.
	 */
	private void initViews()
	{
		backButton			= findViewById(R.id.comm_topbar_back);
		backButton.setOnClickListener(this);

		main2gPanel			= findViewById(R.id.wifi_setting_main_2g_panel);
		main2gEnable		= findViewById(R.id.wifi_setting_main_2g_enable);
		main5gPanel			= findViewById(R.id.wifi_setting_main_5g_panel);
		main5gEnable		= findViewById(R.id.wifi_setting_main_5g_enable);
		mainSchedulePanel	= findViewById(R.id.wifi_setting_main_schedule_panel);
		guestPanel			= findViewById(R.id.wifi_setting_guest_panel);
		guest2gPanel		= findViewById(R.id.wifi_setting_guest_2g_panel);
		guest2gEnable		= findViewById(R.id.wifi_setting_guest_2g_enable);
		guest5gPanel		= findViewById(R.id.wifi_setting_guest_5g_panel);
		guest5gEnable		= findViewById(R.id.wifi_setting_guest_5g_enable);
		guestTimeView		= findViewById(R.id.wifi_setting_guest_time);

		main2gPanel.setOnClickListener(this);
		main5gPanel.setOnClickListener(this);
		mainSchedulePanel.setOnClickListener(this);
		guest2gPanel.setOnClickListener(this);
		guest5gPanel.setOnClickListener(this);
		guestTimeView.setOnClickListener(this);

		if (loadingDialog == null)
		{
			loadingDialog = new LoadingDialog(context);
		}
	}

	private void openPage(Class<? extends Activity> c)
	{
		// Opens the given page with the base class's forward slide animation.
		super.startActivityWithAnim(new Intent(context, c));
	}

	/**
	 * account is "main" or "guest" and freq is "2.4g" or "5g"; request code 257 is the one
	 * onActivityResult checks.
	 */
	private void openFrequencyPage(String account, String freq)
	{
		Intent intent = new Intent(context, FrequencyActivity.class);
		intent.putExtra("freq", freq);
		intent.putExtra("account", account);
		startActivityForResult(intent, 257);
	}

	/**
	 * Shows the current main and guest network states.
	 */
	private void updateWifiViews()
	{
		// Ends any spinner from a fetch, since this method is the end point of both the fetch path
		// and a direct redraw.
		if (loadingDialog.isShowing())
		{
			loadingDialog.dismiss();
		}

		// Reads whatever device currently holds; onCreate calls this before any fetch has
		// run.
		settingsInfo = device.getSettings();

		if (settingsInfo == null) return;

		// A band the device does not report hides its whole row, rather than showing it as off.
		WifiSettings main2g = settingsInfo.getBand24g();

		if (main2g != null)
		{
			main2gEnable.setText(main2g.isEnabled()
			        ? R.string.ON
			        : R.string.OFF);
			main2gPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			main2gPanel.setVisibility(View.GONE);
		}

		WifiSettings main5g = settingsInfo.getBand5g();

		if (main5g != null)
		{
			main5gEnable.setText(main5g.isEnabled()
			        ? R.string.ON
			        : R.string.OFF);
			main5gPanel.setVisibility(View.VISIBLE);
		}
		else
		{
			main5gPanel.setVisibility(View.GONE);
		}

		if (settingsInfo.hasGuestNetwork())
		{
			guestPanel.setVisibility(View.VISIBLE);

			WifiSettings guest2g = settingsInfo.getGuest24g();

			if (guest2g != null)
			{
				guest2gEnable.setText(guest2g.isEnabled()
				        ? R.string.ON
				        : R.string.OFF);
				guest2gPanel.setVisibility(View.VISIBLE);
				// A guest band row can be tapped only when the matching main band exists and is
				// on. For example, with main 2.4 GHz off, the guest 2.4 GHz row still shows its
				// state but is disabled.
				guest2gPanel.setEnabled(main2g != null && main2g.isEnabled());
			}
			else
			{
				guest2gPanel.setVisibility(View.GONE);
			}

			WifiSettings guest5g = settingsInfo.getGuest5g();

			if (guest5g != null)
			{
				guest5gEnable.setText(guest5g.isEnabled()
				        ? R.string.ON
				        : R.string.OFF);
				guest5gPanel.setVisibility(View.VISIBLE);
				guest5gPanel.setEnabled(main5g != null && main5g.isEnabled());
			}
			else
			{
				guest5gPanel.setVisibility(View.GONE);
			}

			// The guest time row is enabled when at least one guest band exists and is on; with
			// both off or missing it is disabled.
			if ((guest2g != null && guest2g.isEnabled()) || (guest5g != null && guest5g.isEnabled()))
			{
				guestTimeView.setEnabled(true);
			}
			else
			{
				guestTimeView.setEnabled(false);
			}
		}
		else
		{
			// Without a guest network the whole guest section is hidden, along with every row
			// inside it.
			guestPanel.setVisibility(View.GONE);
		}
	}

	private void loadWifiInfoAsync()
	{
		// The fetch runs on a worker thread and hands its result to messageHandler, so the views
		// are updated from onMessage rather than from this thread.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ApiResult ret = device.fetchConfig(WifiSettingsActivity.this);

				Message msg = messageHandler.obtainMessage();
				msg.what    = MSG_APPLY_SETTINGS;
				// The MSG_APPLY_SETTINGS handler ignores this result and rereads device
				// instead.
				msg.obj     = ret;
				msg.sendToTarget();
			}
		}).start();
	}

	private void openSchedule()
	{
		// Shown before the thread starts; onMessage dismisses it when MSG_REFRESH_AFTER_MODIFY
		// arrives.
		showLoading();

		new Thread()
		{
			@Override
			public void run()
			{
				ApiResult apiResult = device.fetchSchedule(WifiSettingsActivity.this);

				Message msg = messageHandler.obtainMessage();
				msg.what    = MSG_REFRESH_AFTER_MODIFY;
				msg.obj     = apiResult;
				msg.sendToTarget();
			}
		}.start();
	}

	private void showLoading()
	{
		loadingDialog.show();
		loadingDialog.setMessage(R.string.title_waiting);
	}

	@Override
	public void onMessage(Message message)
	{
		switch (message.what)
		{
		// A successful schedule fetch opens the schedule page. On failure a toast appears only if
		// the result gives a non-empty error message.
		case MSG_REFRESH_AFTER_MODIFY:
			loadingDialog.dismiss();
			ApiResult result = (ApiResult) message.obj;
			if (result.isSuccess())
			{
				openPage(WifiScheduleActivity.class);
			}
			else
			{
				String errorMessage = result.getErrorMessage(context);
				if (!TextUtils.isEmpty(errorMessage))
				{
					ToastUtil.showToastText(this, errorMessage);
				}
			}
			break;
		case MSG_APPLY_SETTINGS:
			// Reads device again instead of message.obj, so a failed fetch simply redraws whatever
			// settings device holds.
			updateWifiViews();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 257)
		{
			if (resultCode == RESULT_OK)
			{
				// When the frequency page reports isGetWifiCorrect, the rows are redrawn from
				// device as is. Any other OK result, including one with no data, starts a
				// fresh fetch.
				if (data != null && data.getBooleanExtra("isGetWifiCorrect", false))
				{
					updateWifiViews();
				}
				else
				{
					showLoading();
					loadWifiInfoAsync();
				}
			}
		}

		// Passed to super for every request code, including 257.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v)
	{
		// Each band row opens FrequencyActivity with its account and band, the schedule row starts
		// a fetch, and the guest time row opens its page directly.
		switch (v.getId())
		{
		case R.id.comm_topbar_back:
			finish();
			break;

		case R.id.wifi_setting_main_2g_panel:
			openFrequencyPage("main", "2.4g");
			break;

		case R.id.wifi_setting_main_5g_panel:
			openFrequencyPage("main", "5g");
			break;

		case R.id.wifi_setting_main_schedule_panel:
			openSchedule();
			break;

		case R.id.wifi_setting_guest_2g_panel:
			openFrequencyPage("guest", "2.4g");
			break;

		case R.id.wifi_setting_guest_5g_panel:
			openFrequencyPage("guest", "5g");
			break;

		case R.id.wifi_setting_guest_time:
			openPage(GuestTimeActivity.class);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wifi_settings);

		// Both casts throw ClassCastException unless the application is an AppContext whose
		// current device is a NetworkDevice.
		appContext        = (AppContext) getApplication();
		device            = (NetworkDevice) appContext.getCurrentDevice();

		context           = this;
		initViews();
		updateWifiViews();
	}

	@Override
	protected void onDestroy()
	{
		// The loading dialog is dismissed and dropped so it does not outlive the activity's
		// window.
		super.onDestroy();
		if (loadingDialog != null)
		{
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
