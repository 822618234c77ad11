/*
 * Builds the JSON request bodies sent to the device and wraps or unwraps them with encryption.
 * Each public builder returns one JSON string whose top level holds a "method" ("get", "set",
 * "add", "del" or "do") and one module object ("wlan", "powerline" or "systool"), and some of them
 * also hold a "cookie". If building fails with a JSONException, the builder returns an empty
 * string. Several builders hand an integer op code (256, 257, 258, 259 or 260) to a private
 * helper, which uses it to pick the method name and the payload keys. encryptRequest and
 * decryptResponse both use the one AesCipher held by AppConfigManager, so a body encrypted by one
 * can only be read back with that same cipher state.
 */
package com.jaltatia.tpplc.net;

import android.content.Context;
import android.util.Base64;

import com.jaltatia.tddp.AesCipher;
import com.jaltatia.tddp.RsaEncryptor;
import com.jaltatia.tpplc.core.AppConfigManager;
import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.core2.WifiSettings;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

/**
 * Holds only static helpers and no state apart from TAG, which is used only as the Logger tag.
 */
public class ApiRequests {

    private static final String TAG = "ApiRequests";

    /**
     * Produces {"method":"set","wlan":{"wlanpara":{"ledstate":state}}} with no cookie, and passes
     * state through without checking it. The catch below is empty, so a JSONException returns ""
     * and nothing is printed.
     */
    public static String buildSetLedState(int state) {
        String result = "";
        // JSONStringer requires every object() to be closed by a matching endObject() in nesting
        // order; the extra braces below only mirror that nesting and do nothing at runtime.
        JSONStringer json = new JSONStringer();
        try {
            json.object();

            json.key("method");
            json.value("set");

            json.key("wlan");
            json.object();
            {
                json.key("wlanpara");
                json.object();
                {
                    json.key("ledstate");
                    json.value(state);
                }
                json.endObject();
            }
            json.endObject();

            json.endObject();

            result = json.toString();
        }
        catch (JSONException e) {
        }

        return result;
    }

    /**
     * Type 258 makes the helper send "get" with an empty ntwname and no lora field.
     */
    public static String buildGetNetworkName() {
        return buildPlcNtwNameRequest(258, null);
    }

    /**
     * Type 259 makes the helper send "set" with the given name and adds "lora":1.
     */
    public static String buildSetNetworkName(String name) {
        return buildPlcNtwNameRequest(259, name);
    }

    /**
     * The method is "get" only for type 258; any other type gives "set". For example, type 259
     * with name "home" yields
     * {"method":"set","powerline":{"plcntwpara":{"ntwname":"home","lora":1}}}. A type other than
     * 258 or 259 still gives "set" with the name, but without lora.
     */
    private static String buildPlcNtwNameRequest(int type, String name) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();

            json.key("method");
            String method = "get";
            if (258 != type) {
                method = "set";
            }
            json.value(method);

            json.key("powerline");
            json.object();
            {
                json.key("plcntwpara");
                json.object();
                {
                    json.key("ntwname");
                    // For a get, ntwname is written as an empty string instead of being left out,
                    // so the key is always present.
                    json.value(258 == type ? "" : name);

                    if (259 == type) {
                        json.key("lora");
                        json.value(1);
                    }
                }
                json.endObject();
            }
            json.endObject();

            json.endObject();
            result = json.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sends the cookie with a "do" on systool.admin, and turns isSet into 1 or 0 for issetpwd.
     */
    public static String buildSetAdminPwdFlag(String cookie, boolean isSet) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            json.key("method");
            json.value("do");

