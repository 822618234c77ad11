/*
 * Answers connectivity questions from the active network and the Wi-Fi connection info, both
 * fetched through the application context. A missing system service is treated as no connection.
 */
package com.jaltatia.tpplc.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtil {

	public static boolean isWifiConnected(Context context) {
		NetworkInfo info = activeNetwork(context);
		// A connection through something other than Wi-Fi gives false here but true from
		// isNetworkAvailable.
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * The SSID of the connected Wi-Fi without its quotes, or "" when there is none.
	 */
	public static String getWifiSsid(Context context) {
		WifiInfo wifiInfo = wifiInfo(context);
		String ssid = wifiInfo == null ? null : wifiInfo.getSSID();
		// UNKNOWN_SSID is what the platform reports when the name is not available, and it is
		// treated like no Wi-Fi.
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return "";
		}
		// getSSID wraps a readable name in quotes, so "\"home\"" becomes home. Every quote is
		// removed, including any inside the name.
		return ssid.replace("\"", "");
	}

	/**
	 * The BSSID of the connected Wi-Fi with '-' between the bytes, as the device writes its MACs.
	 */
	public static String getBssid(Context context) {
		WifiInfo wifiInfo = wifiInfo(context);
		String wifiMac = "";
		if (wifiInfo != null && wifiInfo.getBSSID() != null) {
			// "aa:bb:cc:dd:ee:ff" becomes "aa-bb-cc-dd-ee-ff", with the letter case kept as the
			// platform gives it.
			wifiMac = wifiInfo.getBSSID().replaceAll(":", "-");
			Logger.verbose("current connected wifi mac : ", wifiMac);
		}
		return wifiMac;
	}

	private static NetworkInfo activeNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	private static WifiInfo wifiInfo(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		return wifiManager == null ? null : wifiManager.getConnectionInfo();
	}
}
