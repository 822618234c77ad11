/*
 * Turns JSON replies about a firmware upgrade into an error code and two durations in
 * milliseconds; isSuccess holds only when the code is 0. Empty input gives code 1 and malformed
 * JSON gives code 2.
 */
package com.jaltatia.tpplc.core2;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 类描述: 升级操作结果<br/>
 */
public class OperationResult {

	/**
	 * Starts at 1, so a result nobody sets never reports success.
	 */
	private int errCode = 1;

	/** 重启时间 */
	private long rebootTime = 0;

	/** 升级时间 */
	private long upgradeTime = 0;

	/** 错误信息 */
	private String errMsg = "";

	/**
	 * 获取升级开始后结果
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static OperationResult parseUpgrade(String jsonStr) {
		OperationResult result = new OperationResult();

		if (TextUtils.isEmpty(jsonStr)) {
			result.setErrCode(1);
			return result;
		}

		try {
			JSONObject object = new JSONObject(jsonStr);
			// A non-zero or missing top-level err_code is returned alone, with both times left at
			// 0.
			int errCode = object.optInt("err_code", 1);
			if (errCode != 0) {
				result.setErrCode(errCode);
				return result;
			}

			JSONObject jo = object.optJSONObject("firmware").optJSONObject("upgrade");
			result.setErrMsg(jo.optString("err_msg", ""));
			// Seconds become milliseconds: 120 gives 120000.
			result.setUpgradeTime(jo.optInt("upgradeTime", 0) * 1000);
			// On a top-level 0, the code inside firmware.upgrade decides, again 1 when absent.
			result.setErrCode(jo.optInt("err_code", 1));
			result.setRebootTime(jo.optInt("rebootTime", 0) * 1000);
		} catch (JSONException e) {
			e.printStackTrace();
			result.setErrCode(2);
		}
		return result;
	}

	/**
	 * 获取升级进度
	 * 
	 * @param jsonStr
	 * @return
	 */
	public static OperationResult parseProgress(String jsonStr) {

		OperationResult result = new OperationResult();

		if (TextUtils.isEmpty(jsonStr)) {
			result.setErrCode(1);
			return result;
		}

		try {
			JSONObject object = new JSONObject(jsonStr);
			// Only the boolean "success" decides the code here, 0 for true and 1 otherwise; a
			// missing key counts as false.
			int successValue = object.optBoolean("success") ? 1 : 0;

			if (successValue == 1) {
				result.setErrCode(0);

			} else {
				result.setErrCode(1);
			}
			JSONObject data = object.optJSONObject("data");
			// A missing data object or totaltime gives 0. Integer halving drops a remainder:
			// totaltime 181 gives 90000 ms for each phase.
			int totalTime = data == null ? 0 : data.optInt("totaltime", 0);
			// treat the total time as equal time for flashing and rebooting
			result.setUpgradeTime(totalTime / 2 * 1000);
			result.setRebootTime(totalTime / 2 * 1000);

		} catch (JSONException e) {
			e.printStackTrace();
			result.setErrCode(2);
		}

		return result;
	}

	/**
	 * @return the rebootTime
	 */
	public long getRebootTime() {
		return this.rebootTime;
	}

	public void setErrCode(int errCode) {
		this.errCode = errCode;
	}

	public void setRebootTime(long rebootTime) {
		this.rebootTime = rebootTime;
	}

	/**
	 * @param result
	 */
	public void setErrMsg(String result) {
		this.errMsg = result;
	}

	/**
	 * @return the upgradeTime
	 */
	public long getUpgradeTime() {
		return upgradeTime;
	}

	/**
	 * @param upgradeTime
	 *            the upgradeTime to set
	 */
	public void setUpgradeTime(long upgradeTime) {
		this.upgradeTime = upgradeTime;
	}

	public boolean isSuccess() {
		return errCode == 0;
	}
}
