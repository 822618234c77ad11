/*
 * Reads the ApiResult passed in the intent and hands its data, taken as a List of Device, to the
 * DataRateView. Nothing is loaded here.
 */
package com.jaltatia.tpplc;

import android.os.Bundle;
import android.view.View;

import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.widget.DataRateView;

import java.util.List;

/**
 * The data rate between the host and each powerline adapter, from the extra "data_rate".
 */
public class DataRateActivity extends BaseActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_data_rate);
		findViewById(R.id.comm_topbar_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The extra must be present and hold a List of Device. The cast is unchecked, so a list of
		// another type fails only when its elements are used.
		ApiResult result = (ApiResult) getIntent().getSerializableExtra("data_rate");
		((DataRateView) findViewById(R.id.data_rate_view)).setDeviceList((List<Device>) result.getData());
	}
}
