/*
 * Extends Device with a router's login token, cached Wi-Fi settings, schedule, mesh state and LED
 * state. Each fetch or apply method sends one ApiClient request and changes the cached copy only
 * when the result succeeds; the ApiResult always goes back to the caller. Most requests carry the
 * token, which only login or setAdminPassword sets, so one of those has to succeed first. The mesh
 * and LED calls pass only the device.
 */
package com.jaltatia.tpplc.core2;

import android.content.Context;

import com.jaltatia.tpplc.net.ApiClient;
import com.jaltatia.tpplc.net.ApiResult;

import java.util.List;

public class NetworkDevice extends Device {

    /**
     * Mesh state last read by fetchMeshInfo; null until then.
     */
    private DeviceState meshInfo;
    private String rsaModulus;
    private String rsaExponent;
    /**
     * Cached Wi-Fi configuration from fetchConfig. The band apply methods patch one part of it in
     * place after a success.
     */
    private WifiConfig settings;
    private WifiSchedule schedule;
    private int ledState;
    private boolean factoryDefault;
    /**
     * Session token sent with most requests.
     */
    private String token;
    /**
     * BSSIDs of the 2.4 GHz and 5 GHz radios; they change only through their setters, never from a
     * request made here.
     */
    private String bssid24g;

    private String bssid5g;
    private String ip;
    /**
     * Both flags start false and change only through their setters.
     */
    private boolean gdprSupported = false;
    private boolean passwordOnlyLogin = false;

    public ApiResult fetchConfig(Context context) {
        ApiResult result = ApiClient.getWlanSettings(this.token, this, context);
        if (result.isSuccess()) {
            // A successful result carries a WifiConfig that replaces the whole cache.
            this.setSettings((WifiConfig) result.getData());
        }
        return result;
    }
    
    /**
     * Sends the mesh switch without the token and leaves meshInfo alone; call fetchMeshInfo to see
     * the new state.
     */
    public ApiResult applyMeshState(Context context, boolean enable) {
        return ApiClient.setOneMeshEnabled(this, context, enable);
    }

