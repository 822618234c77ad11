/*
 * The done button reads the trimmed password and checks it and the primary device. It then shows
 * the loading dialog and runs device.addDevice on a new thread. The result comes back as message 1
 * through messageHandler to onMessage. onMessage dismisses the dialog and either finishes with
 * result 36 or toasts the error.
 */
package com.jaltatia.tpplc;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;

import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;

/**
 * Adds a powerline adapter to the network by its device password, through the primary device.
 * Returns result 36 once it is added.
 */
public class AddDeviceActivity extends BaseActivity implements View.OnClickListener {
	private EditText passwordEdit;
	private LoadingDialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);
		passwordEdit = findViewById(R.id.add_device_password);
		findViewById(R.id.comm_topbar_back).setOnClickListener(this);
		findViewById(R.id.comm_topbar_done).setOnClickListener(this);
		loadingDialog = new LoadingDialog(this);
		loadingDialog.setMessage(R.string.title_waiting);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.comm_topbar_back:
				finish();
				break;
			case R.id.comm_topbar_done:
				// Because of the trim, a password of only spaces counts as empty.
				addDevice(passwordEdit.getText().toString().trim());
				break;
		}
	}

	private void addDevice(final String devicePassword) {
		final HyFiDevice device = HyFiNetwork.getInstance().getPrimaryDevice();
		if (devicePassword.isEmpty() || device == null) {
			// When both checks fail, the empty password is the one reported.
			ToastUtil.showToastRes(this, devicePassword.isEmpty() ? R.string.err_dev_pwd_null : R.string.cannot_find_the_device);
			return;
		}
		loadingDialog.show();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread only posts the ApiResult to the handler and touches no views.
				Message msg = messageHandler.obtainMessage(1);
				msg.obj = device.addDevice(devicePassword, AddDeviceActivity.this);
				msg.sendToTarget();
			}
		}).start();
	}

	@Override
	public void onMessage(Message msg) {
		// Every message is treated as the add result: msg.what is not checked, and obj must be an
		// ApiResult.
		loadingDialog.dismiss();
		ApiResult result = (ApiResult) msg.obj;
		if (result.isSuccess()) {
			setResult(36);
			finish();
		} else {
			ToastUtil.showToastText(this, result.getErrorMessage(this));
		}
	}
}
