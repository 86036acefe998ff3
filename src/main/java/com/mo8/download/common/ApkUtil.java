/*
 * Reads the package name and icon from an APK file on disk through PackageManager, without
 * installing it.
 */
package com.mo8.download.common;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class ApkUtil {

	/**
	 * 读取安装包信息
	 * 
	 * @return {包名, 图标Drawable}，不是有效的安装包时返回null
	 */
	public static Object[] fetchApkFileInfo(Context context, String path) {
		PackageManager pm = context.getPackageManager();
		// Flags 0 ask for basic package info only; the result is null when the file is missing or
		// cannot be parsed.
		PackageInfo info = pm.getPackageArchiveInfo(path, 0);
		if (info == null) {
			return null;
		}
		ApplicationInfo ai = info.applicationInfo;
		// 未安装的包需要指定路径才能读到图标
		ai.sourceDir = path;
		ai.publicSourceDir = path;
		// Index 0 holds the package name as a String, index 1 the icon as a Drawable.
		return new Object[] { info.packageName, pm.getApplicationIcon(ai) };
	}
}
