/*
 * Carries the outcome of a request: an error code, an optional message and a payload object.
 * getErrorMessage turns the code into a localized string through a switch over string resources,
 * but only when no non-empty message has been set. isSuccess is true only for code 0, and because
 * the code starts at -1, a result counts as a failure until setErrorCode(0) is called. Java
 * serialization of an instance also serializes data, so it only succeeds if data is serializable.
 */
package com.jaltatia.tpplc.net;

import android.content.Context;

import com.jaltatia.tpplc.R;
import com.jaltatia.tpplc.util.Logger;
import com.jaltatia.tpplc.util.StringUtils;

import java.io.Serializable;

public class ApiResult implements Serializable {

    /**
     * Starts as "" so getErrorMessage uses the code mapping until setMessage stores a non-empty
     * message.
     */
    private String message = "";
    /**
     * The default -1 is not success and has no case of its own in the switch, so it maps to
     * err_unknown.
     */
    private int errorCode = -1;
    private Object data;

    /**
     * A non-empty message is returned as it is. Otherwise codes -2 to -9 and 1 to 33 each map to a
     * string resource, and -10 yields "". Any other code, including -1 and 0, maps to err_unknown.
     * For example, errorCode 11 returns ctx.getString(R.string.err_mac_not_in_dev_list).
     */
    public String getErrorMessage(Context ctx) {
        String errorMsg = message;

        if (StringUtils.isEmpty(errorMsg)) {
            Logger.error("Result", "ERROR Result = " + errorMsg + ", errorCode = " + errorCode);
            int errResId = 0;

            switch (errorCode) {

                case -9:
                    errResId = R.string.err_net_conn;
                    break;

                case -8:
                    errResId = R.string.err_net_read;
                    break;

                case -7:
                    errResId = R.string.err_decode;
                    break;

                case -6:
                    errResId = R.string.err_encode;
                    break;

                case -5:
                    errResId = R.string.err_exe;
                    break;

                case -4:
                    errResId = R.string.err_net;
                    break;

                case -3:
                    errResId = R.string.err_parse;
                    break;

                case -2:
                    errResId = R.string.err_param;
                    break;

                case -10:
                    // The resource id stays 0 here, so the lookup below is skipped and the caller
                    // gets an empty message.
                    errorMsg = "";
                    break;

                case 1:
                    errResId = R.string.err_lack_method;
                    break;

                case 2:
                    errResId = R.string.err_http_content;
                    break;

                case 3:
                    errResId = R.string.err_json_sytx;
                    break;

                case 4:
                    errResId = R.string.err_unknown_method;
                    break;

                case 5:
                    errResId = R.string.err_obj_lack_method;
                    break;

                case 7:
                    errResId = R.string.err_dev_pwd_null;
                    break;

                case 8:
                    errResId = R.string.err_add_dev_fail;
                    break;

                case 9:
                    errResId = R.string.err_dev_mac_null;
                    break;

                case 10:
                    errResId = R.string.err_del_dev_fail;
                    break;

                case 11:
                    errResId = R.string.err_mac_not_in_dev_list;
                    break;

                case 6:
                    errResId = R.string.err_dev_offline;
                    break;

                case 13:
                    errResId = R.string.err_dev_name_null;
                    break;

                case 12:
                    errResId = R.string.err_set_dev_fail;
                    break;

                case 14:
                    errResId = R.string.err_mod_lack_obj;
                    break;

                case 15:
                    errResId = R.string.err_mod_not_exists;
                    break;

                case 16:
                    errResId = R.string.err_lack_ntwname;
                    break;

                case 17:
                    errResId = R.string.err_lack_lora;
                    break;

                case 18:
                    errResId = R.string.err_set_ntwname_fail;
                    break;

                case 19:
                    errResId = R.string.err_lack_all;
                    break;

                case 20:
                    errResId = R.string.err_reset_fail;
                    break;

                case 21:
                    errResId = R.string.err_get_plc_local_fail;
                    break;

                case 22:
                    errResId = R.string.err_json_obj_type;
                    break;

                case 23:
                    errResId = R.string.err_invalid_index;
                    break;

                case 24:
                    errResId = R.string.err_spec_time_invalid;
                    break;

                case 25:
                    errResId = R.string.err_lack_any_member;
                    break;

                case 26:
                    errResId = R.string.err_set_led_fail;
                    break;

                case 27:
                    errResId = R.string.err_some_led_fail;
                    break;

                case 28:
                    errResId = R.string.err_lack_pwd;
                    break;

                case 29:
                    errResId = R.string.err_wlan_lack_operation;
                    break;

                case 30:
                    errResId = R.string.err_set_security_fail;
                    break;

                case 31:
                    errResId = R.string.err_wlan_time_index;
                    break;

                case 32:
                    errResId = R.string.err_auth_fail;
                    break;

                case 33:
                    errResId = R.string.err_auth_ok_get_dev_fail;
                    break;

                default:
                    errResId = R.string.err_unknown;
                    break;
            }

            // The id is 0 only in the -10 case, because every other case, including default,
            // assigns a resource id.
            if (0 != errResId) {
                errorMsg = ctx.getString(errResId);
            }
        }

        // This logs on every call, including when the stored message was returned without any code
        // lookup.
        Logger.error("Result", "ERROR Result = " + errorMsg + ", errorCode = " + errorCode);

        return errorMsg;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Only 0 counts as success, so every other code, including the initial -1, is a failure.
     */
    public boolean isSuccess() {
        return  errorCode == 0;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Object getData() {
        return data;
    }

    /**
     * True only for code -8, which getErrorMessage maps to err_net_read.
     */
    public boolean isNetworkReadError() {
        return errorCode == -8;
    }

    /**
     * True only for code -9, which getErrorMessage maps to err_net_conn.
     */
    public boolean isNetworkConnError() {
        return errorCode == -9;
    }

    @Override
    public String toString() {
        if (null != data) {
            return "" + errorCode + data.toString();

        } else {
            return "";
        }
    }

}
