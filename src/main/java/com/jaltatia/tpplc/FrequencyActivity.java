/*
 * Lets the user edit one Wi-Fi band of the current network device and push the change to it. The
 * band is the main or guest network on 2.4 or 5 GHz, chosen by the "account" and "freq" extras.
 * onCreate takes that band's settings from the device and keeps an untouched baseline plus an
 * editable copy. Every edit, including SSID and password results returned from child screens
 * through onActivityResult, updates the copy and re-evaluates the Done button. Saving runs
 * applyBandConfig on a worker thread, then fetches the device config on further threads until the
 * reported state matches or retries run out; both results reach the main thread through one
 * Handler as messages 512 and 513.
 */
package com.jaltatia.tpplc;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.WifiConfig;
import com.jaltatia.tpplc.core2.WifiSettings;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.util.Validator;
import com.jaltatia.tpplc.widget.ExtendableTextView;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

/**
 * Registered as the click listener for the top-bar buttons and for the status, SSID and password
 * panels.
 */
public class FrequencyActivity extends BaseActivity implements View.OnClickListener {

	private static final String TAG = FrequencyActivity.class.getName();

	/** application state */
	private NetworkDevice device;
	/**
	 * The device's full settings group, from which readIntent picks one band; it must be set
	 * before readIntent runs.
	 */
	private WifiConfig wifiConfigGroup;
	private WifiSettings originalConfig;	// hold original settings when got this screen.
	/**
	 * Editable copy of originalConfig; updateSaveState compares the two with equals, so any
	 * difference can enable saving.
	 */
	private WifiSettings currentConfig;

	/** external parameters */
	private String account;	// device account, e.g. "guest"
	private String freq;	// frequency band, e.g. "5g"

	/** local variables */
	private int retryCount = 0;
	/**
	 * Mirrors the device's mesh flag as read by updateOneMeshTip; while true, updateSaveState
	 * keeps Done disabled for the main network.
	 */
	private boolean oneMeshActive = false;

	/** UI members */
	private LoadingDialog loadingDialog;
	private View backButton;
	private TextView titleView;
	private View doneButton;
	private ExtendableTextView oneMeshTip;
	private CheckBox statusCheck;
	private TextView ssidView;
	private TextView pwdView;
	private View ssidPanel;
	private View statusPanel;
	private View pwdPanel;
	private View securityPanel;
	private SlipButton securitySlip;
	private TextView modeTip;

	/** listeners */
	private SlipButton.OnCheckedChangeListener slipListener = 
			new SlipButton.OnCheckedChangeListener() {
		// Turning security on restores the original password into both the view and the config.
		// Turning it off leaves the password in the config. The password panel's visibility
		// follows isSecured rather than the slip state directly.
		public void onCheckedChanged(SlipButton slipButton, boolean isChecked) {
			currentConfig.setPskEnabled(isChecked);
			if (isChecked) {
				updatePasswordView(originalConfig.getPassword());
				currentConfig.setPassword(originalConfig.getPassword());
			}
			pwdPanel.setVisibility(currentConfig.isSecured() ? View.VISIBLE : View.GONE);
			updateSaveState();
		}
	};

	/** I/O handler */
	private Handler handler = new Handler(new Handler.Callback() {
		public boolean handleMessage(Message msg) {
			ApiResult apiResult =  (ApiResult) msg.obj;
			switch (msg.what) {
			// Result of applyBandConfig. On success the saved values become the new baseline, so
			// Done turns off, and verification starts with retryCount at 1. The loading dialog
			// stays up until verification ends.
			case 512:
				if (apiResult.isSuccess()) {
					originalConfig = currentConfig.copy();
					updateSaveState();
					verifyWifiApplied();
					retryCount++;
					setResult(RESULT_OK);
				}
				else {
					dismissLoading();
					// A read error shows the interrupt dialog, which leads back to the main
					// screen; other failures show the API's message only if it is non-empty.
					if (apiResult.isNetworkReadError()) {
						showInterruptDialog();
					}
					else {
						String reason = apiResult.getErrorMessage(FrequencyActivity.this);
						if (!TextUtils.isEmpty(reason)) {
							ToastUtil.showToastText(FrequencyActivity.this, reason);
						}
					}
				}
				break;
			// Result of fetchConfig. The first check arrives with retryCount 1, and each mismatch
			// while retryCount <= 5 bumps it and fetches again, so up to six fetches run before
			// giving up at 6. The early break skips the success toast. A match and giving up both
			// reach the toast, but only a match adds isGetWifiCorrect to the result.
			case 513:
				if (apiResult.isSuccess()) {
					if (isSettingMatched()) {
						dismissLoading();
						Intent intent = new Intent();
						intent.putExtra("isGetWifiCorrect", true);
						setResult(RESULT_OK, intent);
					}
					else {
						if (retryCount <= 5) {
							retryCount++;
							verifyWifiApplied();
							break;
						}
						else {
							dismissLoading();
							setResult(RESULT_OK);
						}
					}
					ToastUtil.showToastRes(FrequencyActivity.this, R.string.title_success);
				}
				else if (apiResult.isNetworkReadError() || apiResult.isNetworkConnError()) {
					dismissLoading();
					showInterruptDialog();
				}
				break;
			default:
				break;
			}
			// Returning false lets the Handler's own handleMessage run as well.
			return false;
		}
	});

