/*
 * Holds the wireless configuration read from a device response: the main 2.4G and 5G networks, the
 * guest 2.4G and 5G networks, and a guest auto-shutoff setting. fromJson fills it from the
 * "mainap" and "guestap" objects and parses each band with WifiSettings.fromJson. Only the main
 * 2.4G block is required; every other part stays null or at its default when absent.
 */
package com.jaltatia.tpplc.core2;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class WifiConfig implements Serializable {
    private WifiSettings band24g;
    private WifiSettings band5g;
    private WifiSettings guest24g;
    private WifiSettings guest5g;
    private boolean autoShutoffEnabled;
    private int autoShutoffDelay;

    /**
     * 从json转换成配置对象.
     * @param json json字符串
     * @return 配置对象, 如果2.4G配置解析结果为null, 则返回null
     * @throws JSONException 转换失败
     */
    public static WifiConfig fromJson(String json) throws JSONException {
        JSONObject cfg = new JSONObject(json);
        // getJSONObject throws JSONException when "mainap" or its "2.4G" object is missing, so the
        // whole parse fails instead of returning a partial config.
        JSONObject mainap = cfg.getJSONObject("mainap");
        WifiSettings settings24g = WifiSettings.fromJson(mainap.getJSONObject("2.4G").toString());
        // A null main 2.4G result makes the whole parse return null.
        if (settings24g == null)
            return null;
        WifiConfig result = new WifiConfig();
        result.setBand24g(settings24g);
        //再设置5g设置
        JSONObject json5g = mainap.optJSONObject("5G");
        if (json5g != null) {
            WifiSettings settings5g = WifiSettings.fromJson(json5g.toString());
            if (settings5g != null)
                result.setBand5g(settings5g);
        }

        // Without "guestap", both guest bands stay null and auto-shutoff stays false with delay 0.
        JSONObject guestap = cfg.optJSONObject("guestap");
        if (guestap != null) {
            JSONObject json24g = guestap.optJSONObject("2.4G");
            if (json24g != null) {
                WifiSettings guestSettings = WifiSettings.fromJson(json24g.toString());
                if (guestSettings != null)
                    result.setGuest24g(guestSettings);
            }

            json5g = guestap.optJSONObject("5G");
            if (json5g != null) {
                WifiSettings guestSettings5G = WifiSettings.fromJson(json5g.toString());
                if (guestSettings5G != null)
                    result.setGuest5g(guestSettings5G);
            }

            JSONObject autoShutoff = guestap.optJSONObject("autoshutoff");
            if (autoShutoff != null) {
                // Any enabled value above zero turns auto-shutoff on. Once the "autoshutoff"
                // object is present, both of its keys must exist or getInt throws.
                result.setAutoShutoffEnabled(autoShutoff.getInt("enabled") > 0);
                result.setAutoShutoffDelay(autoShutoff.getInt("delaytime"));
            }
        }
        return result;
    }

    public WifiSettings getBand24g() {
        return band24g;
    }

    public void setAutoShutoffDelay(int autoShutoffDelay) {
        this.autoShutoffDelay = autoShutoffDelay;
    }

    public void setBand24g(WifiSettings band24g) {
        this.band24g = band24g;
    }

    public void setAutoShutoffEnabled(boolean autoShutoffEnabled) {
        this.autoShutoffEnabled = autoShutoffEnabled;
    }

    public WifiSettings getBand5g() {
        return band5g;
    }

    public void setBand5g(WifiSettings band5g) {
        this.band5g = band5g;
    }

    public WifiSettings getGuest24g() {
        return guest24g;
    }

    public void setGuest24g(WifiSettings guest24g) {
        this.guest24g = guest24g;
    }

    public WifiSettings getGuest5g() {
        return guest5g;
    }

    public void setGuest5g(WifiSettings guest5g) {
        this.guest5g = guest5g;
    }

    public boolean isAutoShutoffEnabled() {
        return autoShutoffEnabled;
    }

    public int getAutoShutoffDelay() {
        return autoShutoffDelay;
    }

    /**
     * True when either guest band was parsed.
     */
    public boolean hasGuestNetwork() {
        return guest24g != null || guest5g != null;
    }
}
