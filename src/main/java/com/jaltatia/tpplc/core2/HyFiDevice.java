/*
 * Represents a HyFi device built from the JSON reply bytes that fromJson parses, together with a
 * child PlcDevice that fromJson links back to it as netHost. setLedState and setIp pass their
 * values on to that child. updateFrom merges another device's state into both levels, and hasPlc
 * lets the network list find the device by its child's MAC. The other operations hand this device
 * and its token to ApiClient; for firmware info and upgrade status they also keep the returned
 * data on success.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.List;

import org.json.JSONObject;

import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.Logger;

/**
 * 类描述: Hyfi 设备<br/>
 */
public class HyFiDevice extends NetworkDevice implements Serializable {

	private static final String TAG = "HyFiDevice";

	private String hardwareVer;

	private String firmwareVer;

	/**
	 * True unless "isFunctionListSupport" is empty or "0".
	 */
	private boolean functionListSupported;

	/**
	 * 升级状态
	 */
	private IndexHolder upgradeStatus;

	/**
	 * Set only through setServerFirmware; nothing in this class fills it.
	 */
	private FirmwareInfo serverFirmware;

	/**
	 * Set by fetchFirmwareInfo when the device reports its firmware; stays null otherwise.
	 */
	private FirmwareVersion deviceFirmware;

	private String productSpec = "";

	/**
	 * Read through getNmk, which turns null into an empty string.
	 */
	private String nmk;

	private String plcMac;

	private PlcDevice plcDevice;

	/**
	 * device from json
	 */
	public static HyFiDevice fromJson(byte[] data) {
		// Returns null for null or empty input and for any parse failure, including a missing
		// "apmac" or "plcmac", since getString throws for absent keys.
		HyFiDevice device = null;
		if (data != null && data.length > 0) {
			try {
				// Decodes the bytes with the platform's default charset.
				String resp = new String(data);
				JSONObject obj = new JSONObject(resp);

				// the network membership key is kept out of the log
				JSONObject logObj = new JSONObject(resp);
				logObj.remove("nmk");
				Logger.info(TAG, "jsonobject: " + logObj.toString());

				device = new HyFiDevice();
				device.setModel(obj.optString("model"));
				// optString gives an empty string for a missing key, so trim never sees null here.
				device.setFirmwareVer(obj.optString("firmware_ver").trim());
				device.setHardwareVer(obj.optString("hardware_ver").trim());
				device.setProductSpec(obj.optString("product_spec"));
				String isFuncSupport = obj.optString("isFunctionListSupport");
				String preconfig = obj.optString("isFactoryDefault");
				// Factory default is true for any non-empty value other than "0", case ignored. For
				// example "1" gives true, while "" or "0" gives false.
				device.setFactoryDefault(!TextUtils.isEmpty(preconfig) && !"0".equalsIgnoreCase(preconfig));

				// Same rule as factory default: empty gives false, "0" gives false, and anything
				// else, such as "1", gives true.
				if (TextUtils.isEmpty(isFuncSupport)) {
					device.setFunctionListSupported(false);
				} else {
					device.setFunctionListSupported(!"0".equalsIgnoreCase(isFuncSupport));
				}
				String mac = obj.getString("apmac");
				device.setMac(mac);
				// "apmac" is both the MAC and the 2.4 GHz BSSID.
				device.setBssid24g(mac);
				if (obj.has("apmac_5g")) {
					// The 5 GHz BSSID is set only when "apmac_5g" is present.
					device.setBssid5g(obj.getString("apmac_5g"));
				}
				// No child PLC device exists yet here, so only this device takes the LED state and
				// the child keeps its default of 0.
				device.setLedState(obj.optInt("ledstate", 0));
				device.setNmk(obj.optString("nmk"));

				// The child PLC device gets the same PLC MAC and is linked back to this device as
				// its host. setLedState and setIp forward to it.
				String plcMac = obj.getString("plcmac");
				device.setPlcMac(plcMac);
				PlcDevice plcDevice = new PlcDevice("");
				plcDevice.setMac(plcMac);
				plcDevice.setNetHost(device);
				device.setPlcDevice(plcDevice);

				// Only a value of exactly 1 counts as supported; a missing key reads as 0.
				boolean isGdprSupported = obj.optInt("isGDPRSupport") == 1;
				String rsaN = obj.optString("rsa_n");
				String rsaE = obj.optString("rsa_e");

				device.setGdprSupported(isGdprSupported);
				device.setRsaModulus(rsaN);
				device.setRsaExponent(rsaE);
				device.setPasswordOnlyLogin(obj.optInt("isLoginByPswOnly") == 1);

				Logger.verbose(TAG, "parse HyFiDevice:");
				Logger.verbose(TAG, "device model = " + device.getModel());
				Logger.verbose(TAG, "device mac = " + device.getMac());
				Logger.verbose(TAG, "device led state = " + device.getLedState());
				// The key itself is never logged, only a mask when one is present.
				Logger.verbose(TAG, "device nmk= " + (device.getNmk().isEmpty() ? "" : "***"));
				Logger.verbose(TAG, "device plc mac = " + device.getPlcMac());
				Logger.verbose(TAG, "device wlan 2.4g mac = " + device.getBssid24g());
				Logger.verbose(TAG, "device wlan 5g mac = " + device.getBssid5g());
				Logger.verbose(TAG, "device firmware version = " + device.getFirmwareVer());
				Logger.verbose(TAG, "device hardware version = " + device.getHardwareVer());
				Logger.verbose(TAG, "device product spec = " + device.getProductSpec());
				Logger.verbose(TAG, "device isFunctionListSupport = " + device.isFunctionListSupported());
				Logger.verbose(TAG, "device isGDPRSupport = " + device.isGdprSupported());
				Logger.verbose(TAG, "device RSA_N = " + device.getRsaModulus());
				Logger.verbose(TAG, "device RSA_E = " + device.getRsaExponent());
			} catch (Exception e) {
				// A partly filled device is discarded rather than returned.
				device = null;
			}
		}
		return device;
	}

