/*
 * Application entry point: sets up environment and network helpers, then creates the download
 * manager singleton and resumes unfinished downloads.
 */
package com.mo8.andashi.utils;

import android.app.Application;

import com.mo8.autoboot.utils.AndashiEnviroment;
import com.mo8.autoboot.utils.NetworkUtils;

public class App extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		AndashiEnviroment.init(this);
		NetworkUtils.getInstance().initNetworkUtils(this);
		Mo8DownloadManager.createInstance(this).resumeAll();
	}

}