            json.key("systool");
            json.object();
            {
                json.key("admin");
                json.object();
                {
                    json.key("cookie");
                    json.value(cookie);
                    json.key("issetpwd");
                    json.value(isSet ? 1 : 0);
                }
                json.endObject();
            }
            json.endObject();

            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Expects a JSON object with a Base64 "data" string. It decodes that string with NO_WRAP,
     * decrypts it with the shared cipher into a buffer sized by the decryptor's getOutputSize, and
     * turns the bytes into a String using the platform default charset. Any exception, such as a
     * missing key, bad Base64 or a cipher failure, is caught, and the method then returns "".
     */
    public static String decryptResponse(Context ctx, String encJson) {
        String result = "";
        try {
            JSONObject jsonObject = new JSONObject(encJson);
            byte[] content = Base64.decode(jsonObject.getString("data"), Base64.NO_WRAP);
            Logger.verbose(TAG, "JSon data is: " + jsonObject.getString("data"));
            Logger.verbose(TAG, "Base64 decode data is: " + new String(content));
            // This must be the same AesCipher instance that encryptRequest uses, because
            // AppConfigManager supplies both.
            AesCipher cipher = AppConfigManager.getInstance(ctx).getTddpClient();
            byte[] outData = new byte[cipher.getDecryptor().getOutputSize(content.length)];
            cipher.decrypt(content, outData, content.length);
            Logger.verbose(TAG, "data is: " + new String(outData));
            result = new String(outData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Sets up the encrypted request envelope. It RSA-encrypts a string naming the AES key and IV,
     * using rsaE and rsaN exactly as given, and puts the result in "sign". It then AES-encrypts
     * the content bytes (default charset) with the shared cipher and Base64-encodes them with
     * NO_WRAP into "data". The return value is {"sign":...,"data":...}.
     */
    public static String encryptRequest(Context ctx, String content, String rsaE, String rsaN) {
        AesCipher cipher = AppConfigManager.getInstance(ctx).getTddpClient();
        // The key and IV of the same cipher that encrypts the content below are placed into this
        // string, which is the only part that gets RSA-encrypted.
        String raw_aes = "k=" + cipher.getKeyBytes() + "&i=" + cipher.getIv();
        String sign = "";
        JSONStringer json = new JSONStringer();
        try {
            sign = RsaEncryptor.encrypt(raw_aes, rsaE, rsaN);
            Logger.verbose(TAG, "sign is: " + sign);
            byte[] contentBytes = content.getBytes();
            // The output buffer is sized by the encryptor's getOutputSize, so it has room for the
            // cipher's padding beyond the raw content length.
            byte[] finalArray = new byte[cipher.getEncryptor().getOutputSize(contentBytes.length)];
            cipher.encrypt(contentBytes, finalArray, contentBytes.length);
            String crypt_data = Base64.encodeToString(finalArray, Base64.NO_WRAP);
            Logger.verbose(TAG, "Content is: " + content);
            Logger.verbose(TAG, "Encode Content is: " + Arrays.toString(finalArray));
            Logger.verbose(TAG, "Base64 encode content is:" + crypt_data);
            json.object();
            json.key("sign");
            json.value(sign);
            json.key("data");
            json.value(crypt_data);
            json.endObject();
            
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.verbose(TAG, "content json is:" + json.toString());
        return json.toString();
    }

    /**
     * Returns "" without building anything when entries is null or empty. The op code pairs a
     * per-entry serializer with a method name: 256 uses toSettingsJson with "add", 257 uses
     * toKeyJson with "del", and 259 uses toFullJson with "set". The result has the shape
     * {"method":...,"cookie":...,"wlan":{"wlantime":{"entries":[...]}}}.
     */
    private static String buildWlanTimeEntriesRequest(String cookie, List<ScheduleEntry> entries,
            int op) {
        String result = "";
        if (entries != null && entries.size() > 0) {
            JSONObject json = new JSONObject();
            JSONObject wlan = new JSONObject();
            try {
                JSONArray jsonArray = new JSONArray();
                for (int i = 0; i < entries.size(); i++) {
                    JSONObject jsonObject = null;

                    if (256 == op) {
                        jsonObject = entries.get(i).toSettingsJson();

                    } else if (257 == op) {
                        jsonObject = entries.get(i).toKeyJson();

                    } else if (259 == op) {
                        jsonObject = entries.get(i).toFullJson();
                    }

                    // The index written always equals the loop index, so the array keeps the order
                    // of the input list.
                    jsonArray.put(i, jsonObject);
                }
                JSONObject entry = new JSONObject();
                entry.put("entries", jsonArray);
                wlan.put("wlantime", entry);

                // The method is chosen by the same op tests as the serializer in the loop above,
                // so these two branch chains must be changed together to stay paired.
                String method = null;
                if (256 == op) {
                    method = "add";
                    json.put("method", method);

                } else if (257 == op) {
                    method = "del";
                    json.put("method", method);

                } else if (259 == op) {
                    method = "set";
                    json.put("method", method);
                }
                json.put("cookie", cookie);
                json.put("wlan", wlan);

                result = json.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Asks for the whole wlantime section. JSONObject.NULL is used because Android's
     * JSONObject.put with a plain null removes the key, so the key would vanish instead of being
     * written as null.
     */
    public static String buildGetWlanTime(String cookie) {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            JSONObject wlan = new JSONObject();
            wlan.put("wlantime", JSONObject.NULL);

            json.put("cookie", cookie);
            json.put("method", "get");
            json.put("wlan", wlan);

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Wraps the single entry in a one-element list and uses op 256, which gives "add" and
     * serializes the entry with toSettingsJson.
     */
    public static String buildAddWlanTimeEntry(String cookie, ScheduleEntry entry) {
        List<ScheduleEntry> entries = new ArrayList<>();
        entries.add(entry);

        return buildWlanTimeEntriesRequest(cookie, entries, 256);
    }

    /**
     * Uses op 257, which gives "del" and serializes each entry with toKeyJson. A null or empty
     * list returns "".
     */
    public static String buildDelWlanTimeEntries(String cookie, List<ScheduleEntry> entries) {
        return buildWlanTimeEntriesRequest(cookie, entries, 257);
    }

    /**
     * Requests systool.functionList with the method "get" and the cookie; the value is an empty
     * string, not null.
     */
    public static String buildGetFunctionList(String cookie) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("get");

                json.key("cookie");
                json.value(cookie);

                json.key("systool");
                json.object();
                {
                    json.key("functionList");
                    json.value("");
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Builds a powerline devicelist "get" with no cookie. A mac that StringUtils.isEmpty rejects
     * gives "devicelist":null. Otherwise the request is narrowed to {"mac":mac}.
     */
    public static String buildGetDevice(String mac) {
        String result = "";
        JSONObject parent = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            Object obj = null;
            if (StringUtils.isEmpty(mac)) {
                obj = JSONObject.NULL;

            } else {
                JSONObject child = new JSONObject();
                child.put("mac", mac);

                obj = child;
            }

            parent.put("devicelist", obj);
            jsonObject.put("method", "get");
            jsonObject.put("powerline", parent);
            result = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Same shape as buildGetFirmwareUpgrade except that the method is "do" instead of "get".
     */
    public static String buildDoFirmwareUpgrade(String cookie) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("do");

                json.key("cookie");
                json.value(cookie);

                json.key("systool");
                json.object();
                {
                    json.key("firmwareUpgrade");
                    json.value("");
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The device's own firmware information: systool.firmwareInfo get.
     */
    public static String buildGetFirmwareInfo(String cookie) {
        // Builds the firmwareUpgrade "get" body and swaps the key text, giving
        // {"method":"get","cookie":...,"systool":{"firmwareInfo":""}}. Renaming the key in
        // buildGetFirmwareUpgrade would therefore change this request too.
        return buildGetFirmwareUpgrade(cookie).replace("firmwareUpgrade", "firmwareInfo");
    }

    /**
     * Produces {"method":"get","cookie":cookie,"systool":{"firmwareUpgrade":""}};
     * buildGetFirmwareInfo relies on this exact key text.
     */
    public static String buildGetFirmwareUpgrade(String cookie) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("get");

                json.key("cookie");
                json.value(cookie);

                json.key("systool");
                json.object();
                {
                    json.key("firmwareUpgrade");
                    json.value("");
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Requests systool.onemesh with no cookie, unlike the other systool requests.
     */
    public static String buildGetMeshStatus() {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("get");

                json.key("systool");
                json.object();
                {
                    json.key("onemesh");
                    json.value("");
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When showLedInfo is true, it asks for wlanpara with a single "ledstate":"" member. When it
     * is false, it sends "wlanpara":null; the only caller shown passes false.
     */
    private static String buildGetWlanPara(String cookie, boolean showLedInfo) {
        String result = "";
        try {
            JSONObject json = new JSONObject();
            JSONObject wlan = new JSONObject();
            if (showLedInfo) {
                JSONObject wlanpara = new JSONObject();
                wlanpara.put("ledstate", "");

                wlan.put("wlanpara", wlanpara);
            } else {
                wlan.put("wlanpara", JSONObject.NULL);
            }

            json.put("method", "get");
            json.put("wlan", wlan);
            json.put("cookie", cookie);

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String buildGetWlanBasic(String cookie) {
        return buildGetWlanPara(cookie, false);
    }

    /**
     * Sends no cookie, and turns isEnable into mesh_enable 1 or 0 nested under systool.onemesh.
     */
    public static String buildSetMeshEnable(boolean isEnable) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("set");

                json.key("systool");
                json.object();
                {
                    json.key("onemesh");
                    json.object();
                    {
                        json.key("mesh_enable");
                        json.value(isEnable ? 1 : 0);
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Uses op 259, which gives "set" and serializes the entry with toFullJson.
     */
    public static String buildSetWlanTimeEntry(String cookie, ScheduleEntry entry) {
        List<ScheduleEntry> entries = new ArrayList<>();
        entries.add(entry);

        return buildWlanTimeEntriesRequest(cookie, entries, 259);
    }

    /**
     * Here "enabled" is written as a JSON boolean true or false, while the other flags in this
     * class are sent as 1 or 0.
     */
    public static String buildSetWlanTimeEnabled(String cookie, boolean isEnable){
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("cookie");
                json.value(cookie);

                json.key("method");
                json.value("set");

                json.key("wlan");
                json.object();
                {
                    json.key("wlantime");
                    json.object();
                    {
                        json.key("enabled");
                        json.value(isEnable);
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Looks up a device in the powerline devicelist by "rmac" instead of "mac", and sends no
     * cookie.
     */
    public static String buildGetDeviceByRmac(String rmac) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("get");

                json.key("powerline");
                json.object();
                {
                    json.key("devicelist");
                    json.object();
                    {
                        json.key("rmac");
                        json.value(rmac);
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Op 256 gives method "add" and puts the value under "devpwd"; op 257 gives "del" and puts it
     * under "mac". For example, buildAddDevice("abc") yields
     * {"method":"add","powerline":{"devicelist":{"devpwd":"abc"}}}.
     */
    private static String buildDeviceOp(String value, int op) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            json.key("method");
            String method = null;
            if (256 == op) {
                method = "add";
                json.value(method);

            } else if (257 == op) {
                method = "del";
                json.value(method);
            }

            json.key("powerline");
            json.object();
            {
                json.key("devicelist");
                json.object();
                {
                    if (256 == op) {
                        json.key("devpwd");

                    } else if (257 == op) {
                        json.key("mac");
                    }

                    json.value(value);

                }
                json.endObject();
            }

            // These two endObject calls close the "powerline" object opened at 556 and then the
            // root object opened at 543.
            json.endObject();
            json.endObject();
            result = json.toString();
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the name of one powerline device, identified by plcmac, with no cookie.
     */
    public static String buildGetPlcDevName(String plcMac) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("get");

                json.key("powerline");
                json.object();
                {
                    json.key("plcdevname");
                    json.object();
                    {
                        json.key("plcmac");
                        json.value(plcMac);
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * When macs is null, plclist is left out entirely. An empty list gives "plclist":[]. Every mac
     * becomes its own {"mac":...} element, and one ledstate (1 or 0) applies to all of them. For
     * example, ["A","B"] with on=true yields
     * "devicelist":{"plclist":[{"mac":"A"},{"mac":"B"}],"ledstate":1}.
     */
    public static String buildSetLedStates(List<String> macs, boolean on) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("set");

                json.key("powerline");
                json.object();
                {
                    json.key("devicelist");
                    json.object();
                    {
                        if (null != macs) {
                            json.key("plclist");
                            json.array();
                            int count = macs.size();

                            for (int i = 0; i < count; i++) {
                                json.object();
                                json.key("mac");
                                json.value(macs.get(i));
                                json.endObject();
                            }
                            json.endArray();
                        }

                        json.key("ledstate");
                        json.value(on? 1 : 0);
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Logger.verbose(TAG, "control led state: " + result);
        return result;
    }

    /**
     * Sets the devname of the device given by plcmac in one "set" request, with no cookie.
     */
    public static String buildSetPlcDevName(String plcMac, String devName) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("set");

                json.key("powerline");
                json.object();
                {
                    json.key("plcdevname");
                    json.object();
                    {
                        json.key("plcmac");
                        json.value(plcMac);

                        json.key("devname");
                        json.value(devName);
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns "" right away when wifiSettings is null. Type 260 targets "mainap" and any other
     * type targets "guestap". Band 258 targets "2.4G" and any other band targets "5G". For
     * example, type 260 with band 259 writes wlan.wlanpara.mainap."5G".{ssid, sectype, switch,
     * hidessid}.
     */
    public static String buildSetWlanAp(String cookie, WifiSettings wifiSettings, int band, int type) {
        String result = "";

        if (null == wifiSettings) {
            return result;
        }

        JSONStringer json = new JSONStringer();

        try {
            json.object();
            {
                json.key("cookie");
                json.value(cookie);

                json.key("method");
                json.value("set");

                json.key("wlan");
                json.object();
                {
                    json.key("wlanpara");
                    json.object();
                    {
                        // The initial value is always overwritten by one of the two branches
                        // below.
                        String apKey = "mainap";
                        if (260 == type) {
                            apKey = "mainap";

                        } else {
                            apKey = "guestap";
                        }

                        json.key(apKey);
                        json.object();
                        {
                            String bandKey = "2.4G";
                            if (258 == band) {
                                bandKey = "2.4G";

                            } else {
                                bandKey = "5G";
                            }

                            json.key(bandKey);
                            json.object();
                            {

                                json.key("ssid");
                                json.value(wifiSettings.getSsid());

                                json.key("sectype");
                                json.value(wifiSettings.getSecurityName());

                                // The "pwd" key is sent only when isSecured() is true, so an open
                                // network gets no password field.
                                if (wifiSettings.isSecured()) {
                                    json.key("pwd");
                                    json.value(wifiSettings.getPassword());
                                }

                                json.key("switch");
                                json.value(wifiSettings.isEnabled() ? 1 : 0);

                                json.key("hidessid");
                                json.value(wifiSettings.isHidden() ? 1 : 0);
                            }
                            json.endObject();
                        }
                        json.endObject();
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Sets the guest network's autoshutoff, with "enabled" as 1 or 0 and "delaytime" passed
     * through unchanged.
     */
    public static String buildGuestAutoShutoff(String cookie, boolean isOpen, int time) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("cookie");
                json.value(cookie);

                json.key("method");
                json.value("set");

                json.key("wlan");
                json.object();
                {
                    json.key("wlanpara");
                    json.object();
                    {
                        json.key("guestap");
                        json.object();
                        {
                            json.key("autoshutoff");
                            json.object();
                            {
                                json.key("enabled");
                                json.value(isOpen ? 1 : 0);

                                json.key("delaytime");
                                json.value(time);
                            }
                            json.endObject();
                        }
                        json.endObject();
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * A "do" request that carries the cookie and an empty-string "reset" inside wlan.wlanpara.
     */
    public static String buildResetWlan(String cookie) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("cookie");
                json.value(cookie);

                json.key("method");
                json.value("do");

                json.key("wlan");
                json.object();
                {
                    json.key("wlanpara");
                    json.object();
                    {
                        json.key("reset");
                        json.value("");
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();
            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * When StringUtils.isEmpty(mac) is true, it sends "all":1 with no mac. Otherwise it sends
     * "all":0 plus the mac, so the reset is narrowed to that device.
     */
    public static String buildResetPlc(String mac) {
        String result = "";
        JSONStringer json = new JSONStringer();
        try {
            json.object();
            {
                json.key("method");
                json.value("do");

                json.key("powerline");
                json.object();
                {
                    json.key("reset");
                    json.object();
                    {
                        json.key("all");

                        if (StringUtils.isEmpty(mac)) {
                            json.value(1);

                        } else {
                            json.value(0);

                            json.key("mac");
                            json.value(mac);
                        }
                    }
                    json.endObject();
                }
                json.endObject();
            }
            json.endObject();

            result = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses op 256, which puts devPwd under "devpwd" with method "add".
     */
    public static String buildAddDevice(String devPwd) {
        return buildDeviceOp(devPwd, 256);
    }

    /**
     * Uses op 257, which puts mac under "mac" with method "del".
     */
    public static String buildDelDevice(String mac) {
        return buildDeviceOp(mac, 257);
    }

}
