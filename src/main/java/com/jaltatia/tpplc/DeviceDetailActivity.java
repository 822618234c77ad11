/*
 * Drives a detail screen for one device, letting the user view it and run actions on it. onCreate
 * takes the device from the application object and binds views and listeners, and each onResume
 * refills the labels, icon, LED switch and type-dependent panels from that device. Every action
 * that needs the device (LED, Wi-Fi settings, data rate, reset, remove) shows the shared loading
 * dialog, calls the device on a new thread, and posts the ApiResult to handler under its own what
 * code. handler then dismisses the dialog and opens the next screen, finishes with a result code
 * for the caller, or reports the error. A failed reset or remove offers a retry that starts the
 * same background call again.
 */
package com.jaltatia.tpplc;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.db.AccountStore;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.SlipButton;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import java.util.List;
import java.util.Locale;

/**
 * Detail screen for the device held in AppContext's current device. It shows name, model, MAC and LED
 * state, and offers actions that depend on the device type. Network calls run on plain threads and
 * report back through handler, so all view and dialog work stays on the main thread.
 */
public class DeviceDetailActivity extends BaseActivity implements View.OnClickListener{
	private final static String TAG = DeviceDetailActivity.class.getName();

	/**
	 * what codes for messages posted to handler. Each background action posts under one of these,
	 * and handler's switch routes on it.
	 */
	private static final int RESULT_FETCH_WIFI_SETTINGS = 256;
	private static final int RESULT_RESET_DEVICE = 257;
	private static final int RESULT_DEL_DEV = 258;
	private static final int RESULT_SET_LED_STATE = 259;
	private static final int RESULT_FETCH_DATA_RATE = 260;

	/**
	 * Result codes handed to the calling activity through setResult just before finish: deleted,
	 * reset, or removed after error code -8.
	 */
	private static final int RESULT_DEL_DEV_SUCCESS = 33;
	private static final int RESULT_DEVICE_RESET = 34;
	private static final int RESULT_REMOVE_DEVICE = 49;
	
	private TextView			titleView;
	private TextView			nameView;
	private TextView			modelView;
	private TextView			macView;
	private ImageView			iconView;
	
	private View				namePanel;
	private View				wifiSettingsPanel;
	private View				ledPanel;
	private View				oneMeshPanel;
	private View				dataRatePanel;
	private View				webConfPanel;
	private View				resetPanel;
	private View				removePanel;
	private View				backButton;
	
	private SlipButton			ledSwitch;

	/**
	 * Assigned once in onCreate and read both by background threads and by handler; refreshInfo
	 * skips all work when it is null.
	 */
	private Device				device;
	/**
	 * Same object as this. Dialogs built inside handler and the AccountStore lookup use it as
	 * their Context.
	 */
	private Context				context;
	/**
	 * One dialog shared by every background action. It is created in onCreate, after initViews, so
	 * no action can use it earlier.
	 */
	private LoadingDialog 		loadingDialog;
	
