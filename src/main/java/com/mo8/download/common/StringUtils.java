/*
 * Small string helpers used by the download code.
 */
package com.mo8.download.common;

public class StringUtils {

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	/**
	 * url路径的最后一段（去掉查询参数），如 http://a.example/apk/x.apk?id=1 得到 x.apk
	 */
	public static String getOriginalFileNameFromUrl(String url) {
		if (isEmpty(url)) {
			return "";
		}
		// Cuts the query first, so a slash inside the query cannot move the split.
		int q = url.indexOf('?');
		String path = q >= 0 ? url.substring(0, q) : url;
		// With no slash, lastIndexOf gives -1, so the whole path is returned; a path ending in /
		// gives "".
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
