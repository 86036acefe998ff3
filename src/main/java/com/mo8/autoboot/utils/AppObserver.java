/*
 * Callbacks for an app being added, changed or removed, each given its AppInfo.
 */
package com.mo8.autoboot.utils;

import com.mo8.autoboot.model.AppInfo;

public interface AppObserver
{
	void onAppAdded(AppInfo appInfo);

	void onAppChanged(AppInfo appInfo);

	void onAppRemoved(AppInfo appInfo);
}
