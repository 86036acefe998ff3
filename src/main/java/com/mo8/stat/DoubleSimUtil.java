package com.mo8.stat;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * 双卡手机的 IMEI
 */
public class DoubleSimUtil {

	/**
	 * 每个卡槽的 IMEI，以逗号分隔，重复的只留一个；读不到（无权限、无电话功能）时为 ""
	 */
	public static String getImei(Context context, TelephonyManager tm) {
		StringBuilder sb = new StringBuilder();
		if (tm == null) {
			return "";
		}
		int count = 1;
		try {
			count = Math.max(1, tm.getPhoneCount());
		} catch (Throwable e) {
		}
		for (int slot = 0; slot < count; slot++) {
			String imei = null;
			try {
				imei = tm.getDeviceId(slot);
			} catch (Throwable e) {
			}
			if (!TextUtils.isEmpty(imei) && sb.indexOf(imei) < 0) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(imei);
			}
		}
		return sb.toString();
	}
}