    /**
     * Each toggle of ledSwitch starts its own background request through setLedState.
     */
    private SlipButton.OnCheckedChangeListener ledSwitchListener = new SlipButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(final SlipButton view, final boolean isChecked) {
			setLedState(isChecked);
		}
	};
    
    /**
     * Turns colons into dashes and upper-cases the letters, e.g. "a0:f3:c1:12:34:56" becomes
     * "A0-F3-C1-12-34-56". A MAC that StringUtils.isEmpty judges empty gives the all-zero
     * placeholder instead.
     */
    private String formatMac(final String mac) {
    	if (!StringUtils.isEmpty(mac)) {
			return mac.replace(':', '-').toUpperCase(Locale.getDefault());
		} else {
			return "00-00-00-00-00-00";
		}
    }
    
    /**
     * Creates the dialog only once, so a second call keeps the existing instance.
     */
    private void initLoadingDialog() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
	}

    /**
     * HyFi devices count as both wireless and PLC, so they get Wi-Fi settings, web config and data
     * rate; a NetworkDevice gets the first two, and a PlcDevice gets only data rate.
     */
    private void updateButtons(Device device) {
    	boolean wireless = device instanceof HyFiDevice || device instanceof NetworkDevice;
    	boolean plc = device instanceof HyFiDevice || device instanceof PlcDevice;
    	wifiSettingsPanel.setVisibility(wireless ? View.VISIBLE : View.GONE);
    	webConfPanel.setVisibility(wireless ? View.VISIBLE : View.GONE);
    	dataRatePanel.setVisibility(plc ? View.VISIBLE : View.GONE);
    	// For a PlcDevice, isVisible drives both the LED and reset panels. Other types leave those
    	// panels as the layout set them.
    	if (device instanceof PlcDevice) {
			ledPanel.setVisibility(((PlcDevice) device).isVisible() ? View.VISIBLE : View.GONE);
			resetPanel.setVisibility(((PlcDevice) device).isVisible() ? View.VISIBLE : View.GONE);
		} else if (device instanceof HyFiDevice) {
			HyFiDevice hyfi = (HyFiDevice) device;
			HyFiDevice primary = HyFiNetwork.getInstance().getPrimaryDevice();
			// Removal is offered for every HyFi device except the network's primary one, matched
			// by MAC. With no primary known, any HyFi device can be removed.
			if (primary == null || !primary.getMac().equals(hyfi.getMac())) {
				removePanel.setVisibility(View.VISIBLE);
			} else {
				removePanel.setVisibility(View.GONE);
			}
		}
	}
    
    private void openActivity(Class<? extends Activity> cls) {
    	Intent intent = new Intent(this, cls);
		this.startActivityWithAnim(intent);
    }
    
    /**
     * Wraps the list in a fresh ApiResult so it can travel as the "data_rate" extra of the intent.
     */
    private void openDataRate(List<Device> devices) {
    	Intent intent = new Intent(this, DataRateActivity.class);
		ApiResult res = new ApiResult();
		res.setData(devices);
		intent.putExtra("data_rate", res);
		this.startActivityWithAnim(intent);
    }
    
    /**
     * Sends the new LED state off the main thread and replies with RESULT_SET_LED_STATE. If
     * device is none of the handled types, a new empty ApiResult is posted unchanged.
     */
    private void setLedState(final boolean state) {
    	loadingDialog.setMessage(R.string.title_waiting);
    	loadingDialog.show();
    	new Thread() {
    		@Override
    		public void run() {
    			ApiResult result = new ApiResult();
    			// HyFi devices take the NetworkDevice path here, not their PLC part. A device of
    			// any other type posts the empty result made above.
    			if (device instanceof NetworkDevice || device instanceof HyFiDevice) {
    				result = ((NetworkDevice) device).applyLedState(state, DeviceDetailActivity.this);
				} else if (device instanceof PlcDevice) {
					result = ((PlcDevice) device).applyLedState(state, DeviceDetailActivity.this);
				}
    			Message msg = handler.obtainMessage();
    			msg.what = RESULT_SET_LED_STATE;
    			msg.obj = result;
    			msg.sendToTarget();
    		}
    	}.start();
    }
    
    /**
     * ledPanel gets no click listener and is set non-clickable, so the LED is changed only through
     * ledSwitch.
     */
    private void initViews() {
		backButton = findViewById(R.id.comm_topbar_back);
		backButton.setOnClickListener(this);
		titleView = findViewById(R.id.device_title);
		modelView = findViewById(R.id.device_model);
		macView = findViewById(R.id.device_mac);
		iconView = findViewById(R.id.device_pic);
		namePanel = findViewById(R.id.device_name_panel);
		nameView = findViewById(R.id.device_name);
		ledPanel = findViewById(R.id.device_led_panel);
		ledPanel.setClickable(false);
		wifiSettingsPanel = findViewById(R.id.device_wifi_settings_panel);
		oneMeshPanel = findViewById(R.id.device_one_mesh_panel);
		dataRatePanel = findViewById(R.id.device_data_rate_panel);
		webConfPanel = findViewById(R.id.device_web_conf_panel);
		removePanel = findViewById(R.id.device_remove_panel);
		resetPanel = findViewById(R.id.device_reset_panel);
		// the OneMesh entry is only shown for HyFi devices that report OneMesh data
		if (device instanceof HyFiDevice && ((HyFiDevice) device).getMeshInfo() != null) {
			oneMeshPanel.setVisibility(View.VISIBLE);
		}
		ledSwitch = findViewById(R.id.device_led_switch);
		ledSwitch.setOnCheckedChangeListener(ledSwitchListener);
		namePanel.setOnClickListener(this);
		wifiSettingsPanel.setOnClickListener(this);
		oneMeshPanel.setOnClickListener(this);
		dataRatePanel.setOnClickListener(this);
		webConfPanel.setOnClickListener(this);
		removePanel.setOnClickListener(this);
		resetPanel.setOnClickListener(this);
	}
    
    /**
     * Runs on every onResume, so the labels are re-read from device each time the screen comes
     * back to the front.
     */
    private void refreshInfo() {
    	if (device != null) {
    		String mac = "";
    		// a HyFi device shows the MAC of its PLC part when there is one
    		if (device instanceof HyFiDevice) {
				PlcDevice plcDevice = ((HyFiDevice) device).getPlcDevice();
				if (plcDevice != null) {
					mac = plcDevice.getMac();
				}
			}
    		// Falls back to the device's own MAC when no PLC MAC was found or it was empty.
    		mac = StringUtils.isEmpty(mac) ? device.getMac() : mac;
    		mac = formatMac(mac);
    		macView.setText(mac);
    		// resolveName gets the formatted MAC, e.g. "A0-F3-C1-12-34-56", not the raw one.
    		titleView.setText(device.resolveName(this, mac));
    		nameView.setText(device.resolveName(this, mac));
    		modelView.setText(device.getModel());
    		updateButtons(device);
    		if (device instanceof HyFiDevice) {
				HyFiDevice hyfi = (HyFiDevice) device;
				iconView.setBackgroundResource(R.drawable.plc_wireless_normal);
				// without a PLC part the device's own LED state is shown
				PlcDevice plc = hyfi.getPlcDevice();
				// Any LED state above 0 counts as on.
				if ((plc != null ? plc.getLedState() : hyfi.getLedState()) > 0) {
					ledSwitch.setCheck(true);
				} else {
					ledSwitch.setCheck(false);
				}
			} else if (device instanceof PlcDevice) {
				PlcDevice plcDevice = (PlcDevice) device;
				// isVisible chooses between the wired icon and the generic one.
				iconView.setBackgroundResource(((PlcDevice) device).isVisible() ? R.drawable.plc_wired_normal : R.drawable.plc_other_normal);
				ledSwitch.setCheck(plcDevice.isLedOn());
			} else if (device instanceof NetworkDevice) {
				NetworkDevice networkDevice = (NetworkDevice) device;
				iconView.setBackgroundResource(R.drawable.plc_wireless_normal);
				if (networkDevice.getLedState() > 0) {
					ledSwitch.setCheck(true);
				} else {
					ledSwitch.setCheck(false);
				}
			} else if (device instanceof Device) {
				iconView.setBackgroundResource(R.drawable.plc_other_normal);
			}
		}
	}
    
    /**
     * Reached only from wifiSettingsPanel, which updateButtons shows just for HyFi and
     * NetworkDevice types; the cast below depends on that.
     */
    private void fetchWifiSettings() {
    	loadingDialog.setMessage(R.string.title_waiting);
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				ApiResult result = ((NetworkDevice) device).fetchConfig(DeviceDetailActivity.this);
				Message msg = handler.obtainMessage();
				msg.what = RESULT_FETCH_WIFI_SETTINGS;
				msg.obj = result;
				msg.sendToTarget();
			}
		}.start();
    }
    
    /**
     * A HyFi device is measured through its PLC part. With no PLC device, an empty ApiResult is
     * posted, and handler acts on whatever state that new object reports.
     */
    private void fetchDataRate() {
    	loadingDialog.setMessage(R.string.title_waiting);
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				PlcDevice plcDevice = null;
				if (device instanceof PlcDevice) {
					plcDevice = (PlcDevice) device;
				} else if (device instanceof HyFiDevice) {
					plcDevice = ((HyFiDevice) device).getPlcDevice();
				}
				ApiResult result = null;
				if (plcDevice != null) {
					result = plcDevice.fetchDataRate(DeviceDetailActivity.this);
				} else {
					result = new ApiResult();
				}
				Message msg = handler.obtainMessage();
				msg.what = RESULT_FETCH_DATA_RATE;
				msg.obj = result;
				msg.sendToTarget();
			}
		}.start();
    }
    
    /**
     * Runs reset in the background. When it succeeds, the thread waits 2000 ms before
     * posting, so the loading dialog stays up at least that long. An interrupt only prints the
     * trace and posts at once.
     */
    private void resetDevice() {
		loadingDialog.setMessage(R.string.title_waiting);
		loadingDialog.show();
		new Thread() {
			@Override
			public void run() {
				// reset is called on the base Device type, so any device kind reaches it.
				ApiResult result = device.reset(DeviceDetailActivity.this);
				if (result.isSuccess()) {
					try {
						Thread.sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				Message msg = handler.obtainMessage();
				msg.what = RESULT_RESET_DEVICE;
				msg.obj = result;
				msg.sendToTarget();
			}
		}.start();
	}
	
	private void showResetConfirm() {
		new StyledAlertDialog.Builder(this)
				.setMessage(R.string.reset_device_conf)
				.setNegativeButton(R.color.black, R.string.title_cancel, null)
				.setPositiveButton(R.color.dialog_button_red, R.string.device_reset, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						resetDevice();
					}
				}).create().show();
	}
	
	/**
	 * Clears the stored name for this MAC and drops the device from HyFiNetwork before returning
	 * RESULT_DEVICE_RESET to the caller.
	 */
	private void finishWithReset() {
		device.clearName(this, device.getMac());
		HyFiNetwork.getInstance().removeDevice(device);
        setResult(RESULT_DEVICE_RESET);
        finish();
        ToastUtil.showToastRes(this, R.string.title_success);
	}
	
	/**
	 * Stored credentials, keyed by MAC, are removed only for the wireless types.
	 */
	private void finishDeleted() {
		if (device instanceof HyFiDevice || device instanceof NetworkDevice) {
			AccountStore.getInstance(context).removeCredentials(device.getMac());
		}
		setResult(RESULT_DEL_DEV_SUCCESS);
		finish();
    	ToastUtil.showToastRes(this, R.string.title_success);
	}
	
	/**
	 * Used only when removal returns error code -8. Nothing local is cleared; the caller just gets
	 * RESULT_REMOVE_DEVICE.
	 */
	private void finishRemoved() {
		setResult(RESULT_REMOVE_DEVICE);
		finish();
    	ToastUtil.showToastRes(this, R.string.title_success);
	}
	
	/**
	 * Only PLC-capable devices can be removed, and a HyFi device is removed through its PLC part.
	 * Any other type gets a toast and no request is made.
	 */
	private void removeDevice() {
		if (device instanceof PlcDevice || device instanceof HyFiDevice) {
			loadingDialog.setMessage(R.string.title_waiting);
			loadingDialog.show();
			new Thread() {
				@Override
				public void run() {
					PlcDevice plcDevice = null;
					if (device instanceof HyFiDevice) {
						plcDevice = ((HyFiDevice) device).getPlcDevice();
					} else {
						plcDevice = (PlcDevice) device;
					}
					ApiResult result = null;
					if (plcDevice != null) {
						result = plcDevice.remove(DeviceDetailActivity.this);
					} else {
						// No PLC part: posts a new ApiResult carrying the device_null message, and
						// no request is made.
						result = new ApiResult();
						result.setMessage(getString(R.string.device_null));
					}
					Message msg = handler.obtainMessage();
					msg.what = RESULT_DEL_DEV;
					msg.obj = result;
					msg.sendToTarget();
				}
			}.start();
		} else {
			ToastUtil.showToast(this, R.string.remove_not_supported);
		}
	}
	
	private void showRemoveConfirm() {
		new StyledAlertDialog.Builder(this)
				.setMessage(R.string.remove_device_conf)
				.setNegativeButton(R.color.black, R.string.title_cancel, null)
				.setPositiveButton(R.color.dialog_button_red, R.string.device_remove, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						removeDevice();
					}
				}).create().show();
	}
	
	private void openWebConf() {
    	// Opens the device IP over plain http in an outside viewer. The cast depends on
    	// webConfPanel being shown only for HyFi and NetworkDevice types.
    	Uri uri = Uri.parse( "http://" + ((NetworkDevice) device).getIp());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivityWithAnim(intent);
    }
    
    /**
     * Called only after a successful PlcDevice LED change, and keeps the dialog up 100 ms longer
     * before dismissing it.
     */
    private void hideDialogDelayed() {
		Logger.verbose(TAG, "wait 100ms and then cancel the alert.");
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadingDialog.dismiss();
			}
		}, 100);
	}
    
    /**
     * Built in a field initializer, so it binds to the looper of the thread that constructs the
     * activity. Every case returns false, which lets Handler fall through to its own
     * handleMessage; a plain Handler does nothing there.
     */
    private Handler handler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case RESULT_FETCH_WIFI_SETTINGS: {
				loadingDialog.dismiss();
				ApiResult result = (ApiResult) msg.obj;
				if (result.isSuccess()) {
					openActivity(WifiSettingsActivity.class);
				} else {
					String message = result.getErrorMessage(DeviceDetailActivity.this);
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showToastText(DeviceDetailActivity.this, message);
					}
				}
			} return false;
			case RESULT_FETCH_DATA_RATE: {
				loadingDialog.dismiss();
				ApiResult result = (ApiResult) msg.obj;
				if (result.isSuccess()) {
					// The data is taken as the device list produced by fetchDataRate.
					openDataRate((List<Device>) result.getData());
				} else {
					String message = result.getErrorMessage(DeviceDetailActivity.this);
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showToastText(DeviceDetailActivity.this, message);
					}
				}
			} return false;
			case RESULT_SET_LED_STATE: {
				ApiResult result = (ApiResult) msg.obj;
				if (result.isSuccess()) {
					// On success a PlcDevice keeps the dialog up 100 ms longer, while other types
					// dismiss it at once.
					if (device instanceof PlcDevice) {
						hideDialogDelayed();
					} else {
						loadingDialog.dismiss();
					}
				} else {
					loadingDialog.dismiss();
					String message = result.getErrorMessage(DeviceDetailActivity.this);
					if (!TextUtils.isEmpty(message)) {
						ToastUtil.showToastText(DeviceDetailActivity.this, message);
					}
					// The switch already shows the requested state, so on failure flipping it
					// undoes the user's toggle.
					ledSwitch.setCheck(!ledSwitch.isChecked());
				}
			} return false;
			case RESULT_RESET_DEVICE: {
				loadingDialog.dismiss();
				ApiResult result = (ApiResult) msg.obj;
				if (result.isSuccess()) {
					finishWithReset();
				} else {
					String message = getString(R.string.err_reset_fail);
					// Cancel only dismisses the dialog. Try again calls resetDevice, which shows
					// the loading dialog and reruns the request, as often as the user picks it.
					new StyledAlertDialog.Builder(context)
							.setMessage(message)
							.setPositiveButton(R.color.black, R.string.title_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setNegativeButton(R.color.red, R.string.title_try_again, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									resetDevice();
								}
							}).create().show();
				}
			} return false;
			case RESULT_DEL_DEV: {
				loadingDialog.dismiss();
				ApiResult result = (ApiResult) msg.obj;
				if (result.isSuccess()) {
					finishDeleted();
				} else if (result.getErrorCode() == -8) {
					finishRemoved();
				} else {
					String message = getString(R.string.err_del_dev_fail);
					// Same retry pattern as reset: Try again reruns removeDevice, including its
					// type check.
					new StyledAlertDialog.Builder(context)
							.setMessage(message)
							.setPositiveButton(R.color.black, R.string.title_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setNegativeButton(R.color.red, R.string.title_try_again, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									removeDevice();
								}
							}).create().show();
				}
			} return false;
			}
			// Unknown what codes are ignored.
			return false;
		}
	});
	
    
	@Override
	public void onClick(View view) {
		// Actions that need the device go through a fetch method or a confirm dialog first; the
		// rest open screens directly.
		switch (view.getId()) {
		case R.id.device_name_panel:
			openActivity(NameActivity.class);
			break;
		case R.id.device_wifi_settings_panel:
			fetchWifiSettings();
			break;
		case R.id.device_one_mesh_panel:
			openActivity(OneMeshActivity.class);
			break;
		case R.id.device_data_rate_panel:
			fetchDataRate();
			break;
		case R.id.device_reset_panel:
			showResetConfirm();
			break;
		case R.id.device_remove_panel:
			showRemoveConfirm();
			break;
		case R.id.device_web_conf_panel:
			openWebConf();
			break;
		case R.id.comm_topbar_back:
			finish();
			break;
		}
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_device_detail);
		// device must be read before initViews, which uses its type to decide on the OneMesh
		// panel.
		device = ((AppContext) getApplication()).getCurrentDevice();
		context = this;
		initViews();
		initLoadingDialog();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing here instead of in onCreate redraws the device data each time the screen
		// returns from another activity.
		refreshInfo();
	}
}
