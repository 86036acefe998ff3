/*
 * Collects the device IDs of every SIM slot into one comma-separated string. A slot is skipped
 * when its lookup throws SecurityException or returns an empty value.
 */
package com.mo8.stat;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 双卡手机的 IMEI
 */
public class DoubleSimUtil {

	/**
	 * 每个卡槽的 IMEI，以逗号分隔；读不到（无权限）的卡槽略过，都读不到时为 ""
	 */
	public static String getImei(Context context, TelephonyManager tm) {
		StringBuilder sb = new StringBuilder();
		for (int slot = 0; slot < tm.getPhoneCount(); slot++) {
			String imei = null;
			try {
				imei = tm.getDeviceId(slot);
			} catch (SecurityException e) {
			}
			// Commas go only between kept values: slots returning "111", nothing and "222" give
			// "111,222".
			if (!TextUtils.isEmpty(imei)) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(imei);
			}
		}
		return sb.toString();
	}
}
