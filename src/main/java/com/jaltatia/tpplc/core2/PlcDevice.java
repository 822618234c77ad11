/*
 * Holds a PLC device's MAC, name, model, LED state, signal and visibility, parsed from JSON by
 * fromJson. Requests about the device are sent through its netHost. A HyFiDevice sets that host
 * when it owns the device; otherwise getNetHost or setIp create one from the device's IP.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import com.jaltatia.tpplc.db.SettingsStore;
import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.StringUtils;

public class PlcDevice extends Device implements Serializable {

	private String ip;
	
	/**
	 * device password for comm
	 */
	private String devicePassword;

	private int ledState;

	private int signal;

	/**
	 * the network device which the device belongs to
	 */
	private NetworkDevice netHost;

	public PlcDevice() {
	}

	/**
	 * @param mac
	 */
	public PlcDevice(String mac) {
		super(mac);
	}

	/**
	 * Throws JSONException for malformed JSON or a missing "mac", and returns null when the MAC is
	 * empty. The name is fetched over the network through netHost and, when found, stored in
	 * SettingsStore under the MAC; netHost itself is not kept on the device.
	 */
	public static PlcDevice fromJson(Context context, NetworkDevice netHost, String json) throws JSONException {
		JSONObject obj = new JSONObject(json);
		String mac = obj.getString("mac");
		PlcDevice device = null;
		if (!StringUtils.isEmpty(mac)) {
			device = new PlcDevice();
			device.setMac(mac);
			ApiResult result = ApiClient.getDeviceName(context, netHost, mac);
			if(result.isSuccess()) {
				String name = (String) result.getData();
				device.setName(name);
				SettingsStore.getInstance(context).putValue(device.getMac(), name);
			}
			
			// "model" wins over "machname"; with neither, the model stays unset.
			if(obj.has("model")){
				device.setModel(obj.optString("model"));
			}
			else if(obj.has("machname")){
				device.setModel(obj.optString("machname"));
			}
			
			// parse g3 items
			device.setSignal(obj.optInt("txrate", 0));
			device.setLedState(obj.optInt("ledstate", 0));
			device.setSerialNumber(obj.optString("fver"));
			device.setDevicePassword(obj.optString("devpwd"));
			// Any non-zero istp marks the device visible, which filterDevices checks in display
			// mode.
			device.setVisible(obj.optInt("istp", 0) != 0);
		}
		return device;
	}

	/**
	 * @return the ledState
	 */
	public int getLedState() {
		return ledState;
	}

	public ApiResult remove(Context context) {
		// Removal goes through the network's primary device rather than this device's host.
		return ApiClient.deleteDevice(HyFiNetwork.getInstance().getPrimaryDevice(), getMac(), context);
	}

	public ApiResult applyLedState(boolean newLedState, Context context) {
		List<String> focusDevices = new ArrayList<String>();
		focusDevices.add(getMac());
		// The local LED state changes only when the host reports success.
		ApiResult result = ApiClient.setLedStates(this.getNetHost(), focusDevices, newLedState, context);
		if (result.isSuccess()) {
			setLedState(newLedState ? 1 : 0);
		}
		return result;
	}

	/**
	 * @param ledState
	 *            the ledState to set
	 */
	public void setLedState(int ledState) {
		this.ledState = ledState;
	}

	public void setNetHost(NetworkDevice netHost) {
		// A null host is ignored, so an existing host is never cleared.
		if (netHost != null) {
			this.netHost = netHost;
		}
	}

	@Override
	public void updateFrom(Device srcDevice) {
		super.updateFrom(srcDevice);
		// The source must be a PlcDevice. LED state and visibility always follow it, while an
		// empty source IP keeps the current one.
		ledState = ((PlcDevice) srcDevice).getLedState();
		setVisible(((PlcDevice) srcDevice).isVisible());
		if (!StringUtils.isEmpty(((PlcDevice) srcDevice).getIp())) {
			this.ip = ((PlcDevice) srcDevice).getIp();
		}
	}

	public void setIp(String ip) {
		// Builds a host from the IP only when none is set; an existing host keeps its own IP.
		if (netHost == null) {
			netHost = new NetworkDevice();
			netHost.setIp(ip);
		}
		this.ip = ip;
	}

	public ApiResult fetchDataRate(Context context) {
		return ApiClient.getDataRate(getNetHost(), getMac(), context);
	}

	/**
	 * @param signal
	 *            the signal to set
	 */
	public void setSignal(int signal) {
		this.signal = signal;
	}

	/**
	 * @param devicePassword
	 *            the devicePassword to set
	 */
	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public boolean isLedOn() {
		return ledState > 0;
	}

	/**
	 * @return the network device
	 */
	public NetworkDevice getNetHost() {
		if (netHost == null) {
			NetworkDevice temp = new NetworkDevice();
			temp.setIp(this.ip != null ? this.ip : "0.0.0.0");
			netHost = temp;
		}
		return netHost;
	}

	@Override
	public ApiResult reset(Context context) {
		return ApiClient.resetPlc(getNetHost(), getMac(), context);
	}

	public String getIp() {
		return ip;
	}

	public int getSignal() {
		return signal;
	}

	public boolean isStrongSignal() {
		// A signal of 50 or more counts as strong, so 49 does not.
		return signal >= 50;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer("name : ");
		b.append(this.getName());
		b.append(";  apmac : ");
		b.append(this.getMac());
		b.append(";  model: ");
		b.append(this.getModel());
		b.append(";  ledState: ");
		b.append(this.ledState);
		b.append(";  plcmac: ");
		b.append(this.getMac());
		return b.toString();
	}
}
