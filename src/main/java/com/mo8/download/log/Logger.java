/*
 * Writes debug logs only while DownLoadConfig.DEBUG is true; the flag is read on each call, so
 * changing it at runtime takes effect at once.
 */
package com.mo8.download.log;

import android.util.Log;

import com.mo8.download.DownLoadConfig;

public class Logger {

	public static void d(String tag, String msg) {
		if (DownLoadConfig.DEBUG) {
			Log.d(tag, msg);
		}
	}
}