    public ApiResult applyMain24g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setMain24g(this.token, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            // Without a prior fetchConfig there is no cache to patch, so the request still goes
            // out but nothing is stored.
            if(wifiConfig != null){
                wifiConfig.setBand24g(wifiSettings);
            }
        }
        return result;
    }
    
    public ApiResult applyBandConfig(WifiSettings wifiSettings, String band, String network, Context context){
        // Any network other than "main" is treated as guest, and any band other than "2.4g" as 5
        // GHz. For example, band "5g" with network "guest" runs applyGuest5g.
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

    public ApiResult addScheduleEntry(ScheduleEntry scheduleEntry, Context context) {
        ApiResult result = ApiClient.addWlanTimeEntry(this.getToken(), this, scheduleEntry, context);
        if (result.isSuccess()) {
            // The device answers with the full schedule, which replaces the cache rather than
            // having the entry appended to it.
            this.setSchedule((WifiSchedule) result.getData());
        }
        return result;
    }

    /**
     * token is replaced only after the call succeeds. It differs from login only in
     * passing true instead of false.
     */
    public ApiResult setAdminPassword(String token, Context context){
        ApiResult result = ApiClient.login(this, token, context, true);
        if(result.isSuccess()){
            this.token = token;
        }
        return result;
    }
    
    /**
     * Deletes the listed entries. The whole cached schedule is replaced by the one returned.
     */
    public ApiResult deleteScheduleEntries(List<ScheduleEntry> entryList, Context context) {
        ApiResult result = ApiClient.deleteWlanTimeEntries(this.getToken(),this, entryList, context);
        if (result.isSuccess()) {
            this.setSchedule((WifiSchedule) result.getData());
        }
        return result;
    }

    public ApiResult applyGuestAutoShutoff(boolean enable, int delay, Context context){
        ApiResult result = ApiClient.setGuestAutoShutoff(token, this, enable, delay, context);
        if(result.isSuccess()){
            // settings is written without a null check, so fetchConfig must have filled it before
            // this call.
            this.settings.setAutoShutoffEnabled(enable);
            this.settings.setAutoShutoffDelay(delay);
        }
        return result;
    }

    public ApiResult applyLedState(boolean ledOn, Context context){
        // The LED goes over the wire as 1 for on and 0 for off, the same values cached by
        // setLedState and read by isLedOn.
        ApiResult result = ApiClient.setLedState(this, (ledOn ? 1 : 0), context);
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

    public void setMeshInfo(DeviceState meshInfo) {
        this.meshInfo = meshInfo;
    }

    public void setSettings(WifiConfig settings) {
        this.settings = settings;
    }

    public void setSchedule(WifiSchedule schedule) {
        this.schedule = schedule;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setFactoryDefault(boolean factoryDefault) {
        this.factoryDefault = factoryDefault;
    }

    public ApiResult fetchSchedule(Context context) {
        // Before any successful fetch, getSchedule returns null, and applyScheduleEnabled then has
        // nothing to update.
        ApiResult result = ApiClient.getWlanSchedule(this.getToken(),this, context);
        if (result.isSuccess()) {
            this.setSchedule((WifiSchedule) result.getData());
        }
        return result;
    }

    public ApiResult applyMain5g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setMain5g(this.token, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setBand5g(wifiSettings);
            }
        }
        return result;
    }

    public ApiResult applyScheduleEntry(ScheduleEntry scheduleEntry, Context context){
        // As with addScheduleEntry, the returned schedule replaces the cache.
        ApiResult result = ApiClient.setWlanTimeEntry(this.getToken(), this, scheduleEntry, context);
        if(result.isSuccess()){
            this.setSchedule((WifiSchedule)result.getData());
        }
        return result;
    }

    /**
     * token is replaced only after the call succeeds.
     */
    public ApiResult login(String token, Context context){
        ApiResult ret = ApiClient.login(this, token, context, false);
        if(ret.isSuccess()){
            this.token = token;
        }
        return ret;
    }

    public String getBssid24g() {
        return bssid24g;
    }

    public void setBssid24g(String bssid24g) {
        this.bssid24g = bssid24g;
    }

    public void setGdprSupported(boolean gdprSupported) {
        this.gdprSupported = gdprSupported;
    }

    public ApiResult applyScheduleEnabled(boolean enable, Context context){
        ApiResult result = ApiClient.setWlanTimeEnabled(this.getToken(), this, enable, context);
        if(result.isSuccess()){
            WifiSchedule wifiSchedule = this.getSchedule();
            if(wifiSchedule != null){
                // Only the enabled flag of the cached schedule changes; its entries stay as
                // cached.
                wifiSchedule.setEnabled(enable);
            }
        }
        return result;
    }

    public ApiResult fetchMeshInfo(Context context) {
        // Sent without the token; on success the returned DeviceState replaces meshInfo.
        ApiResult result = ApiClient.getOneMeshInfo(this, context);
        if (result.isSuccess()) {
            this.setMeshInfo((DeviceState) result.getData());
        }
        return result;
    }

    public ApiResult applyGuest24g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setGuest24g(this.token, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setGuest24g(wifiSettings);
            }
        }
        return result;
    }

    public String getBssid5g() {
        return bssid5g;
    }

    public void setBssid5g(String bssid5g) {
        this.bssid5g = bssid5g;
    }

    public void setPasswordOnlyLogin(boolean passwordOnlyLogin) {
        this.passwordOnlyLogin = passwordOnlyLogin;
    }

    public int getLedState() {
        return this.ledState;
    }

    @Override
    public ApiResult reset(Context context){
        // Unlike the base Device.reset, this sends a request carrying the token.
        return ApiClient.resetWlan(this.token, this, context);
    }

    public ApiResult applyGuest5g(WifiSettings wifiSettings, Context context){
        ApiResult result = ApiClient.setGuest5g(this.token, this, wifiSettings, context);
        if(result.isSuccess()){
            WifiConfig wifiConfig = this.getSettings();
            if(wifiConfig != null){
                wifiConfig.setGuest5g(wifiSettings) ;
            }
        }
        return result;
    }

    public void setRsaModulus(String rsaModulus) {
        this.rsaModulus = rsaModulus;
    }

    public boolean isLedOn() {
        // Any positive ledState counts as on.
        return this.ledState > 0;
    }

    public void setRsaExponent(String rsaExponent) {
        this.rsaExponent = rsaExponent;
    }

    public WifiConfig getSettings() {
        return settings;
    }

    public WifiSettings getPrimaryConfig(){
        // The 2.4 GHz band settings, or null while no configuration is cached; getSecondaryConfig
        // does the same for 5 GHz.
        return settings != null ? settings.getBand24g() : null;
    }

    public WifiSettings getSecondaryConfig(){
        return settings != null ? settings.getBand5g() : null;
    }

    public WifiSchedule getSchedule() {
        return schedule;
    }

    public boolean isFactoryDefault() {
        return factoryDefault;
    }

    public DeviceState getMeshInfo() {
        return meshInfo;
    }

    public String getToken() {
        return token;
    }

    public boolean isGdprSupported() {
        return gdprSupported;
    }

    public String getRsaModulus() {
        return rsaModulus;
    }

    public String getRsaExponent() {
        return rsaExponent;
    }

    public boolean isPasswordOnlyLogin() {
        return passwordOnlyLogin;
    }

    /**
     * SSID and rsaExponent are left out of this text.
     */
    @Override
    public String toString(){
        // Builds a single log line of name, mac, model, ledState and ip.
        return new StringBuffer()
                .append("name :").append(this.getName()).append(";  mac :")
                .append(this.getMac()).append(";  model:")
                .append(this.getModel()).append(";  ledState")
                .append(ledState).append("; ip").append(ip).toString();
    }
}