	/**
	 * @return the deviceFirmware
	 */
	public FirmwareVersion getDeviceFirmware() {
		return deviceFirmware;
	}

	/**
	 * @return the serverFirmware
	 */
	public FirmwareInfo getServerFirmware() {
		return serverFirmware;
	}

	/**
	 * @return the upgradeStatus
	 */
	public IndexHolder getUpgradeStatus() {
		return upgradeStatus;
	}

	/**
	 * @return the firmwareVer
	 */
	public String getFirmwareVer() {
		return firmwareVer;
	}

	/**
	 * @return the hardwareVer
	 */
	public String getHardwareVer() {
		return hardwareVer;
	}

	public String getProductSpec() {
		return productSpec;
	}

    /**
     * @return the functionListSupported
     */
    public boolean isFunctionListSupported() {
        return functionListSupported;
    }

    public PlcDevice getPlcDevice() {
        return plcDevice;
    }

    /**
     * @return the mac
     */
    public String getPlcMac() {
        return plcMac;
    }

    /**
     * @return the nmk
     */
    public String getNmk() {
        // Never returns null, so callers such as the log line in fromJson can call isEmpty on it.
        if (nmk != null)
            return nmk;
        else
            return "";
    }

    /**
     * update LED state
     */
    public ApiResult applyLedState(boolean newLedState, List<String> macs, Context context) {
        // On success every PLC device in the network singleton's list gets the new state, 1 for on
        // and 0 for off, whatever MACs were passed.
        ApiResult result = ApiClient.setLedStates(this, macs, newLedState, context);
        if (result.isSuccess()) {
            List<PlcDevice> plcDevices = HyFiNetwork.getInstance().getPlcDevices();
            if (plcDevices != null) {
                for (PlcDevice plcDevice : plcDevices) {
                    plcDevice.setLedState(newLedState ? 1 : 0);
                }
            }
        }
        return result;
    }

    @Override
    public void setLedState(int ledState) {
        super.setLedState(ledState);
        // The child may still be null, as it is while fromJson fills fields before creating it.
        if (plcDevice != null) {
            plcDevice.setLedState(ledState);
        }
    }

    @Override
    public void updateFrom(Device srcDevice) {
        super.updateFrom(srcDevice);
        if (srcDevice instanceof HyFiDevice) {
            HyFiDevice hyFiDevice = (HyFiDevice) srcDevice;
            setSelected(hyFiDevice.isSelected());
            // Routing the source IP through setIp also gives the child PLC device that IP.
            setIp(hyFiDevice.getIp());
            setModel(hyFiDevice.getModel());
            setName(hyFiDevice.getName());
            setMac(hyFiDevice.getMac());
            setPlcMac(hyFiDevice.getPlcMac());
            // Assumes this device already has a child PLC device; that child merges from the
            // source's child.
            plcDevice.updateFrom(hyFiDevice.getPlcDevice());

            // Copies through getNmk, so a null source key becomes an empty string here.
            setNmk(hyFiDevice.getNmk());
        } else if (srcDevice instanceof PlcDevice) {
            // A bare PLC source updates only the child; filterDevices uses this path to merge a
            // matching PAP entry.
            plcDevice.updateFrom(srcDevice);
        }
    }

