/*
 * Sends JSON commands to a powerline or Wi-Fi device over HTTP and turns the replies into typed
 * results. Every public method builds a request string with ApiRequests and passes it to
 * sendRequest. When the returned ApiResult reports success, the method reads a fixed nested object
 * of the JSON reply, such as powerline/devicelist or wlan/wlantime, for its err_code and payload.
 * sendRequest owns the transport: it checks Wi-Fi, chooses RSA-based or XOR encoding from the
 * device's GDPR flag, posts through HttpHelper and maps failures to negative error codes. Each
 * command method then replaces the result's data, which starts as the raw JSONObject, with a
 * parsed model object or a device error code, and maps parse failures to -3.
 */
package com.jaltatia.tpplc.net;

import android.content.Context;
import android.content.Intent;

import com.jaltatia.tpplc.core2.ConnectionInfo;
import com.jaltatia.tpplc.core2.Device;
import com.jaltatia.tpplc.core2.DeviceState;
import com.jaltatia.tpplc.core2.FirmwareVersion;
import com.jaltatia.tpplc.core2.HyFiDevice;
import com.jaltatia.tpplc.core2.HyFiNetwork;
import com.jaltatia.tpplc.core2.IndexHolder;
import com.jaltatia.tpplc.core2.NetworkDevice;
import com.jaltatia.tpplc.core2.PlcDevice;
import com.jaltatia.tpplc.core2.ScheduleEntry;
import com.jaltatia.tpplc.core2.SignalInfo;
import com.jaltatia.tpplc.core2.WifiConfig;
import com.jaltatia.tpplc.core2.WifiSchedule;
import com.jaltatia.tpplc.core2.WifiSettings;
import com.jaltatia.tpplc.util.Codec;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.NetworkUtil;
import com.jaltatia.tpplc.util.StringUtils;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.ConnectTimeoutException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and keeps no state of its own; the one shared object touched here is
 * the HyFiNetwork singleton used by getDataRate.
 */
public final class ApiClient {
    private static final String TAG = "ApiClient";

