/*
 * Lists the HyFi and powerline devices of the network in a pull-to-refresh list and lets the user
 * switch every device LED on or off at once. A refresh enables PlcDataCenter and searches for HyFi
 * devices; showLedList picks the primary device by the connected Wi-Fi BSSID, loadDevices then
 * fetches the powerline devices through it on a worker thread, and refreshList sorts and shows the
 * resulting list. Setting all LEDs marks every MAC as unconfirmed in resultMap, sends the requests
 * and counts replies in responseCount until it reaches hyfiCount plus plugCount, when
 * finishRefresh redraws the list and starts a new refresh if any LED stayed unconfirmed. Messages
 * posted to messageHandler are told apart by their what code in onMessage.
 */
package com.jaltatia.tpplc;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.jaltatia.tpplc.adapter.LedAdapter;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.DeviceComparator;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.net.PlcDataCenter;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.NetworkUtil;
import com.jaltatia.tpplc.util.StringUtils;
import com.jaltatia.tpplc.util.ToastUtil;
import com.jaltatia.tpplc.widget.LoadingDialog;
import com.jaltatia.tpplc.widget.StyledAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LedActivity extends BaseActivity implements
        View.OnClickListener {

    private View backView; // 返回键

    private PullToRefreshListView ledList; // ledlist
    private LedAdapter ledAdapter; //适配器

    private Button allOnButton;
    private Button allOffButton;

    private LoadingDialog loadingDialog;
    /**
     * Displayed devices in list order; HyFi LED requests carry an index into this list, so it has
     * to keep its order while they are out.
     */
    private List<Device> devices = new ArrayList<Device>(); //设备展示
    private DeviceComparator deviceComparator;
    private HyFiNetwork deviceManager;

    /**
     * MAC to whether its LED change was confirmed: setAllLeds seeds every MAC with false and
     * successful replies flip them to true.
     */
    private Map<String, Boolean> resultMap = new HashMap<String, Boolean>();

    private int hyfiCount = 0;
    private int plugCount = 0;
    /**
     * Replies received in the current all-LED round, compared against hyfiCount plus plugCount.
     */
    private int responseCount = 0;
    private boolean hasPowerlineDevices = false;

    private StyledAlertDialog wifiDialog = null;

    /**
     * Start of the latest pull, used to keep an empty search from closing the refresh header too
     * soon.
     */
    private long lastRefreshTime = 0;

    public LedActivity() {
        this.deviceComparator = new DeviceComparator();
    }
    /**
     * 下拉刷新事件
     */
    private PullToRefreshBase.OnRefreshListener<ListView> refreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
            lastRefreshTime = System.currentTimeMillis();
            if (NetworkUtil.isWifiConnected(LedActivity.this)) {
                searchDevices();
            } else {
                // The header is completed through post, so it runs after the current refresh
                // callback has returned.
                if (ledList.isRefreshing()) {
                    ledList.post(new Runnable() {

                        @Override
                        public void run() {
                            ledList.onRefreshComplete();
                        }
                    });
                }

                showDisconnectedDialog();
            }
        }
    };

    /**
     * Handles one HyFi LED reply: position is the index into devices that was sent with
     * switchPapLed, and the reply counts toward responseCount whether it succeeded or not.
     */
    private void handleCheckResult(Bundle data) {
        ApiResult apiResult = (ApiResult) data.getSerializable("result");
        int index = data.getInt("position");

        responseCount += 1;

        HyFiDevice hyFiDevice = (HyFiDevice) devices.get(index);
        if (apiResult.isSuccess()) {
            resultMap.put(hyFiDevice.getPlcMac(), true);
            // Only a success confirms the PLC MAC and reads wlan.wlanpara.ledstate, 0 when that
            // key is absent; a failure leaves the MAC false, so finishRefresh will trigger a new
            // refresh.
            hyFiDevice.setLedState(((JSONObject) apiResult.getData()).optJSONObject("wlan").optJSONObject("wlanpara").optInt("ledstate", 0));
        } else {
            Logger.error("checkHyFi_err", apiResult.toString());
        }
    }

    /**
     * Bound to the thread that creates the activity and used only to delay stopRefreshTask.
     */
    private Handler uiHandler = new Handler();
    private Runnable stopRefreshTask = new Runnable() {

        @Override
        public void run() {
            if (ledList != null) {
                ledList.onRefreshComplete();
            }
        }
    };

    private void loadDevices(final NetworkDevice primary) {
        new Thread() {
            public void run() {
                // Runs off the main thread; only a successful, non-empty powerline list is posted
                // as code 2, otherwise nothing is posted.
                ApiResult result = ApiClient.getPlcDeviceList(primary, "", LedActivity.this);
                if (result.isSuccess()) {
                    List<PlcDevice> plugs = (List<PlcDevice>) result.getData();
                    if (plugs != null && plugs.size() > 0) {
                        Message message = messageHandler.obtainMessage();
                        message.what = 2;
                        message.obj = plugs;
                        message.sendToTarget();
                    }
                }
            }
        }.start();
    }

    private void applyLedResults(ApiResult apiResult, int requestedState) {
        // Every powerline reply counts once, even one with no data.
        responseCount += 1;

        if (apiResult.getData() != null) {
            // Each ledresult entry is a one-key object mapping a MAC to an integer code.
            JSONArray array = ((JSONObject) apiResult.getData()).optJSONObject("powerline").optJSONObject("devicelist").optJSONArray("ledresult");
            int count = array.length();
            for (int i = 0; i < count; i += 1) {
                try {
                    JSONObject item = (JSONObject) array.get(i);
                    String macAddress = (String) item.keys().next();
                    int ledState = item.getInt(macAddress);
                    // code repeats the same value; 0 skips the entry so its MAC stays false, a
                    // positive value stores requestedState on the matching PlcDevice, and a
                    // negative one only marks the MAC confirmed.
                    int code = item.optInt(macAddress);
                    if (code == 0) {
                        continue;
                    }
                    // Linear search by MAC among the displayed powerline devices; a MAC not in the
                    // list is ignored.
                    for (Device plug : devices) {
                        if (plug instanceof PlcDevice && plug.getMac().equals(macAddress)) {
                            PlcDevice d = (PlcDevice) plug;
                            if (ledState > 0) {
                                d.setLedState(requestedState);
                            }
                            resultMap.put(macAddress, true);
                            break;
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showLedList(List<HyFiDevice> results) {
        devices.clear();

        int size = results.size();
        for (int i = 0; i < size; i++) {
            HyFiDevice device = results.get(i);
            // Each HyFi device's name is resolved from its own PLC device MAC before anything is
            // shown.
            String alias = device.resolveName(this, device.getPlcDevice().getMac());
            device.setName(alias);
        }

        if (results != null && results.size() > 0) {

            // get current wifi bssid
            String bssid = NetworkUtil.getBssid(this);

            // current device
            HyFiDevice selected = null;
            if (!StringUtils.isEmpty(bssid)) {
                // the device whose 2.4 GHz or 5 GHz MAC is the connected BSSID
                for (HyFiDevice d : results) {
                    if ((!StringUtils.isEmpty(d.getBssid24g()) && d.getBssid24g().equalsIgnoreCase(bssid))
                            || (!StringUtils.isEmpty(d.getBssid5g()) && d.getBssid5g().equalsIgnoreCase(bssid))) {
                        selected = d;
                        break;
                    }
                }
            }
            if (selected == null) { // default select first one
                selected = results.get(0);
            }

            // select primary device
            selected.setSelected(true);
            // The HyFiNetwork singleton keeps the full list and the primary, which
            // setPowerlineLeds later uses to reach the powerline devices.
            deviceManager.setDevices(results);
            deviceManager.setPrimaryDevice(selected);

            // display devices
            devices.addAll(results);

            // load powerline devices
            loadDevices(selected);
        }
    }

    /**
     * 刷新ledlist列表
     */
    @SuppressLint("DefaultLocale")
    private void refreshList(List<Device> results) {
        // Rebuilt from scratch each time; without Wi-Fi the list is left empty and the disconnect
        // dialog is shown instead.
        devices.clear();
        if (!NetworkUtil.isWifiConnected(this)) {
            showDisconnectedDialog();
        } else {
            devices.addAll(results);
            Collections.sort(devices, this.deviceComparator);
        }

        // The adapter is given the list and the header completed whether or not Wi-Fi was up.
        ledAdapter.setDevices(devices);
        if (ledList.isRefreshing()) {
            ledList.post(new Runnable() {

                @Override
                public void run() {
                    ledList.onRefreshComplete();
                }
            });
        }
    }

    /**
     * 设置leds统一事件
     */
    private void setAllLeds(boolean onOff) {
        // countDevices also resets the counts and the reply tally; with no HyFi device nothing is
        // sent and no dialog appears.
        if (!countDevices()) {
            return;
        }

        loadingDialog.show();

        // pap devices, reset led check results
        resultMap.clear();
        // Each HyFi device is keyed by its PLC MAC and sent with its index i, the position
        // handleCheckResult reads back.
        for (int i = 0; i < devices.size(); i += 1) {
            Device device = devices.get(i);
            if (device instanceof HyFiDevice) {
                HyFiDevice d = (HyFiDevice) device;

                resultMap.put(d.getPlcMac(), false);
                PlcDataCenter.getInstance().switchPapLed(this, messageHandler, d, onOff, i);
            }
        }

        // powerline devices, reset led check results
        setPowerlineLeds(onOff);
    }

    /**
     * 设置线类型leds事件
     */
    private void setPowerlineLeds(boolean onOff) {
        // Every powerline MAC goes out through the primary HyFi device, one request (and one reply)
        // per MAC.
        if (hasPowerlineDevices) {
            // primary device
            HyFiDevice primary = deviceManager.getPrimaryDevice();

            // all powerline devices
            List<String> devices = new ArrayList<String>();
            // The local list shadows the field, so this.devices is the displayed list and devices
            // is the MAC list to send.
            int size = this.devices.size();
            for (int i = 0; i < size; i++) {
                Device device = this.devices.get(i);
                if (device instanceof PlcDevice) {
                    resultMap.put(device.getMac(), false);
                    devices.add(device.getMac());
                }
            }

            // The whole MAC list goes to PlcDataCenter with the primary HyFi device as the route.
            PlcDataCenter.getInstance().switchAllPlcLeds(this, messageHandler, primary, onOff, devices);
        }
    }


    /**
     * 初始化视图
     */
    private void initViews() {
        // top bar
        backView = findViewById(R.id.comm_topbar_back);

        allOnButton = findViewById(R.id.led_button_all_on);
        allOffButton = findViewById(R.id.led_button_all_off);
        allOnButton.setSelected(true);
        allOffButton.setSelected(true);

        backView.setOnClickListener(this);
        allOnButton.setOnClickListener(this);
        allOffButton.setOnClickListener(this);

        // LED列表信息
        ledList = findViewById(R.id.led_list);
        ledAdapter = new LedAdapter(this, devices);
        ledList.setAdapter(ledAdapter);
        ledList.setOnRefreshListener(refreshListener);
        ((ListView) ledList.getRefreshableView()).setSelector(android.R.color.transparent);
        // Only pulling down from the top of the list starts a refresh.
        ledList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

        // 西语适应既定
        Configuration conf = getResources().getConfiguration();
        String curLange = conf.locale.getLanguage();
        if (curLange.equals("es")) {
            allOnButton.setTextSize(12);
            allOffButton.setTextSize(12);
        }

        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this);
            // Not cancelable, so only code closes it, in finishRefresh.
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(R.string.title_waiting);
        }
    }

    /**
     * 统计设备数量，是否有HyFi设备
     */
    private boolean countDevices() {
        // hyfiCount counts HyFi devices and plugCount counts powerline devices. The method returns
        // false for an empty list or a list with no HyFi device.
        if (devices != null && devices.size() > 0) {
            // responseCount is reset here too, so every all-LED round counts from zero.
            hyfiCount = 0;
            plugCount = 0;
            responseCount = 0;
            for (Device d : devices) {
                if (d instanceof HyFiDevice) {
                    hyfiCount += 1;
                } else if (d instanceof PlcDevice) {
                    plugCount += 1;
                }
            }
            hasPowerlineDevices = (plugCount > 0);

            return hyfiCount > 0;
        }
        return false;
    }

    /**
     * 检查回复
     */
    private void checkAllResponses() {
        // Example: 2 HyFi and 3 powerline devices need 5 replies; >= posts code 256 on the fifth
        // reply and again on any later one.
        int devices = hyfiCount + plugCount;
        if (responseCount >= devices) {
            Message message = messageHandler.obtainMessage();
            message.what = 256;
            message.sendToTarget();
        }
    }

    private void finishRefresh() {
        ledAdapter.notifyDataSetChanged();

        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }

        // Any MAC still false means a device did not confirm, so a toast is shown and a new
        // refresh reloads the LED states.
        if (resultMap.containsValue(Boolean.FALSE)) {
            ToastUtil.showToastText(LedActivity.this, getString(R.string.err_some_led_fail));
            ledList.setRefreshing();
            refreshListener.onRefresh(ledList);
        }
    }

    /**
     * 搜索设备
     */
    protected void searchDevices() {
        // Enabled for the search; code 65535 disables it again.
        PlcDataCenter.getInstance().setEnabled(true);
        PlcDataCenter.getInstance().searchDevices(messageHandler, this);
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.what) {
            case 1:
                List<HyFiDevice> results = (List<HyFiDevice>) msg.obj;
                if (results != null && results.size() != 0) {
                    showLedList(results);
                } else {
                    // prevent refresh header stuck problem
                    long current = System.currentTimeMillis();

                    // Drops a close queued by an earlier empty reply so only one is pending.
                    uiHandler.removeCallbacks(stopRefreshTask);

                    // If the reply came within 1000 ms of the pull, the header closes 2000 ms
                    // after the pull: a reply at 300 ms waits another 1700 ms, while one at 1000
                    // ms or later closes it at once.
                    if ((current - lastRefreshTime) < 1000) {
                        uiHandler.postDelayed(stopRefreshTask, lastRefreshTime + 2000 - current);
                    } else {
                        ledList.onRefreshComplete();
                    }
                }
                break;
            case 258: {
                ApiResult apiResult = (ApiResult) msg.obj;
                // arg1 is the LED state that was requested.
                int ledState = msg.arg1;
                applyLedResults(apiResult, ledState);

                checkAllResponses();
            }
            break;
            case 2:
                // The powerline list is stored in the HyFiNetwork singleton, and the list from
                // listDevices is what gets shown.
                deviceManager.setPlcDevices((List<PlcDevice>) msg.obj);
                refreshList(deviceManager.listDevices(this));
                break;
            case 257: {
                // A HyFi LED reply carries its result and position in the message bundle rather
                // than in obj.
                Bundle data = msg.getData();
                handleCheckResult(data);

                checkAllResponses();
            }
            break;
            case 256:
                finishRefresh();
                break;
            case 65535:
                // arg1 of 0 rebuilds the list from HyFiNetwork and any other value only closes the
                // header; PlcDataCenter is disabled in both cases.
                if (msg.arg1 == 0) {
                    refreshList(deviceManager.listDevices(this));
                } else {
                    // prevent refresh header stuck problem
                    if (ledList.isRefreshing()) {
                        ledList.post(new Runnable() {

                            @Override
                            public void run() {
                                ledList.onRefreshComplete();
                            }
                        });
                    }
                }

                PlcDataCenter.getInstance().setEnabled(false);
                break;
            case 260:
                ToastUtil.showToastText(LedActivity.this, getString(R.string.cannot_find_the_device));
                if (ledList.isRefreshing()) {
                    ledList.onRefreshComplete();
                }
                break;
        }
    }


    @Override
    protected void showDisconnectedDialog() {
        // Clears the HyFiNetwork singleton and the adapter before warning, so no devices stay on
        // screen.
        HyFiNetwork.getInstance().reset();
        ledAdapter.setDevices((List<Device>) null);

        // At most one dialog exists: wifiDialog is non-null while it is open and the dismiss
        // listener clears it, so a later call can show it again.
        if (wifiDialog == null) {
            StyledAlertDialog.Builder builder = new StyledAlertDialog.Builder(this);
            builder.setMessage(R.string.err_wifi_not_connected).setPositiveButton(R.color.comm_blue, R.string.device_wifi_settings, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The single button goes back through returnToMain.
                    returnToMain();
                    dialog.dismiss();
                }
            });

            wifiDialog = builder.create();
            wifiDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface dialog) {
                    wifiDialog = null;
                }
            });
            wifiDialog.show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // top bar back
            case R.id.comm_topbar_back:
                finish();
                break;
            case R.id.led_button_all_on:
                // Both LED buttons check Wi-Fi first and show the disconnect dialog instead of
                // sending anything.
                if (NetworkUtil.isWifiConnected(this)) {
                    setAllLeds(true);
                } else {
                    showDisconnectedDialog();
                }
                break;
            case R.id.led_button_all_off:
                if (NetworkUtil.isWifiConnected(this)) {
                    setAllLeds(false);
                } else {
                    showDisconnectedDialog();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_led);
        // deviceManager has to be set before the first refresh, whose replies call into it.
        deviceManager = HyFiNetwork.getInstance();

        initViews();
        // Starts the first search at once, showing the header as for a user pull.
        ledList.setRefreshing();
        refreshListener.onRefresh(ledList);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
