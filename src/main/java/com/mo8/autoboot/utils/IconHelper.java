package com.mo8.autoboot.utils;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;

/**
 * The one BitmapUtils of the app. Its downloader is AppIconLoader, so display takes an icon URL,
 * an APK path or an installed package name.
 */
public class IconHelper {

	private static BitmapUtils instance;

	public synchronized static BitmapUtils getInstance(Context context) {
		if (instance == null) {
			// 用应用级Context，避免持有某个Activity
			instance = new BitmapUtils(context.getApplicationContext());
			instance.configDownloader(new AppIconLoader());
		}
		return instance;
	}
}