    /**
     * Returns an ApiResult whose error code is 0 only when the device answered with a top-level
     * err_code of 0; the decoded reply is then the data. The checks run in a fixed order: Wi-Fi
     * first (-10), then an empty request (-2), then a null device (-4). A disconnected phone
     * therefore reports -10 even when the input is also bad.
     */
    public static ApiResult sendRequest(NetworkDevice ap, String postStr, int connectionTimeout,
            int socketTimeout, Context ctx) {
        ApiResult result = new ApiResult();

        // check network
        if (!NetworkUtil.isWifiConnected(ctx)) {
            result.setErrorCode(-10);
            // The broadcast goes out on every call made while Wi-Fi is down, before the inputs are
            // looked at.
            ctx.sendBroadcast(new Intent("com.jaltatia.tpplc.ACTION_WIFI_DISCONNECTED"));
            return result;
        }

        // check input
        if (StringUtils.isEmpty(postStr)) {
            result.setErrorCode(-2);
            return result;
        }
        if (ap == null) {
            result.setErrorCode(-4);
            return result;
        }

        // encrypt if necessary
        byte[] reqBytes;
        // The device's GDPR flag picks the scheme for both directions, because the same test
        // chooses the decoding below. A change to one branch without the matching change to the
        // other leaves replies unreadable.
        if (ap.isGdprSupported()) {
            // The RSA exponent and modulus come from the NetworkDevice itself, and the encrypted
            // string is converted back to bytes for posting.
            reqBytes = ApiRequests.encryptRequest(ctx, postStr, ap.getRsaExponent(), ap.getRsaModulus())
                    .getBytes();
        } else {
            // The XOR path encodes the request's bytes in the platform default charset, and the
            // reply is decoded with the matching xorDecode.
            reqBytes = Codec.xorEncode(postStr.getBytes());
        }

        Logger.verbose(TAG, "send request to " + ap.getIp() + ", content: "
                + new String(reqBytes));

        // Send request
        try {
            // Both timeouts come from the caller. Callers in this class pass 5000 or 10000 as the
            // first value and between 10000 and 90000 as the second, depending on how long the
            // command may take.
            byte[] resByteArray = HttpHelper.postData(ap.getIp(), reqBytes, connectionTimeout,
                    socketTimeout);
            String resStr = null;
            // A null or empty body counts as a transport failure and yields -4, the same code used
            // for a null device.
            if (resByteArray != null && resByteArray.length > 0) {
                String encodeStr = new String(resByteArray);
                if (ap.isGdprSupported())
                    resStr = ApiRequests.decryptResponse(ctx, encodeStr);
                else {
                    byte[] decode = Codec.xorDecode(resByteArray);
                    resStr = new String(decode);
                }

                Logger.verbose(TAG, "postRet: " + new String(resByteArray)
                        + "\nrecv byte len: " + resByteArray.length
                        + "\ndecode: " + resStr);

                // A body that is not JSON, or that lacks an integer err_code, throws JSONException
                // and ends as -3.
                JSONObject response = new JSONObject(resStr);
                int errCode = response.getInt("err_code");
                Logger.verbose(TAG, "errorCode" + errCode);
                // Only the top-level err_code decides success. A nonzero value becomes -5, but the
                // reply is still stored as data below, so the raw JSON stays available on failure.
                if (errCode == 0)
                    result.setErrorCode(0);
                else {
                    Logger.error(TAG, "errorCode != 0 ");
                    result.setErrorCode(-5);
                }
                result.setData(response);
            } else {
                Logger.error(TAG, "postRet == null ");
                result.setErrorCode(-4);
            }
        } catch (IOException e) {
            e.printStackTrace();
            result.setErrorCode(-4);

            // Every IOException is first marked -4 and then refined: SocketException or
            // SocketTimeoutException becomes -8, and Apache's ConnectTimeoutException becomes -9.
            // For example, a read that times out throws SocketTimeoutException and ends as -8,
            // while any other IOException keeps -4.
            if (e instanceof SocketException
                    || e instanceof SocketTimeoutException)
                result.setErrorCode(-8);
            else if (e instanceof ConnectTimeoutException)
                result.setErrorCode(-9);
        } catch (JSONException e) {
            e.printStackTrace();
            Logger.error(TAG, "ERR_PARSE ");
            result.setErrorCode(-3);
        } catch (Exception e) {
            // Any other exception is only printed; the error code keeps whatever value it held
            // when the exception was thrown.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Replaces the reply with an IndexHolder whose index is systool/functionList/firmwareUpgrade,
     * or -1 when that key is absent. A missing systool or functionList object turns the result
     * into -3.
     */
    public static ApiResult getFunctionList(NetworkDevice ap, String id,
            Context ctx) {
        ApiResult result = ApiClient.sendRequest(ap,
                ApiRequests.buildGetFunctionList(id), 5000, 10000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject functionListJson = json.getJSONObject("systool")
                        .getJSONObject("functionList");
                IndexHolder funcListObj = new IndexHolder();

                funcListObj.setIndex(functionListJson.optInt(
                        "firmwareUpgrade", -1));

                result.setData(funcListObj);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Copies systool/firmwareUpgrade into a ConnectionInfo and fills absent fields with defaults:
     * an empty status, -1 for the counters and 0 for err_code through optInt. The nested err_code
     * is stored only on the ConnectionInfo. The ApiResult stays successful whatever that code
     * says, so callers must read the status object to detect an upgrade failure.
     */
    public static ApiResult getFirmwareUpgradeStatus(NetworkDevice ap,
            String id, Context ctx) {
        ApiResult result = ApiClient.sendRequest(ap,
                ApiRequests.buildGetFirmwareUpgrade(id), 5000, 10000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject upgradeJson = json.getJSONObject("systool")
                        .getJSONObject("firmwareUpgrade");
                Logger.error(TAG, "Cloud upgrade status: "
                        + upgradeJson.toString());
                ConnectionInfo upgradeObj = new ConnectionInfo();

                upgradeObj.setStatus(upgradeJson.optString("status", ""));
                // The reply key is downloadProcess and is stored as the download progress; -1
                // means the key was missing.
                upgradeObj.setDownloadProgress(upgradeJson.optInt("downloadProcess",
                        -1));
                upgradeObj.setRebootTime(upgradeJson.optInt("rebootTime", -1));
                upgradeObj
                        .setUpgradeTime(upgradeJson.optInt("upgradeTime", -1));
                upgradeObj.setErrorCode(upgradeJson
                        .optInt("err_code"));

                result.setData(upgradeObj);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Uses optJSONObject, so missing objects never throw here. With success, systool/firmwareInfo
     * present and an err_code of 0, the data becomes a FirmwareVersion. With success but
     * firmwareInfo absent, or an err_code of 3, or a missing err_code (read as -1), the result
     * becomes -5. A transport failure such as -8 is left untouched, because the else branch also
     * requires success.
     */
    public static ApiResult getFirmwareInfo(NetworkDevice ap, String id,
            Context ctx) {
        ApiResult result = sendRequest(ap, ApiRequests.buildGetFirmwareInfo(id), 5000, 10000, ctx);
        JSONObject systool = result.isSuccess() ? ((JSONObject) result.getData()).optJSONObject("systool") : null;
        JSONObject info = systool == null ? null : systool.optJSONObject("firmwareInfo");
        if (info != null && info.optInt("err_code", -1) == 0) {
            result.setData(new FirmwareVersion(info));
        } else if (result.isSuccess()) {
            result.setErrorCode(-5);
        }
        return result;
    }

    /**
     * Asks the device to start an upgrade and returns its answer as a SignalInfo holding err_code
     * (-1 when absent) and err_msg (empty when absent). A nonzero nested err_code does not change
     * the ApiResult's own code.
     */
    public static ApiResult requestFirmwareUpgrade(NetworkDevice ap,
            String id, Context ctx) {
        ApiResult result = ApiClient.sendRequest(ap,
                ApiRequests.buildDoFirmwareUpgrade(id), 5000, 10000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject upgradeJson = json.getJSONObject("systool")
                        .getJSONObject("firmwareUpgrade");
                Logger.error(TAG, "Cloud upgrade result: "
                        + upgradeJson.toString());
                SignalInfo upgradeObj = new SignalInfo();

                upgradeObj.setErrorCode(upgradeJson.optInt(
                        "err_code", -1));
                upgradeObj
                        .setErrorMessage(upgradeJson.optString("err_msg", ""));

                result.setData(upgradeObj);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Returns the name found under powerline/plcdevname as data. A nonzero nested err_code, or a
     * missing devname key, still yields success with an empty string. Only a missing object or a
     * missing err_code gives -3.
     */
    @SuppressWarnings("unchecked") public static ApiResult getDeviceName(
            Context ctx, NetworkDevice ap, String id) {
        String request = ApiRequests.buildGetPlcDevName(id);
        Logger.verbose(TAG, "reqDeviceName request:" + request);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            Logger.verbose(TAG, "reqDeviceName result:" + json.toString());
            try {
                String name = "";
                JSONObject devnameJson = json.getJSONObject("powerline")
                        .getJSONObject("plcdevname");
                int errCode = devnameJson.getInt("err_code");
                if (errCode == 0 && devnameJson.has("devname"))
                    name = devnameJson.getString("devname");
                result.setData(name);
            } catch (JSONException e) {
                result.setErrorCode(-3);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Returns sendRequest's result unchanged, so success reflects only the top-level err_code and
     * the data is the raw reply; no nested status is checked.
     */
    public static ApiResult setDeviceName(Context ctx, NetworkDevice ap,
            String devId, String newName) {
        String request = ApiRequests.buildSetPlcDevName(devId, newName);
        Logger.verbose(TAG, "setDeviceName request:" + request);
        return sendRequest(ap, request, 5000, 15000, ctx);
    }

    /**
     * Builds a DeviceState from systool/onemesh. hostSupportOneMesh, mesh_enable, same_config and
     * err_code are required integers, and a value of 1 maps to true; a missing one turns the
     * result into -3. The nested err_code is stored on the DeviceState and never changes the
     * ApiResult's code.
     */
    public static ApiResult getOneMeshInfo(NetworkDevice ap, Context ctx) {
        String request = ApiRequests.buildGetMeshStatus();
        Logger.verbose(TAG, "reqOneMeshInfo request:" + request);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            Logger.verbose(TAG, "reqOneMeshInfo result:" + json.toString());
            try {
                JSONObject meshJson = json.getJSONObject("systool")
                        .getJSONObject("onemesh");
                DeviceState info = new DeviceState();
                info.setHostSupported(meshJson.getInt("hostSupportOneMesh") == 1);
                info.setMeshEnabled(meshJson.getInt("mesh_enable") == 1);
                // The band fields are read only when enable_2g is present, and then ssid_2g and
                // password_2g become required. The enable flag is true for "on" in any letter
                // case.
                if (meshJson.has("enable_2g")) {
                    info.setEnabled2g("on"
                            .equalsIgnoreCase(meshJson.getString("enable_2g")));
                    info.setSsid2g(meshJson.getString("ssid_2g"));
                    info.setPassword2g(meshJson.getString("password_2g"));
                }
                // The _5g block follows the same rule on its own, so a reply may carry either
                // band, both or neither.
                if (meshJson.has("enable_5g")) {
                    info.setEnabled5g("on"
                            .equalsIgnoreCase(meshJson.getString("enable_5g")));
                    info.setSsid5g(meshJson.getString("ssid_5g"));
                    info.setPassword5g(meshJson.getString("password_5g"));
                }
                info.setSameConfig(meshJson.getInt("same_config") == 1);
                info.setErrorCode(meshJson.getInt("err_code"));
                result.setData(info);
            } catch (JSONException e) {
                result.setErrorCode(-3);
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Uses a 30000 socket timeout, twice the 15000 used for the mesh read. A nonzero nested
     * err_code gives -5 with that integer as data; a zero leaves the raw reply as data.
     */
    public static ApiResult setOneMeshEnabled(NetworkDevice ap, Context ctx,
            boolean enableMesh) {
        String request = ApiRequests.buildSetMeshEnable(enableMesh);
        Logger.verbose(TAG, "setOneMeshEnabled request:" + request);
        ApiResult result = sendRequest(ap, request, 5000, 30000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            Logger.verbose(TAG, "setOneMeshEnabled result:" + json.toString());
            try {
                JSONObject meshJson = json.getJSONObject("systool")
                        .getJSONObject("onemesh");
                int errCode = meshJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    // op 258 reads the network name, any other value sets it to name
    @SuppressWarnings("unchecked") private static ApiResult requestNetworkName(
            NetworkDevice ap, String name, int op, Context ctx) {
        String request = "";
        if (op == 258)
            request = ApiRequests.buildGetNetworkName();
        else
            request = ApiRequests.buildSetNetworkName(name);
        // The 40000 socket timeout applies to both the read and the write.
        ApiResult result = sendRequest(ap, request, 5000, 40000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject powerNameJson = json.getJSONObject("powerline")
                        .getJSONObject("plcntwpara");
                int errCode = powerNameJson.getInt("err_code");
                // A successful read stores ntwname as data, while a successful set leaves the raw
                // reply as data. In both cases a nonzero err_code gives -5 with the code as data.
                if (errCode == 0) {
                    if (op == 258)
                        result.setData(powerNameJson.getString("ntwname"));
                } else {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Passes op 259. Any value other than 258 selects the set branch, so all that matters about
     * this number is that it is not 258.
     */
    public static ApiResult setNetworkName(NetworkDevice ap, String name,
            Context ctx) {
        return requestNetworkName(ap, name, 259, ctx);
    }

    /**
     * Both list-changing wrappers go through changeDeviceList: delete passes the MAC with op 257,
     * and add passes the device password with op 256.
     */
    public static ApiResult deleteDevice(NetworkDevice ap, String mac,
            Context ctx) {
        return changeDeviceList(ap, mac, 257, ctx);
    }

    public static ApiResult addDevice(NetworkDevice ap, String devicePassword,
            Context ctx) {
        return changeDeviceList(ap, devicePassword, 256, ctx);
    }

    /**
     * op selects both the request builder and the socket timeout: 256 adds with 90000 and 257
     * deletes with 10000. The powerline/devicelist err_code is copied into the result unchanged
     * rather than mapped to -5, with err_msg as data, so a refusal surfaces as the device's own
     * code. A failure reply without err_msg becomes -3.
     */
    @SuppressWarnings("unchecked") private static ApiResult changeDeviceList(
            NetworkDevice ap, String value, int op, Context ctx) {
        String request = "";
        ApiResult result = null;
        switch (op) {
        case 256:
            request = ApiRequests.buildAddDevice(value);
            result = sendRequest(ap, request, 5000, 90000, ctx);
            break;

        case 257:
            request = ApiRequests.buildDelDevice(value);
            result = sendRequest(ap, request, 5000, 10000, ctx);
            break;

        default:
            result = sendRequest(ap, request, 5000, 90000, ctx);
            break;
        }

        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject deviceListJson = json.getJSONObject("powerline")
                        .getJSONObject("devicelist");
                int errCode = deviceListJson.getInt("err_code");
                if (errCode != 0) {
                    String errMsg = deviceListJson.getString("err_msg");
                    result.setErrorCode(errCode);
                    result.setData(errMsg);
                } else {
                    result.setErrorCode(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Returns a list whose first element is whatever the HyFiNetwork singleton finds for devId,
     * followed by the network's own object for each MAC the device reports. Each freshly parsed
     * PlcDevice is used only for its signal, which is copied onto the shared object. This call
     * therefore updates HyFiNetwork state as a side effect.
     */
    @SuppressWarnings("unchecked") public static ApiResult getDataRate(
            NetworkDevice ap, String devId, Context ctx) {
        ApiResult result = sendRequest(ap,
                ApiRequests.buildGetDeviceByRmac(devId), 5000, 15000, ctx);
        List<Device> devices = new ArrayList<Device>();
        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();
                JSONObject deviceListJson = json.getJSONObject("powerline")
                        .getJSONObject("devicelist");
                int errCode = deviceListJson.getInt("err_code");
                if (errCode == 0) {
                    JSONArray deviceJsonArray = deviceListJson
                            .getJSONArray("result");
                    HyFiNetwork net = HyFiNetwork.getInstance();
                    Device host = net.findDevice(devId);
                    // The entry for devId is added before the loop, so when err_code is 0 the
                    // returned list always has at least one element.
                    devices.add(host);
                    for (int i = 0; i < deviceJsonArray.length(); i++) {
                        PlcDevice device = PlcDevice.fromJson(ctx, ap,
                                deviceJsonArray.getString(i));
                        if (device != null) {
                            Device newDevice = net.findDevice(device.getMac());
                            // A HyFiDevice keeps its powerline side in getPlcDevice(), so the
                            // signal is written there. A match of any other type is still added to
                            // the list, but its signal is not updated.
                            if (newDevice instanceof PlcDevice)
                                ((PlcDevice) newDevice)
                                        .setSignal(device.getSignal());
                            else if (newDevice instanceof HyFiDevice)
                                ((HyFiDevice) newDevice).getPlcDevice()
                                        .setSignal(device.getSignal());
                            devices.add(newDevice);
                        }
                    }

                    result.setData(devices);
                } else {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }

            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Parses each entry of powerline/devicelist/result into a new PlcDevice and ties it to ap: its
     * net host becomes ap and its IP becomes ap's IP. Later requests for that device are therefore
     * sent to the AP's address. Entries rejected by PlcDevice.fromJson come back as null and are
     * skipped. The first timeout is 10000, where most calls here use 5000.
     */
    public static ApiResult getPlcDeviceList(NetworkDevice ap, String devId,
            Context ctx) {
        List<Device> devices = new ArrayList<Device>();
        ApiResult result = sendRequest(ap,
                ApiRequests.buildGetDevice(devId), 10000, 15000, ctx);
        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();

                Logger.verbose(TAG, "JSonObject is: " + json.toString());

                JSONObject deviceListJson = json.getJSONObject("powerline")
                        .getJSONObject("devicelist");
                int errCode = deviceListJson.getInt("err_code");
                if (errCode == 0) {
                    JSONArray deviceJsonArray = deviceListJson
                            .getJSONArray("result");
                    for (int i = 0; i < deviceJsonArray.length(); i++) {
                        PlcDevice device = PlcDevice.fromJson(ctx, ap,
                                deviceJsonArray.getString(i));

                        if (device != null) {
                            device.setNetHost(ap);

                            Logger.verbose(TAG, "PLC device mac is: "
                                    + device.getMac()
                                    + "\nIt's AP device mac is: " + ap.getMac());
                            device.setIp(ap.getIp());
                            devices.add(device);
                        }
                    }
                    result.setData(devices);
                } else {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }

            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Success is kept only when powerline/reset reports an err_code of 0; otherwise the result is
     * -5 with the code as data.
     */
    public static ApiResult resetPlc(NetworkDevice ap, String devId,
            Context ctx) {
        ApiResult result = sendRequest(ap, ApiRequests.buildResetPlc(devId),
                5000, 10000, ctx);
        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();
                JSONObject deviceJson = json.getJSONObject("powerline")
                        .getJSONObject("reset");
                int errCode = deviceJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    // <--> Wlan setting
    public static ApiResult getWlanSettings(String id, NetworkDevice ap,
            Context ctx) {
        // Reads wlan/wlanpara for id and passes the whole object to WifiConfig.fromJson as text. A
        // null from the parser gives -3 and returns at once, with the raw reply still as data.
        ApiResult result = sendRequest(ap,
                ApiRequests.buildGetWlanBasic(id), 5000, 15000, ctx);

        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();
                JSONObject wlanBasicJson = json.getJSONObject("wlan")
                        .getJSONObject("wlanpara");
                int errCode = wlanBasicJson.getInt("err_code");
                if (errCode == 0) {
                    WifiConfig setting = WifiConfig.fromJson(wlanBasicJson
                            .toString());
                    if (setting == null) {
                        result.setErrorCode(-3);
                        return result;
                    }
                    result.setData(setting);
                } else {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Shared writer for the four Wi-Fi setters, which differ only in the op (258 or 259) and act
     * (260 or 261) passed to buildSetWlanAp. For example, setGuest5g passes 259 and 261. Success
     * requires a wlan/wlanpara err_code of 0; otherwise the result is -5 with the code as data.
     */
    private static ApiResult sendWlanRequest(String id, NetworkDevice ap,
            WifiSettings data, int op, int act, Context ctx) {
        ApiResult result = sendRequest(ap,
                ApiRequests.buildSetWlanAp(id, data, op, act), 5000, 30000,
                ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject deviceJson = json.getJSONObject("wlan")
                        .getJSONObject("wlanpara");
                int errCode = deviceJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * setMain24g and setGuest24g share op 258 and the two _5g setters share op 259; within each
     * pair, main uses act 260 and guest uses act 261.
     */
    public static ApiResult setMain24g(String id, NetworkDevice ap,
            WifiSettings data, Context ctx) {
        return sendWlanRequest(id, ap, data, 258, 260, ctx);
    }

    public static ApiResult setGuest24g(String id,
            NetworkDevice ap, WifiSettings data, Context ctx) {
        return sendWlanRequest(id, ap, data, 258, 261, ctx);
    }

    public static ApiResult setGuest5g(String id, NetworkDevice ap,
            WifiSettings data, Context ctx) {
        return sendWlanRequest(id, ap, data, 259, 261, ctx);

    }

    public static ApiResult setMain5g(String id, NetworkDevice ap,
            WifiSettings data, Context ctx) {
        return sendWlanRequest(id, ap, data, 259, 260, ctx);
    }

    /**
     * Success is judged by the wlan/wlanpara err_code. A nonzero value gives -5 without storing
     * the code, so the data stays the raw reply.
     */
    public static ApiResult setLedState(NetworkDevice ap, int ledState,
            Context ctx) {
        String request = ApiRequests.buildSetLedState(ledState);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();
                int errCode = json.getJSONObject("wlan").getJSONObject("wlanpara").getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                }
            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Sends the token with the set-password flag. When systool/admin has an err_code of 0,
     * admin/devinfo is parsed into a PlcDevice and returned as data. A nonzero code gives -5 with
     * that code as data, and a devinfo that fromJson rejects gives -5 with 33 as data. Both
     * failures share -5, so only the data tells them apart.
     */
    public static ApiResult login(NetworkDevice ap, String token,
            Context ctx, boolean isSetPassword) {
        ApiResult result = sendRequest(ap, ApiRequests.buildSetAdminPwdFlag(token, isSetPassword),
                5000, 10000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject adminJson = json.getJSONObject("systool")
                        .getJSONObject("admin");
                int errCode = adminJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                } else {
                    JSONObject devInfoJson = adminJson.getJSONObject("devinfo");
                    PlcDevice device = PlcDevice.fromJson(ctx, ap,
                            devInfoJson.toString());
                    if (device == null) {
                        result.setErrorCode(-5);
                        result.setData(33);
                    } else {
                        result.setErrorCode(0);
                        result.setData(device);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Adds one entry and returns the schedule the device reports afterwards, parsed from
     * wlan/wlantime. A nonzero err_code gives -5 with the raw reply left as data, and a schedule
     * that cannot be parsed gives -3.
     */
    public static ApiResult addWlanTimeEntry(String id, NetworkDevice ap,
            ScheduleEntry entry, Context ctx) {
        String request = ApiRequests.buildAddWlanTimeEntry(id, entry);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject wlantimeJson = json.getJSONObject("wlan")
                        .getJSONObject("wlantime");
                int errCode = wlantimeJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                } else {
                    WifiSchedule schedule = WifiSchedule.fromJson(wlantimeJson
                            .toString());
                    if (schedule != null)
                        result.setData(schedule);
                    else
                        result.setErrorCode(-3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Removes all the given entries in one request and, like addWlanTimeEntry, returns the updated
     * schedule or -5 and -3 on the same conditions.
     */
    public static ApiResult deleteWlanTimeEntries(String id, NetworkDevice ap,
            List<ScheduleEntry> entries, Context ctx) {
        String request = ApiRequests.buildDelWlanTimeEntries(id, entries);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject wlantimeJson = json.getJSONObject("wlan")
                        .getJSONObject("wlantime");
                int errCode = wlantimeJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                } else {
                    WifiSchedule schedule = WifiSchedule.fromJson(wlantimeJson
                            .toString());
                    if (schedule != null)
                        result.setData(schedule);
                    else
                        result.setErrorCode(-3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }

        }
        return result;
    }

    /**
     * Unlike the add, delete and set methods, a nonzero nested err_code is stored as data here. A
     * JSONException becomes -3 without being printed.
     */
    public static ApiResult getWlanSchedule(String id, NetworkDevice ap,
            Context ctx) {
        String request = ApiRequests.buildGetWlanTime(id);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject wlantimeJson = json.getJSONObject("wlan")
                        .getJSONObject("wlantime");
                int errCode = wlantimeJson.getInt("err_code");
                if (errCode == 0) {
                    WifiSchedule schedule = WifiSchedule.fromJson(wlantimeJson
                            .toString());
                    if (schedule == null) {
                        result.setErrorCode(-3);
                        return result;
                    }
                    result.setData(schedule);
                } else {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (JSONException e) {
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    /**
     * Edits one existing entry with the same error handling as addWlanTimeEntry, so the caller
     * gets the whole updated schedule rather than only the edited entry.
     */
    public static ApiResult setWlanTimeEntry(String id, NetworkDevice ap,
            ScheduleEntry entry, Context ctx) {
        String request = ApiRequests.buildSetWlanTimeEntry(id, entry);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject wlantimeJson = json.getJSONObject("wlan")
                        .getJSONObject("wlantime");
                int errCode = wlantimeJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                } else {
                    WifiSchedule schedule = WifiSchedule.fromJson(wlantimeJson
                            .toString());
                    if (schedule != null)
                        result.setData(schedule);
                    else
                        result.setErrorCode(-3);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }

        }
        return result;
    }

    /**
     * Only the error code can change here, so on success the data is the raw reply and a nonzero
     * wlan/wlantime err_code gives -5.
     */
    public static ApiResult setWlanTimeEnabled(String id, NetworkDevice ap, boolean enabled,
            Context ctx) {
        String request = ApiRequests.buildSetWlanTimeEnabled(id, enabled);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();
                int errCode = json.getJSONObject("wlan").getJSONObject("wlantime").getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                }
            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            }

        }
        return result;
    }

    /**
     * Returns sendRequest's result as it stands: success reflects only the top-level err_code, and
     * the data is the raw reply.
     */
    public static ApiResult setGuestAutoShutoff(String id, NetworkDevice ap,
            boolean enabled, int delay, Context ctx) {
        String request = ApiRequests.buildGuestAutoShutoff(id, enabled, delay);
        ApiResult result = sendRequest(ap, request, 5000, 15000, ctx);
        if (result.isSuccess()) {

        }
        return result;
    }

    /**
     * Sets the LED of every MAC in macs in one request with a 40000 socket timeout. The devicelist
     * err_code becomes the result's error code directly, so 0 means success and a nonzero device
     * code is passed on unmapped.
     */
    public static ApiResult setLedStates(NetworkDevice ap,
            List<String> macs, boolean ledOn, Context ctx) {
        String request = ApiRequests.buildSetLedStates(macs, ledOn);
        ApiResult result = sendRequest(ap, request, 5000, 40000, ctx);
        if (result.isSuccess()) {
            try {
                JSONObject json = (JSONObject) result.getData();
                int errCode = json.getJSONObject("powerline").getJSONObject("devicelist")
                        .getInt("err_code");
                result.setErrorCode(errCode);
            } catch (JSONException e) {
                e.printStackTrace();
                result.setErrorCode(-3);
            } catch (ClassCastException e) {
                result.setErrorCode(-3);
            }
        }
        return result;
    }

    public static ApiResult resetWlan(String id, NetworkDevice ap,
            Context ctx) {
        // A wlan/wlanpara err_code other than 0 gives -5 with the code as data; otherwise the raw
        // reply stays as data.
        ApiResult result = sendRequest(ap, ApiRequests.buildResetWlan(id),
                5000, 15000, ctx);
        if (result.isSuccess()) {
            JSONObject json = (JSONObject) result.getData();
            try {
                JSONObject wlanJson = json.getJSONObject("wlan").getJSONObject("wlanpara");
                int errCode = wlanJson.getInt("err_code");
                if (errCode != 0) {
                    result.setErrorCode(-5);
                    result.setData(errCode);
                }
            } catch (JSONException e) {
                result.setErrorCode(-3);
                e.printStackTrace();
            }
        }
        return result;
    }
}
