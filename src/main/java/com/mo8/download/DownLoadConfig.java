package com.mo8.download;

import android.os.Environment;

/**
 * 下载引擎配置
 */
public class DownLoadConfig {

	/**
	 * 下载文件保存目录（存储卡上一级目录，由DownloadManager创建）
	 */
	public static final String FILE_ROOT = Environment
			.getExternalStorageDirectory().getPath() + "/mo8download/";

	/**
	 * 每次进度变化都发送进度消息（界面据此显示进度和速度），并输出日志
	 */
	public static boolean DEBUG = true;
}
