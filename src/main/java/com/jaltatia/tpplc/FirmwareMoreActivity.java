package com.jaltatia.tpplc;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.jaltatia.tpplc.core2.FirmwareInfo;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core.AppContext;

/**
 * Shows release notes for the HyFi device held in AppContext's current device.
 */
public class FirmwareMoreActivity extends BaseActivity implements View.OnClickListener{
	
	private TextView releaseNoteView;
	
	private void initViews() {
		releaseNoteView = findViewById(R.id.tv_firmware_release_note);
		findViewById(R.id.comm_topbar_back).setOnClickListener(this);
	}
	
	/**
	 * An upgrade status of 2 selects the device firmware's description. Any other status, or no
	 * status, selects the server firmware's release note.
	 */
	private void showReleaseNote() {
		HyFiDevice device = (HyFiDevice) ((AppContext) getApplication()).getCurrentDevice();
		if (device.getUpgradeStatus() != null && device.getUpgradeStatus().getIndex() == 2) {
			releaseNoteView.setText(device.getDeviceFirmware().getDescription());
		} else {
			FirmwareInfo firmwareInfo = device.getServerFirmware();
			releaseNoteView.setText(firmwareInfo.getReleaseNote());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.comm_topbar_back:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firmware_more);
		initViews();
		// Must follow initViews, which binds releaseNoteView.
		showReleaseNote();
	}
	
}
