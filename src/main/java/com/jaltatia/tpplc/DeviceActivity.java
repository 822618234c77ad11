/*
 * Shows the powerline and HyFi devices found on the local network, keeps the list current, and
 * opens a device's detail or login screen when one is tapped. A scan (loadDevices) runs on
 * pull-to-refresh, on resume, after a device is added and about every 15 seconds from
 * KeepAliveThread. Its result comes back as message 1 to mainHandler, which stores the devices in
 * the HyFiNetwork singleton, picks a primary device and fetches its child powerline devices from
 * the server (messages 2 or 4). Worker threads report only through mainHandler messages, so the
 * devices list shared with DeviceAdapter is changed only on the main thread. Tapping a PlcDevice
 * queries the server (message 6), while other devices log in with stored credentials (message 5)
 * and then load mesh info (message 8) before the detail screen opens.
 */
package com.jaltatia.tpplc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jaltatia.tddp.AesCipher;
import com.jaltatia.tddp.DeviceScanner;
import com.jaltatia.tddp.Md5Util;
import com.jaltatia.tpplc.adapter.DeviceAdapter;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.DeviceComparator;
import com.jaltatia.tpplc.core2.DeviceState;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.db.AccountStore;
import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.ActivityStack;
import com.jaltatia.tpplc.util.ClickGuard;
import com.jaltatia.tpplc.util.Codec;
import com.jaltatia.tpplc.util.NetworkUtil;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;

import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * 设备列表
 */
@SuppressLint("DefaultLocale")
public class DeviceActivity extends BaseActivity {
	private static final String TAG = DeviceActivity.class.getName();
	//'add device' button
	private View addButton;
	
	/*** 设备列表适配器 ***/
	private DeviceAdapter adapter;

	/*** 设备存储 ***/
	private HyFiNetwork deviceManager;

	/**
	 * Set to this activity in onCreate before initViews, which hands it to DeviceAdapter.
	 */
	private Context context;

	/**
	 * The same list instance is given to DeviceAdapter, so edits here show after
	 * notifyDataSetChanged or setDevices. Each device carries a retry count: merges and refreshes
	 * lower it, matches reset it, and a device is dropped once it reaches zero.
	 */
	private List<Device> devices = new ArrayList<Device>();

	/**
	 * Set on item click and read later by worker threads and by the handler cases for messages 6
	 * and 8.
	 */
	private Device currentDevice;

	private LoadingDialog loadingDialog;

	/**
	 * Created in onCreate and stopped in onDestroy, so scans stop with the activity.
	 */
	private DeviceActivity.KeepAliveThread keepAliveThread;

	private PullToRefreshListView listView;
	private DeviceComparator deviceComparator = new DeviceComparator();
	
	/**
	 * True during the 2-second window after the first back press; message 3 clears it.
	 */
	private boolean exitPending = false;

	/**
	 * Stamped when a pull-to-refresh starts and used by message 1 to keep the refresh indicator up
	 * for at least one second.
	 */
	private long lastRefreshTime = 0;

	/**
	 * Used only to delay refreshRunnable; message traffic goes through mainHandler.
	 */
	private Handler handler = new Handler();

	private View noDevicePanel;

	/**
	 * Ends a refresh that found nothing and ages the current list by one retry step.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			if (listView != null) {
				listView.onRefreshComplete();
				refreshDeviceList();
			}
		}
	};

	/**
	 * Posted by KeepAliveThread on mainHandler, so each periodic scan is started from the main
	 * thread.
	 */
	private Runnable keepAliveRunnable = new Runnable() {
		@Override
		public void run() {
			loadDevices();
		}
	};

	/**
	 * Posts a scan 15 seconds ahead, sleeps 15 seconds and repeats until stopped, which gives
	 * roughly one scan every 15 seconds.
	 */
	private class KeepAliveThread extends Thread {

		private volatile boolean running = true;

