/*
 * Turns raw numbers into display strings: epoch milliseconds into dates, millisecond durations
 * into hours and minutes, and byte counts into B/K/M/G sizes. The date methods build a fresh
 * SimpleDateFormat on every call. The size methods share the static DecimalFormat fields below. No
 * method depends on another or needs any setup.
 */
package com.mo8.autoboot.utils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FormatUtils {


	/**
	 * Pattern "#0.#" keeps at most one decimal and drops a trailing zero, so 2.0 prints as "2" and
	 * 1.46 as "1.5".
	 */
	private static DecimalFormat fileSizeFormat = new DecimalFormat("#0.#");// 转换带小数
	// 转换取整
	private static DecimalFormat fileIntegerFormat = new DecimalFormat("#0");
	private static DecimalFormat fileDecimalFormat = new DecimalFormat("#0.#");// 转换取整并保留一位小数

	/**
	 * 将long值按formatStr格式转换为日期string
	 * @param dateLong
	 * @return
	 */
	public static String formatDate(long dateLong,String formatStr) {
		String result = "";
		// Uses the device's default locale and time zone, so the same millisecond value can print
		// differently on different devices.
		SimpleDateFormat sDateFormat = new SimpleDateFormat(formatStr);
		Date date = new Date(dateLong);
		result = sDateFormat.format(date);		
		return result;
	}
	
	/**
	 * 将long值转换为yyyy-MM-dd:HH:mm:ss格式的日期string
	 * @param dateLong
	 * @return
	 */
	public static String formatDateSecond(long dateLong) {
		String result = "";
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd:HH:mm:ss");
		Date date = new Date(dateLong);
		result = sDateFormat.format(date);		
		return result;
	}

	public static String formatTimeSpan(long time) {
		String result = "";

		int h = 0, m = 0;
		// Example: 5,430,000 ms gives h = 1 and leaves 1,830,000 ms, so m = 30 and the result is
		// "1小时30分". Leftover seconds are dropped, and anything under a minute gives "0小时0分".
		if (time >= 3600000) {
			h = (int) (time / (3600000));
			time = time - h * 1000L * 60 * 60;
		}
		if (time >= 60000) {
			m = (int) (time / (60000));
		}

		result = h + "小时" + m + "分";

		return result;
	}

	public static Map<String, Integer> formatTime(long time) {
		Map<String, Integer> map = new HashMap<String, Integer>();
		int h = 0, m = 0;
		if (time >= 3600000) {
			h = (int) (time / (3600000));
			time = time - h * 1000L * 60 * 60;
		}
		if (time >= 60000) {
			m = (int) (time / (60000));
		}
		map.put("h", h);
		map.put("m", m);

		return map;
	}

	public static String formatFileSize(long fileS) {// 转换文件大小
		String fileSizeString = "";
		// Zero and negative counts both print as "0M" rather than in bytes.
		if (fileS <= 0) {
			fileSizeString = "0M";
		} else if (fileS < 1024) {
			fileSizeString = fileSizeFormat.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = fileSizeFormat.format((double) fileS / 1024) + "K";
		} else if (fileS < 1048576000) {
			fileSizeString = fileSizeFormat.format((double) fileS / 1048576)
					+ "M";
		} else if (fileS < 1073741824) {
			// Sizes from 1,048,576,000 bytes up to just under 1 GiB would otherwise print as
			// "1000M" or more, so they are reported as "1G".
			fileSizeString = "1G";
		} else {
			fileSizeString = fileSizeFormat.format((double) fileS / 1073741824)
					+ "G";
		}
		return fileSizeString;
	}

	/**
	 * 单位换算
	 * 
	 * @param fileS
	 * @param isInteger
	 *            是否取整
	 * @return
	 */
	public static String formatFileSize(long fileS, boolean isInteger) {
		String fileSizeString = "";
		// With isInteger, 1536 bytes gives 1.5, which "#0" rounds half-even to "2K"; without it
		// the result is "1.5K". Unlike the one-argument version, zero gives "0B" and a negative
		// count falls into the byte branch.
		DecimalFormat df = isInteger ? fileIntegerFormat : fileDecimalFormat;
		if (fileS < 1024) {
			fileSizeString = df.format((double) fileS) + "B";
		} else if (fileS < 1048576) {
			fileSizeString = df.format((double) fileS / 1024) + "K";
		} else if (fileS < 1073741824) {
			fileSizeString = df.format((double) fileS / 1048576) + "M";
		} else {
			fileSizeString = df.format((double) fileS / 1073741824) + "G";
		}
		return fileSizeString;
	}

}
