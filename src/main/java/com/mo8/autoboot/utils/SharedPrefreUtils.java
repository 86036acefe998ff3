/*
 * Stores and reads simple values in one private SharedPreferences file. The file is opened on
 * first use and kept in a static field for the rest of the process. Every public method first
 * calls getSharedPreferences, so the context passed on that first call picks the file and later
 * contexts are ignored. Keys are lowercased on write, read and remove, which makes lookups
 * case-insensitive. Writes use commit, so they are written synchronously before the method
 * returns.
 */
package com.mo8.autoboot.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

public class SharedPrefreUtils {
	private final static String ANDASHI = "andashi";
	private static SharedPreferences sp = null;

	public static void putString(Context context, String key, String value) {
		// A null or empty key is skipped silently and nothing is written.
		if (key == null || "".equals(key)) {
			return;
		}
		getSharedPreferences(context);
		try {
			sp.edit().putString(key.toLowerCase(), value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static void putBoolean(Context context, String key, Boolean value) {

		if (key == null || "".equals(key)) {
			return;
		}

		getSharedPreferences(context);
		try {
			// A null boxed value throws NullPointerException when unboxed here; the catch absorbs
			// it, so nothing is written.
			sp.edit().putBoolean(key.toLowerCase(), value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putFloat(Context context, String key, Float value) {

		if (key == null || "".equals(key)) {
			return;
		}

		getSharedPreferences(context);
		try {
			sp.edit().putFloat(key.toLowerCase(), value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putInt(Context context, String key, Integer value) {

		if (key == null || "".equals(key)) {
			return;
		}

		getSharedPreferences(context);
		try {
			sp.edit().putInt(key.toLowerCase(), value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putLong(Context context, String key, Long value) {

		if (key == null || "".equals(key)) {
			return;
		}

		getSharedPreferences(context);
		try {
			sp.edit().putLong(key.toLowerCase(), value).commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void putAll(Context context, Map<String, Object> map) {
		if (map == null || map.size() <= 0) {
			return;
		}
		getSharedPreferences(context);
		SharedPreferences.Editor edit = sp.edit();
		// Every value is saved as a String through String.valueOf, so a null value becomes "null"
		// and an Integer 5 becomes "5". Reading such a key back with getInt makes
		// SharedPreferences throw ClassCastException. The whole batch is committed once, after the
		// loop.
		for (String key : map.keySet()) {
			if (key == null || "".equals(key)) {
				continue;
			}
			try {
				edit.putString(key.toLowerCase(), String.valueOf(map.get(key)));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		edit.commit();
	}

	public static String getString(Context context, String key) {
		getSharedPreferences(context);
		// Unlike the put methods, a null key throws NullPointerException here. An absent key
		// yields "".
		return sp.contains(key.toLowerCase()) ? sp.getString(
				key.toLowerCase(), "") : "";

	}

	public static String getString(Context context, String key, String defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp.getString(
				key.toLowerCase(), defValue) : defValue;

	}

	public static Boolean getBoolean(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp.getBoolean(
				key.toLowerCase(), false) : false;
	}

	public static Boolean getBoolean(Context context, String key,
			boolean defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp.getBoolean(
				key.toLowerCase(), defValue) : defValue;
	}

	public static Float getFloat(Context context, String key) {
		getSharedPreferences(context);
		// A missing key gives -1, which cannot be told apart from a stored -1; getInt and getLong
		// use the same sentinel.
		return sp.contains(key.toLowerCase()) ? sp.getFloat(key.toLowerCase(),
				-1) : -1;
	}

	public static Float getFloat(Context context, String key, Float defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Float.valueOf(sp.getFloat(key.toLowerCase(),
				defValue)) : defValue;
	}

	public static Integer getInt(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp.getInt(key.toLowerCase(), -1)
				: -1;
	}

	public static Integer getInt(Context context, String key, Integer defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Integer.valueOf(sp.getInt(key.toLowerCase(),
				defValue)) : defValue;
	}

	public static Long getLong(Context context, String key) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? sp.getLong(key.toLowerCase(),
				-1L) : -1L;
	}

	public static Long getLong(Context context, String key, Long defValue) {
		getSharedPreferences(context);
		return sp.contains(key.toLowerCase()) ? Long.valueOf(sp.getLong(key.toLowerCase(),
				defValue)) : defValue;
	}

	public static Map<String, ?> getAll(Context context) {
		getSharedPreferences(context);
		return sp.getAll();
	}

	/**
	 * Stored under this exact spelling without lowercasing, so the generic getters and remove,
	 * which lowercase keys, address a different entry, "firststart".
	 */
	private final static String FIRST_START = "firstStart";

	/**
	 * 记录用户是否第一次打开，true:第一次
	 * 
	 * @param value
	 */
	public static void saveFirstStart(Context context, boolean value) {
		getSharedPreferences(context);
		sp.edit().putBoolean(FIRST_START, value).commit();
	}

	/**
	 * 是否为第一次打开
	 * 
	 * @return true:第一次
	 */
	public static boolean isFirstStart(Context context) {
		getSharedPreferences(context);
		// Defaults to true, so a fresh install counts as a first start until
		// saveFirstStart(context, false) is called.
		return sp.getBoolean(FIRST_START, true);
	}

	public static void remove(Context context, String key) {
		getSharedPreferences(context);
		// Lowercased like the put methods' keys.
		sp.edit().remove(key.toLowerCase()).commit();
	}

	/**
	 * Must run before any use of sp. Once sp is set the context argument is no longer consulted,
	 * and a null context on the very first call throws NullPointerException.
	 */
	public static void getSharedPreferences(Context context) {
		if (sp == null) {
			sp = context.getSharedPreferences(ANDASHI, Context.MODE_PRIVATE);
		}
	}
}