    /**
     * @param upgradeStatus the upgradeStatus to set
     */
    public void setUpgradeStatus(IndexHolder upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    /**
     * @param serverFirmware the serverFirmware to set
     */
    public void setServerFirmware(FirmwareInfo serverFirmware) {
        this.serverFirmware = serverFirmware;
    }

    public void setPlcDevice(PlcDevice plugDevice) {
        this.plcDevice = plugDevice;
    }

    @Override
    public void setIp(String macSuffix) {
        super.setIp(macSuffix);
        if (this.plcDevice != null) {
            this.plcDevice.setIp(macSuffix);
        }
    }

    @Override
    public ApiResult login(String token, Context context) {
        // Adds nothing to the inherited login; the override only passes the call through.
        return super.login(token, context);
    }

    public ApiResult addDevice(String devicePassword, Context context) {
        return ApiClient.addDevice(this, devicePassword, context);
    }

    public ApiResult setNetworkName(String name, Context context) {
        return ApiClient.setNetworkName(this, name, context);
    }

    /**
     * Asks the device for its own firmware information; a device that does not report it keeps
     * none, and the firmware server's list is used instead.
     */
    public ApiResult fetchFirmwareInfo(Context context) {
        ApiResult result = ApiClient.getFirmwareInfo(this, getToken(), context);
        if (result.isSuccess()) {
            // The cast relies on ApiClient putting a FirmwareVersion in the data of a successful
            // reply.
            setDeviceFirmware((FirmwareVersion) result.getData());
        }
        return result;
    }

    public void setDeviceFirmware(FirmwareVersion deviceFirmware) {
        this.deviceFirmware = deviceFirmware;
    }

    public ApiResult fetchUpgradeStatus(Context context) {
        // The upgrade status comes from the function list request and is stored only on success; a
        // failure keeps the previous value.
        ApiResult result = ApiClient.getFunctionList(this, getToken(), context);
        if (result.isSuccess()) {
            setUpgradeStatus((IndexHolder) result.getData());
        }
        return result;
    }

    public ApiResult fetchUpgradeProgress(Context context) {
        // The progress reply is returned as is and not stored on the device.
        return ApiClient.getFirmwareUpgradeStatus(this, getToken(), context);
    }

    public void setFunctionListSupported(boolean functionListSupported) {
        this.functionListSupported = functionListSupported;
    }

    public ApiResult requestUpgrade(Context context) {
        return ApiClient.requestFirmwareUpgrade(this, getToken(), context);
    }

    public void setFirmwareVer(String firmwareVer) {
        // Trims surrounding spaces, so " 1.0.2 " is kept as "1.0.2"; a null argument throws.
        this.firmwareVer = firmwareVer.trim();
    }

    public void setHardwareVer(String hardwareVer) {
        this.hardwareVer = hardwareVer.trim();
    }

    public void setProductSpec(String productSpec) {
        this.productSpec = productSpec;
    }

    /**
     * Compares with the child PLC device's MAC, not the plcMac field, ignoring case, so "AA:BB"
     * matches "aa:bb". Either side being null gives false.
     */
    public boolean hasPlc(String plcMac) {

        boolean isMatch = false;

        if (plcDevice != null && plcMac != null) {
            Logger.verbose(TAG, "hasPLC srcMac: " + this.plcDevice.getMac() + ", plcMac: " + plcMac);
            String currMac = this.plcDevice.getMac();
            if (currMac != null && currMac.equalsIgnoreCase(plcMac)) {
                isMatch = true;
            }
            Logger.verbose(TAG, "hasPLC ret: " + isMatch);
        }
        return isMatch;
    }

    /**
     * @param plcMac the mac to set
     */
    public void setPlcMac(String plcMac) {
        this.plcMac = plcMac;
    }

    /**
     * @param nmk the nmk to set
     */
    public void setNmk(String nmk) {
        this.nmk = nmk;
    }

    @Override
    public String toString() {
        // Reads the child PLC device's MAC and IP, so it needs a child to be attached.
        StringBuffer b = new StringBuffer("name: ");
        b.append(this.getName());
        b.append(";  ip: ");
        b.append(this.getIp());
        b.append(";  apmac: ");
        b.append(this.getMac());
        b.append(";  model: ");
        b.append(this.getModel());
        b.append(";  ledState: ");
        b.append(this.getLedState());
        b.append(";  plcmac: ");
        b.append(this.getPlcDevice().getMac());
        b.append(";  plcip: ");
        b.append(this.getPlcDevice().getIp());
        return b.toString();
    }
}
