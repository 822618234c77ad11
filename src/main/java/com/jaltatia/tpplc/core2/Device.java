/*
 * Holds one device's identity and state, keyed by its MAC. equals and hashCode read only mac, so
 * mac has to be set before a device goes into a set or map. setModel sets the type from the model
 * string. resolveName falls back from the name field, to the name saved in SettingsStore under the
 * MAC, to a generated one. A retry counter starts at 2; callers count it down and resetRetry
 * restores it.
 */
package com.jaltatia.tpplc.core2;

import android.annotation.SuppressLint;
import android.content.Context;

import com.jaltatia.tpplc.db.SettingsStore;
import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;
import com.jaltatia.tpplc.util.StringUtils;

import java.io.Serializable;

@SuppressLint("DefaultLocale")
public class Device implements Serializable {

    public static enum DeviceType {
        PAP, PLC, OTHERS;
    }

    private String name;
    private String mac;
    private String model = "";
    private String serialNumber;
    private int retryCount = 2;
    private int channel = 0;

    private int bandwidth = 0;
    private boolean selected = false;

    private boolean visible = true;
    
    private DeviceType type = DeviceType.PLC;

    public Device() {
    }

    public Device(String name) {
        this.name = name;
    }
    
    // Last two octets of the MAC, used as a default name suffix
    private String extractMacSuffix(String mac){
        String suffix = "0000";
        if(StringUtils.isEmpty(mac)){
            return suffix;
        }
        // Either ':' or '-' may separate the octets. For "aa:bb:cc:dd:ee:ff" there are six parts
        // and the suffix is "EEFF"; any other part count keeps "0000".
        String[] macArgs = mac.replace(':', '-').toUpperCase().split("-");
        if (macArgs != null && macArgs.length == 6) {
            suffix = macArgs[4] + macArgs[5];
        }
        return suffix;
    }

    public boolean isVisible() {
        return visible;
    }
    
    /**
     * The name saved under the MAC is the one rename stores. The generated fallback is
     * getNamePrefix plus the MAC suffix, e.g. "Device_EEFF"; subclasses change the prefix by
     * overriding getNamePrefix.
     */
    public String resolveName(Context context, String macAddress){
        String deviceName = this.name;
        if(StringUtils.isEmpty(deviceName)){
            deviceName = SettingsStore.getInstance(context).getValueIgnoreCase(macAddress);
            if (StringUtils.isEmpty(deviceName)) {
                deviceName = this.getNamePrefix() + this.extractMacSuffix(macAddress);
            }
        }
        return deviceName;
    }

    public void setType(DeviceType type) {
        this.type = type;
    }

    public void updateFrom(Device src){
        
    }

    /**
     * When sendRequest is false, returns true without any request. On success, the name is saved
     * under the MAC, which is where resolveName reads it back.
     */
    public boolean rename(String mac, String newName, Context context, NetworkDevice host,  boolean sendRequest) {
		if(!sendRequest)
			return true;
		ApiResult ret = ApiClient.setDeviceName(context, host, mac ,newName);
		if(ret.isSuccess()){
			// A HyFi device that has a paired PLC device renames that one too, so both show the
			// same name.
			if (this instanceof HyFiDevice && ((HyFiDevice) this).getPlcDevice() != null){
				setName(newName);
				((HyFiDevice) this).getPlcDevice().setName(newName);
			}
			else{
				setName(newName);
			}
			
			SettingsStore.getInstance(context).putValue(mac, newName);
			
			return true;
		} else {
			return false;
		}
    }
    
    public void clearName(Context context, String mac){
        this.name = "";
    }

    /**
     * The base reset sends nothing and returns a fresh ApiResult; NetworkDevice overrides it with
     * a real request.
     */
    public ApiResult reset(Context context) {
        return new ApiResult();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Device) {
            Device rhs = (Device) o;
            // Two devices are equal only when their MAC strings match exactly, so "aa:bb" and
            // "AA-BB" count as different devices.
            return this.mac.equals(rhs.getMac());
        }
        return false;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public void setModel(String model) {
        String m = model.toUpperCase();
        // TL-W is tested first because those models also start with TL-. "TL-WPA8630" gives PAP,
        // "TL-PA4010" gives PLC, and anything else gives OTHERS.
        setType(m.startsWith("TL-W") ? DeviceType.PAP : (m.startsWith("TL-") ? DeviceType.PLC : DeviceType.OTHERS));
        this.model = model;
    }

    @Override
    public int hashCode() {
        // Sums each character times its position, so equal MACs hash equally. For "AB": 'A'*0 +
        // 'B'*1 = 66.
        char[] macChars = this.getMac().toCharArray();
        int sum = 0;
        for (int i = 0; i < macChars.length; i++) {
            sum += macChars[i] * i;
        }
        return sum;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public DeviceType getType() {
        return this.type;
    }

    public String getName() {
        return name;
    }
    
    protected String getNamePrefix(){
        return "Device_";
    }

    public String getMac() {
        return mac;
    }

    public String getModel() {
        return model;
    }

    public String getSerialNumber() {
        return serialNumber;
    }
    
    /**
     * No lower bound is kept, so repeated calls take the count below zero.
     */
    public void decrementRetry() {
        this.retryCount--;
    }
    
    public void resetRetry(){
        this.retryCount = 2;
    }
    
    public int getRetryCount(){
        return this.retryCount;
    }

    public boolean isSelected() {
        return selected;
    }

}
