/*
 * Models one wireless network: switch state, SSID, password, security type code and hidden flag.
 * fromJson maps the device's JSON keys onto these fields, turning the security string into a code
 * and choosing the password source by that code. copy and clone make field-for-field copies, and
 * equals and hashCode use all five fields.
 */
package com.jaltatia.tpplc.core2;

import android.text.TextUtils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 单个无线网络的详细信息.
 */
public class WifiSettings implements Serializable, Cloneable {
    private boolean enabled;
    private String ssid = "";
    private String password = "";
    // 0-none, 1-wep, 2-psk, 3-wpa, -1-未知
    private int securityType;
    private boolean hidden;

    /**
     * 从json中解析
     * @param json json数据
     * @return 详细数据
     * @throws JSONException 解析失败
     */
    public static WifiSettings fromJson(String json) throws JSONException {
        JSONObject jsonObject = new JSONObject(json);
        WifiSettings settings = new WifiSettings();
        settings.setSsid(jsonObject.getString("ssid"));
        // The security code has to be set before the password lookup below, because the "pwdDict"
        // branch chooses its key from getSecurityType().
        settings.setSecurityType(parseSecurityType(jsonObject.getString("sectype")));   //顺序很重要
        String pwd;
        // A plain "pwd" key wins over "pwdDict"; with neither present the password is empty.
        if (jsonObject.has("pwd"))
            pwd = jsonObject.getString("pwd");
        else if (jsonObject.has("pwdDict")) {
            JSONObject jsonPwdMaps = jsonObject.getJSONObject("pwdDict");
            switch (settings.getSecurityType()) {
                case 1:
                    pwd = jsonPwdMaps.getString("wep");
                    break;
                case 2:
                    pwd = jsonPwdMaps.getString("psk");
                    break;
                case 3:
                    pwd = jsonPwdMaps.getString("wpa");
                    break;
                // Codes 0 and -1 read the psk entry and fall back to a fixed default when it is
                // empty.
                default:
                    pwd = jsonPwdMaps.getString("psk");
                    if (TextUtils.isEmpty(pwd))
                        pwd = "12345670";
                    break;
            }
        } else
            pwd = "";

        settings.setPassword(pwd);
        // "hidessid" and "switch" are required; only the value 1 sets each flag.
        settings.setHidden(1 == jsonObject.getInt("hidessid"));
        settings.setEnabled(1 == jsonObject.getInt("switch"));
        return settings;
    }

    public void setSecurityType(int securityType) {
        this.securityType = securityType;
    }

    /**
     * Matching is exact and case-sensitive, so "PSK" gives -1.
     */
    private static int parseSecurityType(String value) {
        if (value.equals("none"))
            return 0;
        else if (value.equals("wep"))
            return 1;
        else if (value.equals("psk"))
            return 2;
        else if (value.equals("wpa"))
            return 3;
        else
            return -1;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSecured() {
        // Any code other than 0 and -1 counts as secured, including codes outside 1 to 3 set
        // through setSecurityType.
        return securityType != 0 && securityType != -1;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPskEnabled(boolean pskEnabled) {
        // Turning this off sets the open code 0. Turning it on sets psk even if the network used
        // wep or wpa before.
        this.securityType = pskEnabled ? 2 : 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getSsid() {
        return ssid;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getPassword() {
        return password;
    }

    public int getSecurityType() {
        return securityType;
    }

    @Override
    public Object clone() {
        return copy();
    }

    public String getSecurityName() {
        // Codes 0 and -1 and any unmapped code all give "none", so -1 comes back as 0 if the name
        // is parsed again.
        String securityName = "none";
        switch (securityType) {
            case 1:
                securityName = "wep";
                break;
            case 2:
                securityName = "psk";
                break;
            case 3:
                securityName = "wpa";
                break;
        }
        return securityName;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * 复制当前对象
     * @return 复制后的新对象, 复制失败时为null
     */
    public WifiSettings copy() {
        try {
            // Object.clone copies each field, and all fields are primitives or immutable Strings,
            // so the copy shares no mutable state with the original.
            return (WifiSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof WifiSettings) {
            WifiSettings o2 = (WifiSettings) o;
            return enabled == o2.enabled
                    && hidden == o2.hidden
                    && securityType == o2.securityType
                    && ssid.equals(o2.ssid)
                    && password.equals(o2.password);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Built from the same fields equals compares, so equal objects hash alike.
        return securityType * 17 + (enabled ? 1 : 0) + (hidden ? 1 : 0) +
                ssid.hashCode() + password.hashCode();
    }
}
