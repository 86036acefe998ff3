/*
 * Reports the active network as wifi, mobile or none (null) through ConnectivityManager.
 */
package com.mo8.download.netstate;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetWorkUtil {

	public static enum netType {
		wifi, mobile
	}

	/**
	 * 当前连接的网络类型，没有连接时返回null
	 */
	public static netType getAPNType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no active network.
		NetworkInfo info = cm.getActiveNetworkInfo();
		// A network that exists but is still connecting counts as no connection.
		if (info == null || !info.isConnected()) {
			return null;
		}
		// Any connected type other than Wi-Fi, such as Ethernet, is reported as mobile.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? netType.wifi
				: netType.mobile;
	}

	public static boolean isWifiConnected(Context context) {
		// With no connection, getAPNType gives null, so both checks return false.
		return getAPNType(context) == netType.wifi;
	}

	public static boolean isMobileConnected(Context context) {
		return getAPNType(context) == netType.mobile;
	}
}
