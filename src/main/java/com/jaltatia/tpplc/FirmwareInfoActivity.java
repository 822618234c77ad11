/*
 * Shows firmware details for the current HyFi device and leads to the update flow. initViews reads
 * the device. When FirmwareHelper.needsUpgrade returns false, it fills the update controls; when
 * it returns true, it hides the controls and shows the model and current firmware version. Back,
 * from the top bar or the hardware key, opens the main screen through openMainActivityReverse when
 * FirmwareHelper.canUpgrade holds, and otherwise just finishes. The update button asks for
 * confirmation, then opens FirmwareUpdateActivity only when a network is available.
 */
package com.jaltatia.tpplc;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.tpplc.core2.FirmwareInfo;
import com.jaltatia.tpplc.core2.FirmwareVersion;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.util.NetworkUtil;
import com.jaltatia.tpplc.net.FirmwareHelper;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import java.math.BigDecimal;

/**
 * Firmware screen for the HyFi device held in AppContext's current device. The panels shown depend on
 * FirmwareHelper.needsUpgrade.
 */
public class FirmwareInfoActivity extends BaseActivity implements View.OnClickListener{

	
	private TextView modelView = null;
	private TextView versionView = null;
	private TextView packageSizeView = null;
	private HyFiDevice device = null;
	private View controlPanel = null;
	private View upToDatePanel = null;
	private TextView upToDateModelView = null;
	private TextView upToDateVersionView = null;
	private View packageSizePanel = null;
	
	private void initViews() {
		findViewById(R.id.tv_firmware_update_learn_more).setOnClickListener(this);
		findViewById(R.id.tv_firmware_update).setOnClickListener(this);
		findViewById(R.id.comm_topbar_back).setOnClickListener(this);
		modelView = findViewById(R.id.tv_firmware_update_model);
		versionView = findViewById(R.id.tv_firmware_update_version);
		packageSizeView = findViewById(R.id.tv_firmware_update_package_size);
		controlPanel = findViewById(R.id.firmware_update_control_pannel_ll);
		upToDateModelView = findViewById(R.id.firmware_up_to_date_model_tv);
		upToDateVersionView = findViewById(R.id.firmware_up_to_date_version_tv);
		upToDatePanel = findViewById(R.id.firmware_up_to_date_info_pannel_ll);
		packageSizePanel = findViewById(R.id.firmware_update_paksize_pannel_ll);
		// The cast requires the current device to be a HyFiDevice.
		device = (HyFiDevice) ((AppContext) getApplication()).getCurrentDevice();
		if (!FirmwareHelper.needsUpgrade(device)) {
			upToDatePanel.setVisibility(View.GONE);
			// Details come from the device firmware when it is present and valid. Otherwise they
			// come from the server firmware, the only source that also gives a package size.
			if (device.getDeviceFirmware() == null || !device.getDeviceFirmware().isValid()) {
				FirmwareInfo firmwareInfo = device.getServerFirmware();
				modelView.setText(device.getModel());
				versionView.setText(firmwareInfo.getFirmwareVer());
				// package size in MB, rounded to two decimals
				double value = firmwareInfo.getFileSize() / 1024.0 / 1024.0;
				// e.g. 3,000,000 bytes is 2.861... MB, rounded half up to 2.86. The double is then
				// concatenated as text, so 5,242,880 bytes shows as "5.0".
				BigDecimal b = new BigDecimal(value);
				value = b.setScale(2, BigDecimal.ROUND_HALF_UP).doubleValue();
				packageSizeView.setText(value + getString(R.string.firmware_pkg_size_unit_mb));
			} else {
				FirmwareVersion firmwareVersion = device.getDeviceFirmware();
				modelView.setText(firmwareVersion.getModelName());
				versionView.setText(firmwareVersion.getVersionName());
				packageSizePanel.setVisibility(View.GONE);
			}
		} else {
			// This branch hides the update controls and shows only the model and version in the
			// up-to-date panel.
			controlPanel.setVisibility(View.GONE);
			upToDateModelView.setText(device.getModel());
			upToDateVersionView.setText(device.getFirmwareVer());
		}
	}
	
	private void openUpdatePage() {
		Intent intent = new Intent(this, FirmwareUpdateActivity.class);
		startActivityWithAnim(intent);
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			// Only the down event is intercepted and consumed. The matching up event and every
			// other key go to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (FirmwareHelper.canUpgrade(device)) {
					openMainActivityReverse(false);
					return true;
				}
			}
			break;
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.comm_topbar_back:
			// Mirrors the hardware back key, so both exits behave the same way.
			if (FirmwareHelper.canUpgrade(device)) {
				openMainActivityReverse(false);
			} else {
				finish();
			}
			break;
		case R.id.tv_firmware_update_learn_more:
			startActivityWithAnim(new Intent(this, FirmwareMoreActivity.class));
			break;
		case R.id.tv_firmware_update:
			new StyledAlertDialog.Builder(this)
			.setMessage(R.string.firmware_info_msg_update)
			.setNegativeButton(R.color.comm_blue,
					R.string.common_later,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							dialog.dismiss();
						}
					})
			.setPositiveButton(R.color.comm_blue,
					R.string.common_update,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(
								DialogInterface dialog,
								int which) {
							// The network check happens only after confirmation. Without a
							// connection, showDisconnectedDialog appears instead of the update
							// page, and the dialog is dismissed either way.
							if (NetworkUtil
									.isNetworkAvailable(FirmwareInfoActivity.this)) {
								openUpdatePage();
							} else {
								showDisconnectedDialog();
							}
							dialog.dismiss();
						}
					}).create().show();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_info);
		initViews();
	}
	
}
