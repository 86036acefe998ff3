/*
 * Writes an error log line tagged with the given class's simple name.
 */
package com.mo8.stat;

import android.util.Log;

/**
 * 日志，以调用者的类名为 tag
 */
public class AnLog {

	public static void e(Class<?> cls, String msg) {
		Log.e(cls.getSimpleName(), msg);
	}
}
