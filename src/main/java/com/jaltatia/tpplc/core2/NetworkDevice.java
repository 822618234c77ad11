package com.jaltatia.tpplc.core2;

import android.content.Context;

import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;

import java.util.List;

/**
 * Device reached through ApiClient. Every fetch or apply call changes local state only when the
 * ApiResult reports success, so a failed call leaves cached values as they were.
 */
public class NetworkDevice extends Device {

    private DeviceState plcInfo;
    private String ssid;
    private String password;
    private WifiConfig settings;
    private WifiSchedule wirelessConfig;
    private int ledState;
    private boolean online;
    private String deviceId;
    private String version;

    private String hostname;
    private String ip;
    private boolean paired = false;
    private boolean wpsEnabled = false;

    /**
     * On success, the cached WifiConfig is replaced by the result data, which must be a WifiConfig
     * or the cast throws.
     */
    public ApiResult fetchConfig(Context context) {
        ApiResult result = ApiClient.getWlanSettings(this.deviceId, this, context);
        if (result.isSuccess()) {
            this.setSettings((WifiConfig) result.getData());
        }
        return result;
    }
    
    public ApiResult fetchInfo(Context context, boolean getResetState) {
        return ApiClient.setOneMeshInfo(this, context, getResetState);
    }

    /**
     * The cached 2.4g band is updated only if settings were fetched earlier. Otherwise the device
     * changes but no local copy is created.
     */
    public ApiResult applyMain24g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setWlanSettings(this.deviceId, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setBand24g(wifiSettings);
            }
        }
        return result;
    }
    
    /**
     * Only network "main" selects the main network, and any other value selects guest. Only band
     * "2.4g" selects 2.4g, and anything else is treated as 5g. A null network or band throws
     * NullPointerException.
     */
    public ApiResult applyBandConfig(WifiSettings wifiSettings, String band, String network, Context context){
        if(network.equals("main")){
            if(band.equals("2.4g")){
                return applyMain24g(wifiSettings, context);
            } else {
                return applyMain5g(wifiSettings, context);
            }
        } else {
            if(band.equals("2.4g")){
                return applyGuest24g(wifiSettings, context);
            } else {
                return applyGuest5g(wifiSettings, context);
            }
        }
    }

    /**
     * On success, the cached schedule is replaced by the returned WifiSchedule.
     */
    public ApiResult fetchWirelessConfig(ScheduleEntry scheduleEntry, Context context) {
        ApiResult result = ApiClient.getWlanTime(this.getDeviceId(), this, scheduleEntry, context);
        if (result.isSuccess()) {
            this.setWirelessConfig((WifiSchedule) result.getData());
        }
        return result;
    }

    /**
     * deviceId is replaced only after the call succeeds. It differs from renameDevice only in
     * passing true instead of false.
     */
    public ApiResult changeDeviceId(String deviceId, Context context){
        ApiResult result = ApiClient.getAdminInfo(this, deviceId, context, true);
        if(result.isSuccess()){
            this.deviceId = deviceId;
        }
        return result;
    }
    
    /**
     * Same as fetchWirelessConfig but for a list of entries. The whole cached schedule is
     * replaced.
     */
    public ApiResult fetchWirelessConfigs(List<ScheduleEntry> entryList, Context context) {
        ApiResult result = ApiClient.getWlanTimeList(this.getDeviceId(),this, entryList, context);
        if (result.isSuccess()) {
            this.setWirelessConfig((WifiSchedule) result.getData());
        }
        return result;
    }

    /**
     * Precondition: settings must already be loaded. Otherwise a successful call throws
     * NullPointerException here.
     */
    public ApiResult applyPowerSettings(boolean enable, int delay, Context context){
        ApiResult result = ApiClient.setWlanSchedule(deviceId, this, enable, delay, context);
        if(result.isSuccess()){
            this.settings.setAutoShutoffEnabled(enable);
            this.settings.setAutoShutoffDelay(delay);
        }
        return result;
    }

    /**
     * The LED state is sent and cached as 1 for on and 0 for off.
     */
    public ApiResult applyLedState(boolean ledOn, Context context){
        ApiResult result = ApiClient.setWlanPara(this, (ledOn ? 1 : 0), context);
        if(result.isSuccess()){
            this.setLedState(ledOn ? 1 : 0);
        }

        return result;
    }

    public String getIp() {
        return ip;
    }

    public void setLedState(int ledState) {
        this.ledState = ledState;
    }

    public void setPlcInfo(DeviceState plcInfo) {
        this.plcInfo = plcInfo;
    }

    public void setSettings(WifiConfig settings) {
        this.settings = settings;
    }

    public void setWirelessConfig(WifiSchedule wirelessConfig) {
        this.wirelessConfig = wirelessConfig;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setOnline(boolean online) {
        this.online = online;
    }

    /**
     * On success, the cached schedule is replaced by the returned WifiSchedule.
     */
    public ApiResult fetchWirelessStatus(Context context) {
        ApiResult result = ApiClient.getWlanSchedule(this.getDeviceId(),this, context);
        if (result.isSuccess()) {
            this.setWirelessConfig((WifiSchedule) result.getData());
        }
        return result;
    }

    /**
     * The cached 5g band is updated only if settings were fetched earlier.
     */
    public ApiResult applyMain5g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setWlanSettingsAlt(this.deviceId, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setBand5g(wifiSettings);
            }
        }
        return result;
    }

    /**
     * The cached schedule becomes the data the device returns, not the entry that was sent.
     */
    public ApiResult applyWirelessConfig(ScheduleEntry scheduleEntry, Context context){
        ApiResult result = ApiClient.setWlanTime(this.getDeviceId(), this, scheduleEntry, context);
        if(result.isSuccess()){
            this.setWirelessConfig((WifiSchedule)result.getData());
        }
        return result;
    }

    /**
     * deviceId is replaced only after the call succeeds.
     */
    public ApiResult renameDevice(String deviceId, Context context){
        ApiResult ret = ApiClient.getAdminInfo(this, deviceId, context, false);
        if(ret.isSuccess()){
            this.deviceId = deviceId;
        }
        return ret;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setPaired(boolean paired) {
        this.paired = paired;
    }

    /**
     * Only flips the enabled flag on a schedule already cached. If none is cached, only the device
     * changes.
     */
    public ApiResult applyWirelessFlag(boolean enable, Context context){
        ApiResult result = ApiClient.setWlanMode(this.getDeviceId(), this, enable, context);
        if(result.isSuccess()){
            WifiSchedule wifiSchedule = this.getWirelessConfig();
            if(wifiSchedule != null){
                wifiSchedule.setEnabled(enable);
            }
        }
        return result;
    }

    /**
     * On success, the cached DeviceState is replaced by the result data.
     */
    public ApiResult fetchPlcInfo(Context context) {
        ApiResult result = ApiClient.getOneMeshInfo(this, context);
        if (result.isSuccess()) {
            this.setPlcInfo((DeviceState) result.getData());
        }
        return result;
    }

    /**
     * The cached guest 2.4g band is updated only if settings were fetched earlier.
     */
    public ApiResult applyGuest24g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setWlanSettingsByMode(this.deviceId, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setGuest24g(wifiSettings);
            }
        }
        return result;
    }

    public String getHostname() {
        return hostname;
    }

    public void setHostname(String hostname) {
        this.hostname = hostname;
    }

    public void setWpsEnabled(boolean wpsEnabled) {
        this.wpsEnabled = wpsEnabled;
    }

    public int getLedState() {
        return this.ledState;
    }

    /**
     * Replaces the base implementation, which returns a fresh ApiResult without any request.
     */
    @Override
    public ApiResult checkStatus(Context context){
        return ApiClient.setWlanSettingsByName(this.deviceId, this, context);
    }

    /**
     * The cached guest 5g band is updated only if settings were fetched earlier.
     */
    public ApiResult applyGuest5g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setWlanSettingsExt(this.deviceId, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setGuest5g(wifiSettings) ;
            }
        }
        return result;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * Any positive ledState counts as on, not just 1.
     */
    public boolean isLedOn() {
        return this.ledState > 0;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public WifiConfig getSettings() {
        return settings;
    }

    /**
     * Null until settings have been loaded.
     */
    public WifiSettings getPrimaryConfig(){
        return settings != null ? settings.getBand24g() : null;
    }

    public WifiSettings getSecondaryConfig(){
        return settings != null ? settings.getBand5g() : null;
    }

    public WifiSchedule getWirelessConfig() {
        return wirelessConfig;
    }

    public boolean isOnline() {
        return online;
    }

    public DeviceState getPlcInfo() {
        return plcInfo;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public boolean isPaired() {
        return paired;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isWpsEnabled() {
        return wpsEnabled;
    }

    /**
     * SSID and password are left out of this text.
     */
    @Override
    public String toString(){
        return new StringBuffer()
                .append("name :").append(this.getName()).append(";  mac :")
                .append(this.getMac()).append(";  model:")
                .append(this.getModel()).append(";  ledState")
                .append(ledState).append("; ip").append(ip).toString();
    }
}