		/**
		 * Interrupting wakes the sleep at once, and removing callbacks drops a scan that is
		 * already queued.
		 */
		public void stopKeepAlive() {
			running = false;
			interrupt();
			mainHandler.removeCallbacks(keepAliveRunnable);
		}

		public void run() {
			do {
				mainHandler.postDelayed(keepAliveRunnable, 15000L);
				try {
					sleep(15000L);
				} catch (InterruptedException e) {
					running = false;
				}
			} while (running && !this.isInterrupted());
		}
	}

	/**
	 * A first back press shows a hint and queues message 3 two seconds later to clear exitPending.
	 * A second press before then finishes every activity on the stack.
	 */
	private void confirmExit() {
		if (!exitPending) {
			exitPending = true;
			Toast.makeText(getApplicationContext(), R.string.exit_confirm, Toast.LENGTH_SHORT).show();
			mainHandler.sendEmptyMessageDelayed(3, 2000L);
		} else {
			ActivityStack.getInstance().finishAll();
		}
	}

	/**
	 * Moves the empty-state panel down by the drag distance while the user pulls, and snaps it
	 * back on release. Every branch returns false, so the list still gets the events and
	 * pull-to-refresh keeps working.
	 */
	private View.OnTouchListener touchListener = new View.OnTouchListener() {

		private float touchStartY;

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchStartY = event.getY();
				return false;
			case MotionEvent.ACTION_MOVE:
				// A start of 0 means no ACTION_DOWN was seen, so the first move becomes the start
				// point instead of producing a jump.
				if (touchStartY == 0.0f) {
					touchStartY = event.getY();
					return false;
				} else {
					float y = event.getY() - touchStartY;
					if (y >= 0.0f) {
						noDevicePanel.setPadding(0, (int) y, 0, 0);
					}
					return false;
				}
			case MotionEvent.ACTION_UP:
				touchStartY = 0.0f;
				noDevicePanel.setPadding(0, 0, 0, 0);
				return false;
			}
			return false;
		}
	};

	/**
	 * Each pull stamps lastRefreshTime before scanning so the empty-result branch of message 1 can
	 * measure how long the indicator has shown.
	 */
	private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			lastRefreshTime = System.currentTimeMillis();
			loadDevices();
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			AppContext context = (AppContext) getApplicationContext();
			// List positions run one ahead of adapter indexes here, so a tap at position 1 reads
			// adapter item 0.
			Device device = (Device) adapter.getItem(position - 1);
			context.setCurrentDevice(device);
			DeviceActivity.this.currentDevice = context.getCurrentDevice();
			connectDevice(device);
		}
	};

	/**
	 * Dispatches worker results on the main thread by msg.what. Every branch returns false.
	 */
	private Handler mainHandler = new Handler(new Handler.Callback() {
		@SuppressWarnings("unchecked")
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Reply from queryDeviceDetail. arg1 17 means the current device is a PlcDevice,
			// matched by its own MAC, and 18 means a HyFiDevice, matched by its PLC MAC. MACs are
			// compared in upper case.
			case 6:
				loadingDialog.dismiss();

				ApiResult result = (ApiResult) msg.obj;
				int queryType = msg.arg1;
				if (result.isSuccess()) {
					List<PlcDevice> list = (List<PlcDevice>) result.getData();
					int size;
					if (17 == queryType) {
						size = list.size();
						for (int i = 0; i < size; i++) {
							if (list.get(i).getMac().toUpperCase()
									.equals(DeviceActivity.this.currentDevice.getMac().toUpperCase())) {
								((PlcDevice) DeviceActivity.this.currentDevice).updateFrom(list.get(i));
								break;
							}
						}
					} else if (18 == queryType) {
						size = list.size();
						for (int i = 0; i < size; i++) {
							if (list.get(i).getMac().toUpperCase().equals(
									((HyFiDevice) DeviceActivity.this.currentDevice).getPlcMac().toUpperCase())) {
								((HyFiDevice) DeviceActivity.this.currentDevice).updateFrom(list.get(i));
								break;
							}
						}
					}
					// Opens the detail screen only on success, with request code 32, which
					// onActivityResult checks for removal.
					launchActivity(DeviceDetailActivity.class, 32);
				} else {
					String errorMessage = result.getErrorMessage(context);
					if (!TextUtils.isEmpty(errorMessage)) {
						ToastUtil.showToastText(context, errorMessage);
					}
				}
				break;
			case 8:
				loadingDialog.dismiss();
				ApiResult meshResult = (ApiResult) msg.obj;
				if (meshResult.isSuccess()) {
					DeviceState meshInfo = (DeviceState) meshResult.getData();
					if (DeviceActivity.this.currentDevice instanceof NetworkDevice) {
						((NetworkDevice) DeviceActivity.this.currentDevice).setMeshInfo(meshInfo);
					}
				}
				// The detail screen opens even when fetching the OneMesh info fails.
				launchActivity(DeviceDetailActivity.class, 32);
				break;
			// Child devices fetched from the server for the primary device.
			case 2:
				@SuppressWarnings("unchecked")
				List<PlcDevice> deviceList = (List<PlcDevice>) msg.obj;
				saveChildDevices(deviceList);
				break;
			// Login result from connectRemote.
			case 5:
				handleConnectResult((ApiResult) msg.obj);
				break;
			// The server fetch failed, so the list is aged one step and then merged with whatever
			// the singleton still holds.
			case 4:
				refreshDeviceList();
				mergeDevices(deviceManager.listDevices(DeviceActivity.this));
				break;
			// Scan result from loadDevices. A null or empty list means nothing answered the probe.
			case 1:
				@SuppressWarnings("unchecked")
				List<HyFiDevice> devices = (List<HyFiDevice>) msg.obj;
				if ((devices == null) || (devices.size() == 0)) {
					long now = System.currentTimeMillis();
					handler.removeCallbacks(refreshRunnable);
					// Example: a pull at 10,000 ms with an empty reply at 10,400 ms posts
					// refreshRunnable 600 ms later, so the indicator shows for a full second.
					if (now - lastRefreshTime < 1000L) {
						handler.postDelayed(refreshRunnable, lastRefreshTime + 1000L - now);
					} else {
						listView.onRefreshComplete();
						refreshDeviceList();
					}
				} else {
					noDevicePanel.setVisibility(View.GONE);
					onDevicesLoaded(devices);
				}
				break;
			// Ends the double-back-press window opened by confirmExit.
			case 3:
				exitPending = false;
				break;
			// The scan could not open its socket, so the refresh indicator stops and the list is
			// left as it is.
			case 7:
				listView.onRefreshComplete();
				break;
			}

			return false;
		}
	});

	/**
	 * Runs the server request off the main thread and hands the result back as message 2 on
	 * success or message 4 on failure.
	 */
	@SuppressWarnings("unchecked")
	private void fetchDevicesFromServer(final NetworkDevice device) {
		new Thread() {
			public void run() {
				ApiResult apiResult = ApiClient.getPlcDeviceList(device, "", DeviceActivity.this);
				if (apiResult.isSuccess()) {
					List<PlcDevice> devices = (List<PlcDevice>) apiResult.getData();
					// An empty list is sent too, so the merge runs and ends the refresh.
					if (devices != null) {
						Message msg = DeviceActivity.this.mainHandler.obtainMessage();
						msg.what = 2;
						msg.obj = devices;
						msg.sendToTarget();
					}
				} else {
					Message msg = Message.obtain();
					msg.what = 4;
					DeviceActivity.this.mainHandler.sendMessage(msg);
				}
			}
		}.start();
	}

	/**
	 * Creates the loading dialog first, because both branches show it and later handler cases
	 * dismiss it.
	 */
	private void connectDevice(Device device) {
		createLoadingDialog();
		if (device instanceof PlcDevice) {
			queryDeviceDetail(device);
		} else {
			connectRemote(device);
		}
	}

	/**
	 * On success, copies the returned PlcDevice data into the current HyFiDevice and then loads
	 * mesh info, which opens the detail screen in message 8. On failure it dismisses the dialog
	 * and shows an error.
	 */
	private void handleConnectResult(ApiResult result) {
		if (result.isSuccess()) {
			if (result.getData() != null) {
				((HyFiDevice) ((AppContext) context.getApplicationContext()).getCurrentDevice())
						.updateFrom((PlcDevice) result.getData());
			}
			loadDeviceInfo();
		} else {

			loadingDialog.dismiss();
			// Error code -5 carries an Integer subtype in the data. 32 means authentication
			// failed, so the stored credentials for this MAC are dropped and the login screen
			// opens; 33 means the login worked but the device fetch did not.
			if (-5 == result.getErrorCode()) {
				int errType = (Integer) result.getData();
				String msg = null;
				if (32 == errType) {
					msg = getString(R.string.err_auth_fail);
					forgetLoginDevice();
					launchActivity(LoginActivity.class, 32);
				} else if (33 == errType) {
					msg = getString(R.string.err_auth_ok_get_dev_fail);
				}
				ToastUtil.showToastText(this, msg);
			} else {
				String errorMessage = result.getErrorMessage(this);
				if (!TextUtils.isEmpty(errorMessage)) {
					ToastUtil.showToastText(this, errorMessage);
				}
			}
		}
	}

	/**
	 * Every screen is started for a result so that onActivityResult can react to request codes 32
	 * and 34.
	 */
	private void launchActivity(Class<? extends Activity> activity, int requestCode) {
		Intent intent = new Intent(this, activity);
		startActivityForResult(intent, requestCode);
	}


	/**
	 * Names each scanned device from its PLC MAC, replaces the singleton's device list and clears
	 * stale child devices before the new fetch.
	 */
	private void onDevicesLoaded(List<HyFiDevice> list) {
		int size = list.size();
		// resolve display names
		for (int i = 0; i < size; i++) {
			list.get(i)
					.setName(list.get(i).resolveName(this, list.get(i).getPlcDevice().getMac()));
		}
		this.deviceManager.setDevices(list);
		this.deviceManager.clearPlcDevices();

		if ((list != null) && (list.size() > 0)) {
			// The primary device is the one whose 2.4 GHz or 5 GHz BSSID matches the Wi-Fi access
			// point the phone is on, compared case-insensitively. Otherwise the first scanned
			// device is used.
			String bssid = NetworkUtil.getBssid(context);
			HyFiDevice primeDevice = null;
			if (!StringUtils.isEmpty(bssid)) {
				for (HyFiDevice networkDevice : list) {
					if ((!StringUtils.isEmpty(networkDevice.getBssid24g())
							&& (networkDevice.getBssid24g().equalsIgnoreCase(bssid))) || ((!StringUtils.isEmpty(networkDevice.getBssid5g()) && (networkDevice.getBssid5g().equalsIgnoreCase(bssid))))) {
						primeDevice = networkDevice;
						break;
					}
				}
			}
			if (primeDevice == null) {
				primeDevice = list.get(0);
			}
			primeDevice.setSelected(true);

			this.deviceManager.setPrimaryDevice(primeDevice);
			// The primary device's child list is fetched from the server and later merged through
			// message 2 or 4.
			fetchDevicesFromServer(primeDevice);
		}
	}

	/**
	 * Logs in with credentials saved for the device's MAC, or opens LoginActivity when none are
	 * saved.
	 */
	private void connectRemote(Device device) {
		final NetworkDevice networkDevice = (NetworkDevice) device;

		// get password from local storage
		AccountStore.Credentials credentials = AccountStore.getInstance(this).getCredentials(networkDevice.getMac());

		// stored credentials found
		if (credentials != null) {
			// The encoding depends on the device. GDPR-capable devices get the hex MD5 of the
			// password, password-only devices get the Base64 password, and others get Base64 of
			// "username:password".
			final String encodedCredentials;
			// encode the stored credentials
			if (networkDevice.isGdprSupported()) {
				// hex-encoded MD5 of the password
				encodedCredentials = AesCipher.toHex(Md5Util.md5(credentials.password.getBytes()));
			} else {
				String authKey;
				if (networkDevice.isPasswordOnlyLogin()) {
					// use password as auth key
					authKey = credentials.password;
				} else {
					// use 'username:password'
					authKey = credentials.username + ":" + credentials.password;
				}
				encodedCredentials = Codec.encodeBase64(authKey);
			}

			loadingDialog.show();
			new Thread() {
				@Override
				public void run() {
					// The network login runs off the main thread, and its result goes to message
					// 5.
					ApiResult apiResult = networkDevice.login(encodedCredentials, DeviceActivity.this);

					Message msg = DeviceActivity.this.mainHandler.obtainMessage();
					msg.what = 5;
					msg.obj = apiResult;
					msg.sendToTarget();
				}
			}.start();
		} else {
			// no stored credentials, log in
			launchActivity(LoginActivity.class, 32);
		}
	}

	/*
	* store child devices and merge them into the list
	*
	* */
	private void saveChildDevices(List<PlcDevice> children) {

		// Names each child from its own MAC. Only a non-empty list replaces the stored children,
		// and the singleton's full device list is then merged into the screen.
		int size = children.size();
		// resolve display names
		for (int i = 0; i < size; i++) {
			children.get(i).setName(children.get(i).resolveName(this, children.get(i).getMac()));
		}

		if ((children != null) && (children.size() > 0)) {
			this.deviceManager.setPlcDevices(children);
		}

		List<Device> myDevice = this.deviceManager.listDevices(this);
		mergeDevices(myDevice);
	}


	/**
	 * 查询下连设备详情
	 *
	 * @param device
	 */
	private void queryDeviceDetail(final Device device) {
		// The dialog was created by connectDevice, which calls this method.
		this.loadingDialog.show();

		final HyFiNetwork hyFiNetwork = HyFiNetwork.getInstance();

		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = DeviceActivity.this.mainHandler.obtainMessage();
				msg.what = 6;
				ApiResult moduleResult;
				// The server list is filtered by a MAC: the device's own MAC for a PlcDevice, or
				// the HyFiDevice's PLC MAC otherwise. arg1 tells message 6 which match rule to
				// use.
				if ((device instanceof PlcDevice)) {
					moduleResult = ApiClient.getPlcDeviceList(hyFiNetwork.getPrimaryDevice(), device.getMac(), context);
					msg.arg1 = 17;
				} else {
					moduleResult = ApiClient.getPlcDeviceList(hyFiNetwork.getPrimaryDevice(),
							((HyFiDevice) device).getPlcMac(), context);
					msg.arg1 = 18;
				}
				msg.obj = moduleResult;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * merge newly updated device list into existing devices
	 *
	 * @param newDevices device list
	 */
	private void mergeDevices(List<Device> newDevices) {
		// stage 1: update existing elements
		for (Device device : devices) {
			// Every existing device loses one retry here, and any device matched below gets its
			// count reset.
			device.decrementRetry();
		}

		// stage 2: merge new elements
		for (Device newDevice : newDevices) {
			// Matching rules: two devices of the same type match on MAC. A new HyFiDevice whose
			// PLC MAC equals an existing PlcDevice's MAC replaces it. A new PlcDevice whose MAC
			// equals an existing HyFiDevice's PLC MAC is attached to that HyFiDevice. All
			// comparisons ignore case.
			boolean exists = false;
			Iterator<Device> iterator = devices.iterator();
			while (iterator.hasNext()) {
				Device existDevice = iterator.next();
				if ((newDevice instanceof HyFiDevice) && (existDevice instanceof HyFiDevice)) {
					if (newDevice.getMac().toUpperCase().equals(existDevice.getMac().toUpperCase())) {
						existDevice.updateFrom(newDevice);
						// exists element
						existDevice.resetRetry();
						exists = true;
						break;
					}
				} else if ((newDevice instanceof PlcDevice) && (existDevice instanceof PlcDevice)) {
					if (newDevice.getMac().toUpperCase().equals(existDevice.getMac().toUpperCase())) {
						existDevice.updateFrom(newDevice);
						// exists element
						existDevice.resetRetry();
						exists = true;
						break;
					}
				} else if ((newDevice instanceof HyFiDevice) && (existDevice instanceof PlcDevice)) {
					// add down-link,replace PlcDevice unit
					if (((HyFiDevice) newDevice).getPlcMac().toUpperCase().equals(
							(existDevice.getMac().toUpperCase()))) {
						// replace PlcDevice
						iterator.remove();
						// The loop breaks right after this add, so the iterator is not used again
						// once the list has changed.
						devices.add(newDevice);
						existDevice.resetRetry();
						exists = true;
						break;
					}
				} else if ((newDevice instanceof PlcDevice) && (existDevice instanceof HyFiDevice)) {
					// attach PlcDevice to its HyFi device
					if (newDevice.getMac().toUpperCase().equals(((HyFiDevice) existDevice).getPlcMac().toUpperCase())) {
						((HyFiDevice) existDevice).setPlcDevice((PlcDevice) newDevice);
						existDevice.resetRetry();
						exists = true;
						break;
					}
				}
			}

			// An unmatched device is added with whatever retry count it already has.
			if (!exists) {
				// insert new element just found
				this.devices.add(newDevice);
			}
		}

		// stage 3: remove not found elements (retry expired)
		Iterator<Device> iterator = this.devices.iterator();
		while (iterator.hasNext()) {
			Device device = iterator.next();
			// A device missing from this merge and out of retries is dropped. If it was the
			// selected one, the singleton's device list is cleared too.
			if (device.getRetryCount() <= 0) {
				if (device.isSelected()) {
					deviceManager.clearDevices();
				}
				iterator.remove();
			}
		}

		// DeviceComparator sets the display order before the adapter receives the list and the
		// refresh indicator stops.
		Collections.sort(devices, deviceComparator);
		this.adapter.setDevices(devices);
		this.listView.onRefreshComplete();
	}

	/**
	 * Wires the add button (request 34), the list, its adapter and listeners, then starts the
	 * first scan.
	 */
	private void initViews() {
		addButton = findViewById(R.id.device_add);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivity(AddDeviceActivity.class, 34);
			}
		});

		this.noDevicePanel = findViewById(R.id.no_device_panel);
		
		this.listView = findViewById(R.id.device_list);
		
		this.adapter = new DeviceAdapter(this.context, this.devices);
		
		this.listView.setAdapter(this.adapter);
		
		this.listView.setOnRefreshListener(this.refreshListener);
		
		this.listView.setOnItemClickListener(this.itemClickListener);
		
		// Shows the refresh indicator and calls the listener directly, which stamps
		// lastRefreshTime and starts a scan. Because of this, onResume right after onCreate sees a
		// refresh in progress and does not scan twice.
		this.listView.setRefreshing();
		this.refreshListener.onRefresh(this.listView);
		
		this.listView.setOnTouchListener(this.touchListener);
	}
	
	private void createLoadingDialog() {
		// The dialog is created once and reused. It must exist before any show or dismiss call,
		// which is why connectDevice calls this first.
		if (this.loadingDialog == null) {
			this.loadingDialog = new LoadingDialog(this);
			this.loadingDialog.setMessage(R.string.title_waiting);
		}
	}

	/**
	 * Fetches mesh info for the current device off the main thread. Message 8 opens the detail
	 * screen whatever the outcome.
	 */
	private void loadDeviceInfo() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				ApiResult result = ((NetworkDevice) DeviceActivity.this.currentDevice).fetchMeshInfo
						(DeviceActivity.this);
				Message msg = DeviceActivity.this.mainHandler.obtainMessage();
				msg.what = 8;
				msg.obj = result;
				msg.sendToTarget();
			}
		}).start();
	}

	/**
	 * Called only after an authentication failure, to drop the saved login for the current
	 * device's MAC.
	 */
	private void forgetLoginDevice() {
		// The current device must be a HyFiDevice.
		HyFiDevice currentDevice = (HyFiDevice) ((AppContext) this.context.getApplicationContext()).getCurrentDevice();
		AccountStore.getInstance(this).removeCredentials(currentDevice.getMac());
	}

	/**
	 * 加载设备列表
	 */
	private void loadDevices() {
		// Probes the local network on a worker thread and always answers with exactly one message,
		// 1 or 7.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Message msg = Message.obtain();
				msg.what = 1;
				try {
					List<HyFiDevice> devices = DeviceScanner.probeDevices();
					// An empty result leaves msg.obj null, which message 1 handles as "nothing
					// found".
					if ((devices != null) && (devices.size() > 0)) {
						msg.obj = devices;
					}
				} catch (SocketException e) {
					e.printStackTrace();
					// Message 7 leaves the list as it is and ends the refresh.
					msg.what = 7;
				}
				DeviceActivity.this.mainHandler.sendMessage(msg);
			}
		}).start();
	}

	/**
	 * refresh device list: decrement retry counts and drop devices whose retry count has run out
	 */
	private void refreshDeviceList() {
		// Ages the list without any new data. Each call removes devices whose count reaches zero,
		// so repeated empty scans empty the list.
		Iterator<Device> iterator = this.devices.iterator();
		while (iterator.hasNext()) {
			Device device = iterator.next();
			device.decrementRetry();
			if (device.getRetryCount() <= 0) {
				iterator.remove();
			}
		}
		// The empty-state panel and the singleton's caches follow the list, so an empty screen
		// leaves no stale devices in HyFiNetwork.
		if (this.devices.size() > 0) {
			this.noDevicePanel.setVisibility(View.GONE);
		} else {
			this.noDevicePanel.setVisibility(View.VISIBLE);
			// no devices left: clear cached devices
			this.deviceManager.clearPlcDevices();
			this.deviceManager.clearDevices();
		}
		this.adapter.notifyDataSetChanged();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Redraws in every case, because the opened screen may have changed the shared Device
		// objects.
		adapter.notifyDataSetChanged();

		// Result 33 from request 32 removes the current device from the list and the network.
		// Result 36 from request 34 rescans after a device is added.
		if ((requestCode == 32) && (resultCode == 33)) {
			Device device = ((AppContext) this.context.getApplicationContext()).getCurrentDevice();
			HyFiNetwork netManager = HyFiNetwork.getInstance();
			if (devices.contains(device)) {
				devices.remove(device);
				this.adapter.notifyDataSetChanged();
			}
			netManager.removeDevice(device);
		} else if ((requestCode == 34) && (resultCode == 36)) {
			loadDevices();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.activity_device);
		// Must come before initViews, which builds the adapter with this context.
		this.context = this;
		this.deviceManager = HyFiNetwork.getInstance();
		
		initViews();
		
		// Started after initViews, so the first periodic scan comes about 15 seconds after the
		// initial one.
		keepAliveThread = new KeepAliveThread();
		keepAliveThread.start();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops periodic scans and clears the singleton, so no later screen sees devices from this
		// session.
		this.keepAliveThread.stopKeepAlive();
		deviceManager.clearPlcDevices();
		deviceManager.clearDevices();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back presses go to confirmExit unless ClickGuard.isRapidClick returns true, in which
		// case the default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (!ClickGuard.isRapidClick())) {
			confirmExit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skips the scan while one is already running, for example the one started in initViews.
		if (!this.listView.isRefreshing()) {
			loadDevices();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Only warns; scans still run without a network.
		if (!NetworkUtil.isNetworkAvailable(this)) {
			ToastUtil.showToastResLong(this, R.string.err_internet);
		}
	}
}
