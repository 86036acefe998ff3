package com.mo8.autoboot.utils;

import android.content.Context;

import com.mo8.stat.DeviceInfo;

/**
 * Process-wide setup run first in App.onCreate, before any screen, receiver or service reads the
 * shared device facts.
 */
public class AndashiEnviroment {

	public static void init(Context context) {
		// 初始化设备信息（版本号、IMEI、MAC等），主界面和统计都直接读取这些静态字段
		DeviceInfo.initDeviceInfo(context.getApplicationContext());
	}
}
