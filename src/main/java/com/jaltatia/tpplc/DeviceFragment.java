/*
 * Shows the power-line and HyFi devices found on the local network in a pull-to-refresh list, and
 * opens a login or detail flow when a row is tapped. A Timer-driven RefreshTask hands
 * messageHandler to PlcDataCenter.searchDevices, and onMessage dispatches replies by their what
 * code: 1 picks a primary HyFi device and queries its PLC list on a worker thread that answers
 * with 2 or 4, while 0xffff reloads from the HyFiNetwork singleton. A tap runs connectDevice or
 * loginDevice on worker threads whose replies (6, or 5 then 8 then 9) return through onMessage and
 * open DeviceDetailActivity. onResume, onPause, page changes and a connectivity receiver switch
 * discovery and the timer on and off together, recording state in the resumed and connected flags.
 */
package com.jaltatia.tpplc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jaltatia.tddp.AesCipher;
import com.jaltatia.tddp.Md5Util;
import com.jaltatia.tddp.TddpDiscovery;
import com.jaltatia.tpplc.adapter.DeviceAdapter;
import com.jaltatia.tpplc.core2.BaseFragment;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.DeviceComparator;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.ListenerRegistry;
import com.jaltatia.tpplc.core2.IntPairListener;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.core.AppContext;
import com.jaltatia.tpplc.db.AccountStore;
import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.net.FirmwareHelper;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.Codec;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.NetworkUtil;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeviceFragment extends BaseFragment {

    private TextView emptyTip;
    /**
     * Null whenever no timer runs. cancelRefreshTimer resets it because a cancelled
     * java.util.Timer cannot schedule again.
     */
    private Timer refreshTimer;
    /**
     * The same list object is handed to DeviceAdapter, so every change to it is made in place and
     * followed by setDevices or notifyDataSetChanged.
     */
    private List<Device> devices = new ArrayList<Device>();
    private View addButton;
    /**
     * HyFiNetwork singleton, assigned in onCreateView. It keeps the HyFi devices, PLC devices and
     * primary device between refreshes, and its listDevices builds the list that is shown.
     */
    private HyFiNetwork deviceManager;
    private DeviceAdapter adapter;
    private PullToRefreshListView listView;
    private ConnectivityReceiver connectivityReceiver = null;
    private IntentFilter connectivityFilter;
    /**
     * Network availability as last seen by onResume or the receiver. The receiver acts only when
     * the new state differs from it.
     */
    private boolean connected = false;
    /**
     * True between onResume or page entry and onPause or page exit. It decides whether returning
     * connectivity refreshes the list at once or only starts a one-shot probe.
     */
    private boolean resumed = false;
    private boolean exiting = false; // whether this app is exiting
    /**
     * Set by each onRefresh. What 1 with an empty list uses it to keep the refresh indicator
     * visible for at least 1000 ms.
     */
    private long lastRefreshTime = 0; // the last timestamp(milliseconds) when devie list refreshing occurs
    private View emptyView;
    /**
     * Plain Handler used only to delay stopRefreshRunnable, kept apart from messageHandler so
     * removeCallbacks touches nothing else.
     */
    private Handler handler = new Handler();
    /**
     * Row last tapped, read back from AppContext. Worker threads and onMessage cases 6 and 9 read
     * it when their reply arrives, so a later tap changes which device a pending reply is applied
     * to.
     */
    private Device currentDevice;

    /**
     * Indicate whether onResume() is invoked on the first time
     */
    private boolean firstResume = true;

    /**
     * Created lazily by createLoadingDialog on the first tap, so it stays null until then.
     * connectDevice, loginDevice and onMessage cases 6 and 8 use it without a check.
     */
    private LoadingDialog loadingDialog;
    private MainActivity2 activity;
    private DeviceComparator comparator = new DeviceComparator();
    private StyledAlertDialog popup = null;
    /**
     * Lives inside the empty view. updateEmptyView shows it only while no network is available.
     */
    private View wifiSettingsButton = null;

    /**
     * cancelRefreshTimer always nulls the field first, so the check passes and one new Timer runs
     * RefreshTask after delayMillis, then again every period with fixed delay. For example (0,
     * 15000) probes now and every 15 s, and (0, Integer.MAX_VALUE) probes now with the next run
     * about 24.8 days away.
     */
    private void startRefreshTimer(long delayMillis, long fixedRateMillis) {
        cancelRefreshTimer();
        if (refreshTimer == null) {
            refreshTimer = new Timer();
            refreshTimer.schedule(new RefreshTask(), delayMillis, fixedRateMillis);
        }
    }

    /**
     * Fetch devices in the hyfi network.
     *
     */
    private void queryDevices(final NetworkDevice hyfi) {
    	
        // The ApiClient call does network I/O, so it runs off the UI thread. A success with a
        // non-empty list posts what 2, a failure posts what 4, and a success with an empty or null
        // list posts nothing.
        new Thread() {
            
            @Override
            public void run() {
            
                ApiResult result = ApiClient.getPlcDeviceList(hyfi, "",activity);
                if(result.isSuccess()) {
                    List<PlcDevice> devices = (List<PlcDevice>) result.getData();
                    if(null != devices && devices.size() > 0) {
                        Message msg = messageHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = devices;
                        msg.sendToTarget();
                    }
                } else {
                	Message msg = Message.obtain();
                	msg.what = 4;
                	messageHandler.sendMessage(msg);
                }
            }
        }.start();
    }

    /**
     * request deivce info
     */
    private void connectDevice(final Device device) {
    	// loadingDialog must already exist. onDeviceSelected creates it through createLoadingDialog
    	// before calling here.
    	loadingDialog.show();    
    	final HyFiNetwork hyfi = HyFiNetwork.getInstance();
        // The reply is always what 6 with the ApiResult in obj. arg1 tells onMessage how to match
        // the returned list: 17 matches the PLC device's own MAC against its host's list, and 18
        // matches the HyFi device's getPlcMac against the primary device's list.
        new Thread(new Runnable() {
            
            @Override
            public void run() {
                Message msg = messageHandler.obtainMessage();
                msg.what = 6;
                ApiResult result = null;
                if(device instanceof PlcDevice) {
                    result = ApiClient.getPlcDeviceList(((PlcDevice) device).getNetHost(), device.getMac(),activity);
                    msg.arg1 = 17;
                } else {
                    // Any device that is not a PlcDevice is cast to HyFiDevice here.
                    result = ApiClient.getPlcDeviceList(hyfi.getPrimaryDevice(), ((HyFiDevice)device).getPlcMac(),activity);
                    msg.arg1 = 18;
                }
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();
    }

    /**
     * Login device.
     */
    private void loginDevice(final Device device) {
        // onDeviceSelected sends every device that is not a PlcDevice here, and each of them is
        // cast to NetworkDevice.
        final NetworkDevice target = (NetworkDevice) device;
        final AccountStore store = AccountStore.getInstance(activity);
        AccountStore.Credentials credentials = store.getCredentials(device.getMac());
        String password = null;
        // Login without a prompt needs saved credentials. If there are none, or isFactoryDefault() is
        // true, the user goes through LoginActivity with request code 37, handled in
        // onActivityResult.
        if(credentials == null || target.isFactoryDefault()) {
            openActivity(LoginActivity.class, 37);
        } else {
            // The encoding follows the device's capabilities. GDPR-capable devices get the hex of
            // the MD5 of the password. Others get Base64 of either the password alone or
            // "username:password"; for username "admin" and password "admin" that is Base64 of
            // "admin:admin".
            if(target.isGdprSupported()) {

                // getBytes() with no argument uses the platform default charset.
                password = AesCipher.toHex(Md5Util.md5(credentials.password.getBytes()));

            } else {

                if (target.isPasswordOnlyLogin()) {
                    password = credentials.password;
                } else {
                    password = credentials.username + ":" + credentials.password;
                }
                password = Codec.encodeBase64(password);
            }

            loadingDialog.show();
            // Copied into a final local so that the anonymous thread can capture it.
            final String pwd = password;
            new Thread() {
                @Override
                public void run() {
                    // The result is posted as what 5 only after the fetch calls below return, so
                    // handleLoginResult runs after them.
                    ApiResult result = target.login(pwd, activity);
                    // Reached through a tap, target and currentDevice are the same object, and
                    // both casts assume it is a HyFiDevice.
                    if(((HyFiDevice) currentDevice).isFunctionListSupported()) {
                        ((HyFiDevice) currentDevice).fetchUpgradeStatus(activity);
                    }
                    // the firmware check after login reads the device's own firmware info, or the
                    // firmware server's list (fetched once the detail page opens, what 8)
                    ((HyFiDevice) currentDevice).fetchFirmwareInfo(activity);
                    Message msg = messageHandler.obtainMessage();
                    msg.what = 5;
                    msg.obj = result;
                    msg.sendToTarget();
                }
            }.start();
        }
    }

	
	
    /**
     * Handle the plc device list.
     */
    private void onPlcDevicesLoaded(List<PlcDevice> results) {
        // Each PLC device is named by resolveName from its MAC. The network's PLC list is replaced
        // only when the results are non-empty. The list shown is then rebuilt from the network
        // through listDevices, not taken from the results.
        final HyFiNetwork hyfi = deviceManager;

        for(int i = 0; i < results.size(); i++) {
            PlcDevice p = results.get(i);
            p.setName(p.resolveName(activity, p.getMac()));
        }

        if(null != results && results.size() > 0) {
            hyfi.setPlcDevices(results);
        }
        showDevices(hyfi.listDevices(activity));
    }
	
    /**
     * Send fetching 'status' request to the current device
     *
     */
    private void requestStatus() {
        // Runs fetchMeshInfo on a worker thread and posts what 8. Case 8 does not read the result,
        // so the detail page opens whatever the outcome.
        new Thread(new Runnable() {
    
            @Override
            public void run() {
                final NetworkDevice device = (NetworkDevice) currentDevice;
                final ApiResult result = device.fetchMeshInfo(activity);
                Message msg = messageHandler.obtainMessage();
                msg.what = 8;
                msg.obj = result;
                msg.sendToTarget();
            }
        }).start();                    
    }	
    
    private void onDeviceSelected(Device device) {
        // Taps are ignored unless the pull-to-refresh state is PullToRefreshBase.State.RESET.
        if(listView.getState() != PullToRefreshBase.State.RESET) {
            return;
        }

        // The dialog is created before branching, so connectDevice and loginDevice can both show
        // it.
        createLoadingDialog();
        // PLC devices only fetch their device info. Every other device goes through login.
        if(device instanceof PlcDevice) {
            connectDevice(device);
        } else {
            loginDevice(device);
        }
    }
	
    /**
     * Show devices in the LAN.
     *
     */
    private void showDevices(List<Device> list) {
        // The add button is enabled only when at least one device is listed, and null counts as
        // empty.
        if(null != list && list.size() != 0) {
            addButton.setEnabled(true);
        } else {
            addButton.setEnabled(false);
        }

        // Copies into the shared list rather than keeping the caller's list, so the adapter never
        // holds a list another caller owns.
        devices.clear();
        if(null != list) {
            devices.addAll(list);
        }
        // Sorted before setDevices so the adapter receives the list already in DeviceComparator
        // order.
        Collections.sort(devices, comparator);
        adapter.setDevices(devices);
        updateEmptyView();
    }

    private void forgetDevice() {
        // Drops the saved credentials of AppContext's current device, keyed by MAC, so the next
        // loginDevice for it goes through LoginActivity.
        AppContext appContext = (AppContext) activity.getApplicationContext();
        HyFiDevice hyfiDevice = (HyFiDevice) appContext.getCurrentDevice();
        AccountStore.getInstance(activity).removeCredentials(hyfiDevice.getMac());
    }

    /**
     * Open an activity.
     */
    private void openActivity(Class<?> clazz, int reqCode) {
        // reqCode returns to onActivityResult. It handles 32, 35 and 37; other codes, such as 0
        // for the firmware page, match no case.
        Intent intent = new Intent(activity, clazz);
        startActivityWithTransition(intent, reqCode);
    }

    /**
     * Select a primary hyfi device.If any
     *
     */
    private void selectDevice(List<HyFiDevice> devices) {
        // Each HyFi device is named by resolveName using its PLC device's MAC.
        for(int i = 0; i < devices.size(); i++) {
            HyFiDevice device = devices.get(i);
            device.setName(device.resolveName(activity, device.getPlcDevice().getMac()));
        }


        HyFiDevice primaryDevice = null;
        // The HyFi list replaces the network's devices and the PLC list is emptied, so PLC devices
        // come back only through the queryDevices call below.
        deviceManager.setDevices(devices);
        deviceManager.clearPlcDevices();
        if(null != devices && devices.size() > 0) {

            // 1. try bssid matching.
            String bssid = NetworkUtil.getBssid(activity);
            if(!StringUtils.isEmpty(bssid)) {
                // The first device whose 2.4 GHz or 5 GHz MAC equals the current Wi-Fi BSSID,
                // ignoring case, wins. List order decides between several matches.
                for(HyFiDevice device: devices) {
                    if(!StringUtils.isEmpty(device.getBssid24g()) && device.getBssid24g().equalsIgnoreCase(bssid)) {
                        primaryDevice = device;
                        break;
                    }
                    if(!StringUtils.isEmpty(device.getBssid5g()) && device.getBssid5g().equalsIgnoreCase(bssid)) {
                        primaryDevice = device;
                        break;
                    }
                }
            }

            // 2. select the first device.
            if(null == primaryDevice) {
                // With no BSSID match, or no BSSID available, the first device in list order
                // becomes primary.
                primaryDevice = devices.get(0);
            }

            // mark the primary device
            primaryDevice.setSelected(true);
            deviceManager.setPrimaryDevice(primaryDevice);
            // Its reply arrives as what 2 (PLC list) or what 4 (failure).
            queryDevices(primaryDevice);
        }
    }

    /**
     * Called after the list changes. onRefresh detaches the empty view, so it is attached again
     * here whenever the list is empty.
     */
    private void updateEmptyView() {
        if(devices.size() <= 0) {
            emptyView.setVisibility(View.VISIBLE);
            if(NetworkUtil.isNetworkAvailable(activity)) {
                wifiSettingsButton.setVisibility(View.GONE);
            } else {
                wifiSettingsButton.setVisibility(View.VISIBLE);
            }
            listView.setEmptyView(emptyView);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Runs on the Timer's own background thread, not the UI thread.
     */
    private class RefreshTask extends TimerTask {

        @Override
        public void run() {
            // Avoid probing devices repeatly while the previous probing
            // is running.
            if (!TddpDiscovery.isRunning()) {
            	probeDevices();
            }
        }
    }

    /**
     * Starts one discovery round, handing messageHandler to PlcDataCenter.
     */
    private void probeDevices() {
        PlcDataCenter.getInstance().searchDevices(messageHandler, activity);
    }

    private void cancelRefreshTimer() {
        if(null != refreshTimer) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
    }

    /**
     * Any earlier receiver is unregistered first, so repeated calls leave exactly one receiver
     * registered.
     */
    private void registerNetworkReceiver() {
        if(null != connectivityReceiver) {
            unregisterNetworkReceiver();
            connectivityReceiver = null;
        }

        if(null == connectivityFilter) {
            connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        }

        connectivityReceiver = new ConnectivityReceiver();
        // Registered on the activity in onCreate and removed in onDestroy, so it spans the
        // fragment's whole lifetime.
        activity.registerReceiver(connectivityReceiver, connectivityFilter);
    }

    private void unregisterNetworkReceiver() {
        if(null != connectivityReceiver) {
            activity.unregisterReceiver(connectivityReceiver);
            connectivityReceiver = null;
        }
    }

    private class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                ConnectivityManager connectivityManager = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);

                // The loss check tests Wi-Fi only, while the gain check uses NetworkUtil's general
                // availability. Both branches flip connected, so repeated broadcasts with the same
                // state do nothing.
                if(!connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected() && connected) {

                    // turn off discovery
                    PlcDataCenter.getInstance().setEnabled(false);
                    devices.clear();
                    cancelRefreshTimer();
                    // Passing null also disables the add button and shows the empty view.
                    showDevices(null);
                    connected = false;
                } else if(!connected && NetworkUtil.isNetworkAvailable(activity)) {
                    // turn on discovery
                    PlcDataCenter.getInstance().setEnabled(true);
                    connected = true;
                    updateEmptyView();

                    if(resumed) {
                        // refresh devices immediately
                        refreshList();
                    } else {
                        // The Integer.MAX_VALUE period makes this one probe now, with the next run
                        // about 24.8 days later.
                        startRefreshTimer(0, Integer.MAX_VALUE);
                    }
                }
            }
        }
    }

    private void openCompatibleDevices() {
        // Opens a bundled HTML page, titled with the same string used as the link text in the
        // empty view.
        WebviewActivity.openLocalPage(activity, activity, getString(R.string.no_device_tip_4), "compatible_devices.html");
    }
    /**
     * refresh list.
     *
     */
    public void refreshList() {
        // setRefreshing() is called only when isRefreshing() is false, and it is posted so that it
        // runs on the list's UI thread.
        if (!listView.isRefreshing()) {
            // Runs on the UI thread through post, and refreshListener is then called directly so
            // that the timer starts.
            listView.post(new Runnable() {
                @Override
                public void run() {
                    listView.setRefreshing();
                    // the library calls the listener only for a pull, not for setRefreshing
                    refreshListener.onRefresh(listView);
                }
            });
        }
    }

    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            // Recorded so that what 1 can hold the indicator for at least one second after this
            // moment.
            lastRefreshTime = System.currentTimeMillis();
            // Detached while refreshing. updateEmptyView attaches it again once the list is known
            // to be empty.
            listView.setEmptyView(null);
            cancelRefreshTimer();
            if (NetworkUtil.isNetworkAvailable(activity)) {
                // Probes immediately and then every 15 s until the timer is cancelled.
                startRefreshTimer(0, 15 * 1000L);
            } else {
                // With no network, no timer starts and the indicator is closed in a posted
                // Runnable.
                listView.post(new Runnable() {

                    @Override
                    public void run() {
                        listView.onRefreshComplete();
                    }
                });
            }
        }
    };

    /**
     * The delayed form of what 1's empty-list path. It ends the indicator, updates the empty view
     * and ages the devices.
     */
    private Runnable stopRefreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (listView != null) {
                listView.onRefreshComplete();
                updateEmptyView();
                removeOfflineDevices();
            }
        }
    };

    private float touchStartY = 0;
    /**
     * touchStartY is 0 until a DOWN, so a MOVE that arrives without a DOWN first records its Y and
     * returns.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = event.getY();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                touchStartY = 0;
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                if (touchStartY == 0) {
                    touchStartY = event.getY();
                    return false;
                }
                float diff = event.getY() - touchStartY;
                if (diff > 0) { // Pull Down
                } else if (diff == 0) {
                } else {
                }
            }
            // Always returns false, so the list and pull-to-refresh still receive every event.
            return false;
        }
    };

    private Runnable probeRunnable = new Runnable() {

        @Override
        public void run() {
            probeDevices();
        }
    };

    /*
     * Decrease the retry count of each device and remove the ones that
     * run out of retries.
     */
    private void removeOfflineDevices() {
        // Iterator.remove lets entries be dropped while iterating without a
        // ConcurrentModificationException. A device stays only while getRetryCount() is still
        // above zero after decrementRetry().
        for(Iterator<Device> iterator = devices.iterator(); iterator.hasNext();) {
            Device device = iterator.next();
            device.decrementRetry();
            if(device.getRetryCount() <= 0) {
                iterator.remove();
            }
        }
        // Once nothing is left, the network's HyFi and PLC lists are cleared too, so the next
        // listDevices starts empty.
        if(devices.size() <= 0) {
            deviceManager.clearPlcDevices();
            deviceManager.clearDevices();
        }
        // The adapter shares this list, so it only needs to be notified.
        adapter.notifyDataSetChanged();
    }

    /**
     * Handle messages.
     */
    @Override
    public void onMessage(Message message) {
        // Messages that arrive after messageHandler is marked destroyed are dropped before they
        // touch any view.
        if(messageHandler.destroyed) {
            Logger.verbose("DeviceFragment", "handleMessage: mHandler.isDestroy = " +
                    messageHandler.destroyed);
            return;
        }

        if(null == message) return;

        ApiResult result = null;

        switch(message.what) {
            case 1:
            	Logger.verbose("DeviceFragment", "handleMessage: MSG_PROBE_HYFI");
                // A non-empty list continues through selectDevice and queryDevices. An empty one
                // ends the refresh, but only once at least 1000 ms have passed since onRefresh.
                List<HyFiDevice> hyfiList = (List<HyFiDevice>) message.obj;
                if(null != hyfiList && hyfiList.size() != 0) {
                    selectDevice(hyfiList);
                } else {
                    long now = System.currentTimeMillis();
                    // Clears any stop still pending so that repeated empty results never stack
                    // several stops.
                    handler.removeCallbacks(stopRefreshRunnable);
                    if (now - lastRefreshTime < 1000L) {
                        // With lastRefreshTime 10000 and now 10300, the stop is posted 10000 +
                        // 1000 - 10300 = 700 ms later.
                        handler.postDelayed(stopRefreshRunnable, lastRefreshTime + 1000L - now);
                        return;
                    }
                    removeOfflineDevices();
                    listView.onRefreshComplete();
                    updateEmptyView();
                }
                break;

            case 4:
            	Logger.verbose("DeviceFragment", "handleMessage: MSG_PROBE_HYFI_FAIL");
                // The PLC query failed, so devices are aged and whatever the network still holds
                // is shown.
                removeOfflineDevices();
                List<Device> resultDevices = deviceManager.listDevices(activity);
                showDevices(resultDevices);
                break;

            case 2:
            	Logger.verbose("DeviceFragment", "handleMessage: MSG_GET_PLC");
                List<PlcDevice> list = (List<PlcDevice>) message.obj;
                onPlcDevicesLoaded(list);
                break;

            case 3:
            	Logger.verbose("DeviceFragment", "handleMessage: MSG_EXIT_APP");
                exiting = false;
                break;
                
            case 5:
            	Logger.verbose("DeviceFragment", "handleMessage: MSG_LOGIN");
                handleLoginResult((ApiResult) message.obj);
                break;
                
            case 6:
                Logger.verbose("DeviceFragment", "handleMessage: MSG_GET_DEVICE_INFO");
                // Dismissed first, so the dialog closes on both success and failure.
                loadingDialog.dismiss();

                result = (ApiResult) message.obj;
                int type = message.arg1;
                if (result.isSuccess()) {
                    List<PlcDevice> plcs = (List<PlcDevice>) result.getData();

                    // The first MAC match, ignoring case, updates currentDevice. With no match the
                    // device is left as it is, and the detail page still opens.
                    if (17 == type) {
                        for (int i = 0, size = plcs.size(); i < size; i++) {
                            if (plcs.get(i).getMac().equalsIgnoreCase(currentDevice.getMac())) {
                                ((PlcDevice) currentDevice).updateFrom(plcs.get(i));
                                break;
                            }
                        }
                    } else if (18 == type) {
                        for (int i = 0, size = plcs.size(); i < size; i++) {
                            if (plcs.get(i).getMac().equalsIgnoreCase(((HyFiDevice) currentDevice).getPlcMac())) {
                                ((HyFiDevice) currentDevice).updateFrom(plcs.get(i));
                                break;
                            }
                        }
                    }
                } else {
                    String errorMsg = result.getErrorMessage(activity);
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showToastText(activity, errorMsg);
                    }
                    // On failure the detail page is not opened. A toast appears only when the
                    // error message is non-empty.
                    return;
                }
                // Request code 32 is handled together with 37 in onActivityResult.
                openActivity(DeviceDetailActivity.class, 32);
                break;
                
            case 8:
                loadingDialog.dismiss();
                openActivity(DeviceDetailActivity.class, 32);
                // the firmware list is fetched on its own thread, so the login never waits for it
                new Thread() {
                    @Override
                    public void run() {
                        ListenerRegistry.getInstance().load(activity);
                        // What 9 is posted only after load returns.
                        messageHandler.sendEmptyMessage(9);
                    }
                }.start();
                break;

            case 9:
                // a newer firmware (one the check found) is offered over the detail page
                HyFiDevice hyfi = (HyFiDevice) currentDevice;
                if (!FirmwareHelper.needsUpgrade(hyfi) && (hyfi.getDeviceFirmware() != null || hyfi.getServerFirmware() != null)) {
                    openActivity(FirmwareInfoActivity.class, 0);
                }
                break;
                
            case 0xffff:
                // Without a network, null is shown and the list empties, even if the network still
                // holds devices.
                listView.onRefreshComplete();
            	boolean networkAvailable = NetworkUtil.isNetworkAvailable(activity);
            	List<Device> devices = null;
                if (networkAvailable) {
                	devices = deviceManager.listDevices(activity);
                }
                showDevices(devices);
            	break;
        }
    }

    private void handleLoginResult(ApiResult result) {
        // Reads the device set by itemClickListener from AppContext and treats it as a HyFiDevice.
        AppContext appContext = (AppContext) activity.getApplicationContext();
        HyFiDevice hyfi = (HyFiDevice) appContext.getCurrentDevice();
        if(result.isSuccess()) {
            if(null != result.getData()) {
            	PlcDevice plc = (PlcDevice) result.getData();
                hyfi.updateFrom(plc);
            }

            // On success the dialog stays open. Case 8, which requestStatus triggers, dismisses
            // it.
            requestStatus();
        } else {
            loadingDialog.dismiss();
            // Error code -5 carries an Integer reason in getData. Reason 0x20 forgets the saved
            // credentials and prompts a new login under code 37, reason 0x21 shows a toast, and
            // any other reason shows nothing.
            if(-5 == result.getErrorCode()) {
                int reason = (Integer) result.getData();
                switch(reason) {
                    case 0x20:
                        forgetDevice();
                        openActivity(LoginActivity.class, 37);
                        break;

                    case 0x21:
                        ToastUtil.showToastText(activity, getString(R.string.err_auth_ok_get_dev_fail));
                        break;
                }
            } else {
                String msg = result.getErrorMessage(activity);
                if (!TextUtils.isEmpty(msg)) {
                    ToastUtil.showToastText(activity, msg);
                }
            }
        }
    }

    /**
     * Only one dialog is ever created, and it is reused by every later tap.
     */
    private void createLoadingDialog() {
        if(null == loadingDialog) {
            loadingDialog = new LoadingDialog(activity);
            loadingDialog.setMessage(R.string.title_waiting);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // Code 35 comes from AddDeviceActivity. Result 36 triggers a refresh.
            case 35:
                if(36 == resultCode) {
                    refreshList();
                }
                break;

            case 37:
            // 37 and 32 share result handling. 34 refreshes. 33 removes the current device
            // from the list and from the network. 49 clears everything and refreshes.
            case 32:
                if(34 == resultCode) {
                    refreshList();
                } else if(33 == resultCode) {
                    Device device = ((AppContext) activity.getApplicationContext()).getCurrentDevice();
                    HyFiNetwork hyfi = HyFiNetwork.getInstance();
                    // contains and remove rely on Device.equals to find the entry.
                    if(devices.contains(device)) {
                        devices.remove(device);
                        adapter.notifyDataSetChanged();
                    }
                    // Removed from the network even when it is not in the shown list, so the next
                    // listDevices leaves it out.
                    hyfi.removeDevice(device);
                } else if(49 == resultCode) {
                    HyFiNetwork hyfi = HyFiNetwork.getInstance();
                    // Clears the network's state before the local list so that the refresh below
                    // starts from nothing.
                    hyfi.clearAll();
                    devices.clear();
                    adapter.notifyDataSetChanged();
                    refreshList();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (MainActivity2) getActivity();

        // Leaving this fragment's page works like onPause. Entering it works like a later
        // onResume, except that polling starts with no delay. Negative indices and same-page
        // events are ignored.
        activity.addPageListener(new IntPairListener() {

            @Override
            public void onIntPair(int oldPage, int newPage) {
                if (oldPage < 0 || newPage < 0) {
                    return;
                }

                if (oldPage == newPage) {
                    return;
                }

                if (activity.getPage(oldPage).getFragment() == DeviceFragment.this) {
                    PlcDataCenter.getInstance().setEnabled(false);
                    cancelRefreshTimer();
                    resumed = false;
                }

                if (activity.getPage(newPage).getFragment() == DeviceFragment.this) {
                    PlcDataCenter.getInstance().setEnabled(true);
                    // A copy of the network's list, shown only when it is non-empty and a network
                    // is available, so an empty result keeps the current rows.
                    List<Device> devices = new ArrayList<Device>();
                    List<Device> results = deviceManager.listDevices(activity);
                    devices.addAll(results);

                    if(devices.size() > 0) {
                        if(NetworkUtil.isNetworkAvailable(activity)) {
                            showDevices(devices);
                        }
                    }

                    if(NetworkUtil.isNetworkAvailable(activity)) {
                        startRefreshTimer(0, 15 * 1000L);
                    }

                    resumed = true;
                }
            }
            
        });

        registerNetworkReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_device, container, false);
        deviceManager = HyFiNetwork.getInstance();
        addButton = view.findViewById(R.id.device_add);
        // Stays disabled until showDevices sees at least one device.
        addButton.setEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openActivity(AddDeviceActivity.class, 35);
            }
        });

        emptyView = inflater.inflate(R.layout.activity_device_empty, container, false);
        wifiSettingsButton = emptyView.findViewById(R.id.common_wifi_settings);
        wifiSettingsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.openWifiSettings();
            }
        });
        emptyTip = emptyView.findViewById(R.id.device_empty_tip);
        String prompt = getString(R.string.no_device_tip_2);
        String href = getString(R.string.no_device_tip_3);
        SpannableString spannable = new SpannableString(prompt + href);
        // The link covers tip_4 where it appears inside href, offset by the prompt's length. For a
        // 10-character prompt and an href with tip_4 at index 4 and 15 characters long, the span
        // runs from 14 to 29.
        int start = prompt.length() + href.indexOf(getString(R.string.no_device_tip_4));
        int end = start + getString(R.string.no_device_tip_4).length();
        spannable.setSpan(new ClickableSpan() {

            @Override
            public void onClick(View v) {
                Logger.verbose("DeviceFragment", "go to compatible devices list");
                openCompatibleDevices();
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setColor(getResources().getColor(R.color.gray_two));
                ds.setUnderlineText(true);
            }
        }, start, end,  Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        emptyTip.setText(spannable);
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        emptyTip.setMovementMethod(LinkMovementMethod.getInstance());
        listView = view.findViewById(R.id.device_list);
        adapter = new DeviceAdapter(activity, devices);
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(refreshListener);
        listView.setOnItemClickListener(itemClickListener);
        listView.setOnTouchListener(touchListener);
        listView.getRefreshableView().setSelector(android.R.color.transparent);
        // Only pulling from the top starts a refresh.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        listView.setScrollingWhileRefreshingEnabled(false);
        listView.setEmptyView(emptyView);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkReceiver();
    }

    @Override
    public void onPause() {
        // Stops discovery and polling. With resumed false, a returning connection only starts a
        // one-shot probe.
        resumed = false;
        PlcDataCenter.getInstance().setEnabled(false);
        cancelRefreshTimer();
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger.verbose("DeviceFragment", "fragment resume.......");
        PlcDataCenter.getInstance().setEnabled(true);
        int index = activity.getCurrentTabIndex();
        // Reset from the current state so that the receiver compares later broadcasts against it.
        connected = NetworkUtil.isNetworkAvailable(activity);

        // With index -1 the list is left alone and only resumed is set.
        if (index != -1) {
            if (activity.getPage(index).getFragment() instanceof DeviceFragment) {
                // A later resume on the device page shows cached devices and starts polling after
                // 10 s, then every 15 s.
                if (!firstResume) {
                    List<Device> devices = new ArrayList<Device>();
                    List<Device> results = deviceManager.listDevices(activity);
                    devices.addAll(results);

                    if(devices.size() > 0) {
                        if(NetworkUtil.isNetworkAvailable(activity)) {
                            showDevices(devices);
                        }
                    }

                    if(NetworkUtil.isNetworkAvailable(activity)) {
                        startRefreshTimer(10 * 1000L, 15 * 1000L);
                    }
                }
            }

            // This block sits outside the page check, so the first resume refreshes (when a
            // network is available) and clears the flag whichever page is current.
            if (firstResume) {
                if(NetworkUtil.isNetworkAvailable(activity)) {
                    refreshList();
                }
                updateEmptyView();
                firstResume = false;
            }
        }

        // Set even when another page is current.
        resumed = true;

        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            AppContext appContext = (AppContext) activity.getApplicationContext();
            // Position is offset by one for the header row that the pull-to-refresh list puts
            // first.
            Device hyfi = (Device) adapter.getItem(position - 1);
            // Stored in AppContext so that handleLoginResult, forgetDevice and onActivityResult
            // all read this same device.
            appContext.setCurrentDevice(hyfi);
            currentDevice = appContext.getCurrentDevice();
            onDeviceSelected(hyfi);
        }
    };

}
