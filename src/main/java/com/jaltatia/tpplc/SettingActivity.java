/*
 * Shows the settings menu and opens the network password, LED or about screen for the tapped
 * panel. The password and LED screens open only while HyFiNetwork has a primary device; otherwise
 * a toast is shown and nothing opens.
 */
package com.jaltatia.tpplc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.util.ToastUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener {
	private View netPasswordPanel;
	private View ledPanel;
	private View aboutPanel;

	private void initViews() {
		netPasswordPanel = findViewById(R.id.setting_net_password_panel);
		ledPanel = findViewById(R.id.setting_led_panel);
		aboutPanel = findViewById(R.id.setting_about_panel);

		netPasswordPanel.setOnClickListener(this);
		ledPanel.setOnClickListener(this);
		aboutPanel.setOnClickListener(this);
	}

	private void openActivity(Class<? extends Activity> activityClass) {
		Intent intent = new Intent(SettingActivity.this, activityClass);
		startActivity(intent);
	}

	/**
	 * Besides answering, this shows the "cannot find the device" toast when there is no primary
	 * device.
	 */
	private boolean hasPrimaryDevice() {
		HyFiNetwork api = HyFiNetwork.getInstance();
		HyFiDevice dev = api.getPrimaryDevice();
		if (dev == null) {
			ToastUtil.showToastResLong(this, R.string.cannot_find_the_device);
			return false;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		Class<? extends Activity> cls = null;
		switch (v.getId()) {
		case R.id.setting_net_password_panel:
			if (!hasPrimaryDevice()) {
				return;
			}
			cls = SetNetPasswordActivity.class;
			break;
		case R.id.setting_led_panel:
			if (!hasPrimaryDevice()) {
				return;
			}
			cls = LedActivity.class;
			break;
		case R.id.setting_about_panel:
			cls = AboutActivity.class;
			break;
		default:
			// Unknown ids return here, so openActivity is only reached with a class set.
			return;
		}
		openActivity(cls);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		initViews();
	}
}