	/** internal procedures */
	private void updatePasswordView(String password) {
		pwdView.setTextColor(getResources().getColor(R.color.list_content));
		int len = password.length();
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (!Validator.isValidCharset(String.valueOf(c)) || len < 8 || len > 64) {
				pwdView.setTextColor(getResources().getColor(R.color.red));
				break;
			}
		}
		pwdView.setText(password);
	}

	private void initViews() {
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(R.string.title_waiting);

		backButton = findViewById(R.id.comm_topbar_back);
		titleView = findViewById(R.id.comm_topbar_title);
		doneButton = findViewById(R.id.comm_topbar_done);

		oneMeshTip  = findViewById(R.id.one_mesh_tip);
		statusCheck = findViewById(R.id.freq_status);
		ssidPanel = findViewById(R.id.freq_ssid_panel);
		ssidView = findViewById(R.id.freq_ssid);
		statusPanel = findViewById(R.id.freq_status_panel);
		pwdPanel= findViewById(R.id.freq_pwd_panel);
		pwdView = findViewById(R.id.freq_pwd);
		securityPanel = findViewById(R.id.freq_security_panel);
		securitySlip = findViewById(R.id.freq_sec_cb);
		modeTip  = findViewById(R.id.freq_mode_tip);

		// Status toggles write straight into currentConfig. A click on the status panel flips this
		// box and reaches the same path.
		statusCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {		
			public void onCheckedChanged(CompoundButton statusCheck, boolean checked) {
				currentConfig.setEnabled(checked);
				updateSaveState();
			}
		});
		statusPanel.setOnClickListener(this);
		doneButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		ssidPanel.setOnClickListener(this);
		pwdPanel.setOnClickListener(this);
		// The security row itself ignores taps; only its slip button changes the setting.
		securityPanel.setClickable(false);
		securitySlip.setOnCheckedChangeListener(slipListener);
	}

	private void readIntent() {
		Intent returnIntent = getIntent();
		if (returnIntent != null) {
			account = returnIntent.getStringExtra("account");
			freq = returnIntent.getStringExtra("freq");

			if (wifiConfigGroup != null) {
				// Picks one of four bands. For example, freq "5g" with account "guest" gives the 5
				// GHz guest settings, while any other freq with a non-guest account gives the 2.4
				// GHz main settings.
				originalConfig = is5GHz() ?
						(isGuestNetwork() ? wifiConfigGroup.getGuest5g() : wifiConfigGroup.getBand5g()) :
							(isGuestNetwork() ? wifiConfigGroup.getGuest24g() : wifiConfigGroup.getBand24g());
				currentConfig = originalConfig.copy();
			}
		}
	}

	/** Must be called after readIntent() in onCreate() */
	private void updateOneMeshTip() {
		// A missing mesh info object counts as mesh disabled.
		boolean newOneMeshActive = ((device.getMeshInfo() == null) ? false : device.getMeshInfo().isMeshEnabled());
		oneMeshActive = newOneMeshActive;
		if (!isGuestNetwork() && newOneMeshActive) {
			oneMeshTip.setVisibility(View.VISIBLE);
			oneMeshTip.setLinkFromResources(R.string.one_mesh_wifi_tip, R.string.common_one_mesh, R.color.comm_blue, 
					new ExtendableTextView.LinkClickListener() {
						public void onLinkClick(View v) {
							Intent intent = new Intent(FrequencyActivity.this, OneMeshActivity.class);
							startActivityWithAnim(intent);
							finishWithAnim();
						}
					});
			oneMeshTip.setMovementMethod(LinkMovementMethod.getInstance());
			oneMeshTip.setHighlightColor(getResources().getColor(R.color.transparent));
		}
		else {
			oneMeshTip.setVisibility(View.GONE);
		}

		// OneMesh manages the main network, so its settings are locked here
		if (!isGuestNetwork()) {
			statusCheck.setEnabled(!newOneMeshActive);
			ssidPanel.setEnabled(!newOneMeshActive);
			statusPanel.setEnabled(!newOneMeshActive);
			pwdPanel.setEnabled(!newOneMeshActive);
			securityPanel.setEnabled(!newOneMeshActive);
			securitySlip.setEnabled(!newOneMeshActive);
		}
	}

	/** Must be called after readIntent() in onCreate() */
	private void refreshFields() {
		titleView.setText(getString(is5GHz() ? R.string.freq_5ghz : R.string.freq_2ghz));

		WifiSettings config = currentConfig;
		if (config != null) {
			statusCheck.setChecked(config.isEnabled());
			ssidView.setText(config.getSsid());
			updatePasswordView(config.getPassword());
			securitySlip.setCheck(config.isSecured());
			pwdPanel.setVisibility(config.isSecured() ? View.VISIBLE : View.GONE);
			
			// Security type 1 shows the WEP tip and type 3 the enterprise tip. Both force
			// pskEnabled on in currentConfig, since config is that same object. Any other type
			// hides the tip.
			if (1 == config.getSecurityType()) {
				modeTip.setText(getString(R.string.pwd_wep));
				modeTip.setVisibility(View.VISIBLE);
				config.setPskEnabled(true);
			} else if (3 != config.getSecurityType()) {
				modeTip.setVisibility(View.GONE);
			} else {
				modeTip.setText(getString(R.string.pwd_wpa_enterprise));
				modeTip.setVisibility(View.VISIBLE);
				config.setPskEnabled(true);
			}
			updateSaveState();
		}
		else {
			Logger.error(TAG, "error: null parameters.");
		}
	}

	/**
	 * Note: must be called after readIntent() and the views are set up
	 * in onCreate(), or NPE will occur.  
	 */
	private void updateSaveState() {
		// Done is enabled only when currentConfig differs from the baseline and, if secured, has a
		// non-empty password. On a main network with mesh active it is always off. For example, a
		// changed SSID with security on and password "" leaves Done disabled.
		boolean islegal = true;
		boolean changed = !currentConfig.equals(originalConfig);
		if (currentConfig.isSecured()) {
			boolean isEmpty = StringUtils.isEmpty(currentConfig.getPassword());
			islegal = !isEmpty;
		}
		boolean enabled = changed && islegal;
		enabled = (oneMeshActive && !isGuestNetwork() ? false : enabled);
		doneButton.setEnabled(enabled);
	}

	private void saveSettings() {
		if (currentConfig != null) {
			loadingDialog.show();
			// The apply call runs off the main thread and reports back through the handler as
			// message 512.
			new Thread() {
				@Override
				public void run() {
					ApiResult apiResult = device.applyBandConfig(currentConfig, freq, account, FrequencyActivity.this);
					Message msg = handler.obtainMessage();
					msg.obj = apiResult;
					msg.what = 512;
					msg.sendToTarget();
				}
			}.start();
			// This reset runs on the main thread before the 512 message can be handled there, so
			// the handler's increment starts verification at 1.
			retryCount = 0;
		}
	}

	private void verifyWifiApplied() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResult apiResult = device.fetchConfig(FrequencyActivity.this);
				Message msg = handler.obtainMessage();
				msg.what = 513;
				msg.obj = apiResult;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Checks the shown password only while security is on, with the same charset and 8 to 64
	 * length rule as updatePasswordView. An empty field has no characters to check, so it passes.
	 */
	private boolean validatePassword() {
		if (securitySlip.isChecked()) {
			int len = pwdView.length();
			for (int i = 0; i < len; i++) {
				char c = pwdView.getText().toString().charAt(i);
				if (!Validator.isValidCharset(String.valueOf(c)) || len < 8 || len > 64) {
					ToastUtil.showToast(this, R.string.msg_character_invalid);
					return false;
				}
			} 
		}
		return true;
	}

	private void confirmAndSave() {
		if (!validatePassword()) {
			return;
		}
		// The password is taken from the view, which onActivityResult and the slip listener keep
		// in step with currentConfig.
		currentConfig.setPassword(pwdView.getText().toString());

		int msgId = currentConfig.isEnabled() ? R.string.modify_wifi_dialog : R.string.shutoff_wifi_dialog;
		// Confirmation is asked only when the phone is associated with one of the device's own
		// radios. The message wording depends on whether the band stays enabled.
		if (isConnectedToTarget()) {
			new StyledAlertDialog.Builder(this)
			.setMessage(msgId)
			.setNegativeButton(R.color.black, R.string.title_cancel, null)
			.setPositiveButton(R.color.red, R.string.dialog_continue, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					saveSettings();
					dialog.dismiss();
				}
			})
			.create().show();
		}
		else {
			saveSettings();
		}
	}

	private boolean isConnectedToTarget() {
		// getConnectedBssid returns a dash-separated BSSID, or an empty string when none is known.
		// Either is compared case-insensitively against both band BSSIDs read in onCreate.
		String mac = getConnectedBssid();
		if (mac == null) {
			return false;
		}
		return mac.equalsIgnoreCase(connectedBssidA) || 
				mac.equalsIgnoreCase(connectedBssidB);
	}

	private void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * Compares only the enabled flag. originalConfig already holds the saved values here, because
	 * the 512 handler copied currentConfig into it. 5 GHz is checked against the device's
	 * secondary config and 2.4 GHz against its primary.
	 */
	private boolean isSettingMatched() {
		if (isGuestNetwork()) {
			// Guest checks only that the guest band of the same frequency reports enabled.
			WifiSettings updated = is5GHz() ? device.getSettings().getGuest5g() : device.getSettings().getGuest24g();
			return updated.isEnabled();
		}

		boolean matched = (is5GHz() ? 
				(originalConfig.isEnabled() == device.getSecondaryConfig().isEnabled()) : 
					(originalConfig.isEnabled() == device.getPrimaryConfig().isEnabled()));
		return matched;
	}

	private void showInterruptDialog() {
		new StyledAlertDialog.Builder(this)
		.setMessage(R.string.conn_device_interrupt)
		.setPositiveButton(R.string.title_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				returnToMain();
				finish();
			}
		})
		.create().show();
	}

	private void confirmExit() {
		// An enabled Done button stands for unsaved, valid changes, so only then is the user asked
		// before leaving. Cancel is the positive button, which only closes the dialog, and Leave
		// is the negative one.
		if (doneButton.isEnabled()) {
			new StyledAlertDialog.Builder(this)
			.setMessage(R.string.alert_unsaved_changes)	
			.setPositiveButton(R.color.dialog_blue_color, R.string.title_cancel, 
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.color.dialog_blue_color, R.string.leave,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			})
			.create().show();
		}
		else {
			finish();
		}
	}

	/**
	 * Any freq other than "5g" is treated as 2.4 GHz.
	 */
	private boolean is5GHz() {
		return freq.equals("5g");
	}

	/**
	 * Any account other than "guest" means the main network.
	 */
	private boolean isGuestNetwork() {
		return account.equals("guest");  
	}

	/**
	 * Filled in onCreate from getBssid24g() and getBssid5g().
	 */
	private String connectedBssidA, connectedBssidB;

	public String getConnectedBssid() {
		WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String wifiMac = "";
		if (wifiInfo != null && wifiInfo.getBSSID() != null) {
			wifiMac = wifiInfo.getBSSID();
			if (wifiMac != null && wifiMac.length() > 0) {
				// Colons become dashes, e.g. "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff".
				wifiMac = wifiMac.replaceAll(":", "-");
			}
			Logger.verbose("current connected wifi mac : ", wifiMac);
		}
		return wifiMac;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data); 
		switch(requestCode) {
		// Request 257 is the SSID screen and 256 the password screen. Only result code 256 applies
		// the returned values; any other result returns before updateSaveState.
		case 257:
			if (resultCode == 256) {
				String newSSID = data.getStringExtra("ssid");
				boolean newHiddenSSID = data.getBooleanExtra("hiddenssid",false);
				ssidView.setText(newSSID);
				currentConfig.setSsid(newSSID);
				currentConfig.setHidden(newHiddenSSID);
			} else {
				return;
			}
			break;
		case 256:
			if (resultCode == 256) {
				String pwd = data.getStringExtra("pwd");
				updatePasswordView(pwd);
				currentConfig.setPassword(pwd);
			} else {
				return;
			}
			break;

		default:
			return;
		}
		updateSaveState();
	}

	@Override
	public void onBackPressed() {
		confirmExit();
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
		case R.id.comm_topbar_done:
			confirmAndSave();
			break;
		case R.id.comm_topbar_back:
			confirmExit();
			break;
		case R.id.freq_status_panel:
			// Flipping the checkbox fires its listener, which updates currentConfig and the Done
			// state.
			statusCheck.setChecked(!statusCheck.isChecked());
			break;
		case R.id.freq_ssid_panel:
			intent = new Intent(this, SSIDActivity.class);
			intent.putExtra("freq", freq);
			intent.putExtra("account", account);
			intent.putExtra("ssid", ssidView.getText().toString());
			intent.putExtra("hiddenssid", currentConfig.isHidden());
			startActivityForResult(intent, 257);
			break;
		case R.id.freq_pwd_panel:
			intent = new Intent(this, PasswordActivity.class);
			intent.putExtra("freq", freq);
			intent.putExtra("account", account);
			intent.putExtra("pwd", pwdView.getText().toString());
			startActivityForResult(intent, 256);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_frequency);

		// The device and its settings must be in place before readIntent, which selects the band
		// from wifiConfigGroup. Views are set up before refreshFields and updateOneMeshTip fill
		// them.
		device = (NetworkDevice) ((AppContext)getApplication()).getCurrentDevice();
		wifiConfigGroup = device.getSettings();
		connectedBssidA = device.getBssid24g();
		connectedBssidB = device.getBssid5g();

		readIntent();
		initViews();
		refreshFields();
		updateOneMeshTip();
	}
}
