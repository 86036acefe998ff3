/*
 * Handles package added, removed, replaced and changed broadcasts. It first passes a freshly
 * loaded AppInfo to every registered AppObserver, then marks the cached package and autoboot data
 * dirty. For a newly added package it also logs an install event when the download manager knows
 * the package. On a worker thread it checks the database to decide whether to disable the
 * package's components through a root shell, and shows a toast through handler when it does.
 */
package com.mo8.autoboot.receiver;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.db.AutobootComponentInfo;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.entities.CoreApp;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.entities.WhiteAutoBoot;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.utils.AppObserver;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.action.AutobootGetAction;
import com.mo8.autoboot.utils.action.AutobootUtils;
import com.mo8.autoboot.view.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackageChangedReceiver extends BroadcastReceiver {

	private DbUtils du;
	/**
	 * Static, so observers added through addAppRemovedListener are shared by every receiver
	 * instance. They get removed, added and changed callbacks alike until the list is cleared.
	 */
	private static final List<AppObserver> APP_CHANGED_LISTENERs = new ArrayList<AppObserver>();
	private Context mContext;
	private String packageName;

	@Override
	public void onReceive(Context context, Intent intent) {
		mContext = context;
		// Strips the "package:" prefix from the data URI to get the name used for loading AppInfo;
		// packageName below takes the same URI's scheme-specific part and is used for logging and
		// the background check.
		String pkgName = intent.getDataString().replace("package:", "");
		du = DbHelper.getDbUtils(mContext);

		packageName = intent.getData().getSchemeSpecificPart();
		// 卸载包
		if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			// 通知其他应用包变化
			if (APP_CHANGED_LISTENERs.size() > 0) {
				for (AppObserver observer : APP_CHANGED_LISTENERs) {
					// Each observer gets its own load inside its own try, so a failure in one load
					// or callback is swallowed and the other observers are still notified.
					try {
						AppInfo app = AppUtils.loadAppInfo(
								mContext, pkgName);
						observer.onAppRemoved(app);
					} catch (Throwable e) {
					}
				}
			}

		}
		// 安装包
		else if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			// 通知其他应用包变化
			if (APP_CHANGED_LISTENERs.size() > 0) {
				for (AppObserver observer : APP_CHANGED_LISTENERs) {
					try {
						AppInfo app = AppUtils.loadAppInfo(
								mContext, pkgName);
						observer.onAppAdded(app);
					} catch (Throwable e) {
					}
				}
			}

			AppInfo downloadApp = AppUtils.loadAppInfo(context, pkgName);
			// Returning here also skips the flag block below, so if the new package cannot be
			// loaded, no dirty flags are set and no disable check runs.
			if (downloadApp == null)
				return;
			Mo8DownloadManager downloadManager = Mo8DownloadManager
					.createInstance(context);
			// The install event is logged only when queryDownloadPackageName returns true for the
			// package; the same map goes to both Flurry and Umeng.
			if (downloadManager
					.queryDownloadPackageName(downloadApp.getPkgName())) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("channel_id", "3002");
				map.put("current_time", String.valueOf(System
						.currentTimeMillis()));
				map.put("app_name", downloadApp.getLabel());
				map.put("package_name", downloadApp.getPkgName());
				map.put("version_code",
						String.valueOf(downloadApp.getVersionCode()));
				map.put("version_name", downloadApp.getVersionName());
				map.put("current_date", FormatUtils
						.formatDateSecond(System.currentTimeMillis()));
				FlurryAgent.logEvent("safetyinstalled_install", map);
				MobclickAgent.onEvent(mContext, "safetyinstalled_install", map);
			}
		} else {
			// Replaced, changed and any other action all lead to onAppChanged.
			if (APP_CHANGED_LISTENERs.size() > 0) {
				// 通知其他应用包变化
				for (AppObserver observer : APP_CHANGED_LISTENERs) {
					try {
						AppInfo app = AppUtils.loadAppInfo(
								mContext, pkgName);
						observer.onAppChanged(app);
					} catch (Throwable e) {
					}
				}
			}
		}
		// The actions set different flags: added and removed also mark the AppUtils package list
		// dirty, replaced does not, and changed marks only the autoboot data dirty without
		// resetting changeBySelf.
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			AppUtils.PackageInfoListDirty = true;
			AutobootGetAction.setDirty(true);
			AutobootGetAction.changeBySelf = false;
			// onReceive runs on the main thread, so the database and shell work in queryAndDis
			// goes to a separate thread.
			new Thread() {
				public void run() {
					queryAndDis(mContext, packageName);
				};
			}.start();
			Log.d("PackageInstallReceiver", packageName + "包添加");
		} else if (Intent.ACTION_PACKAGE_REPLACED
				.equals(intent.getAction())) {
			Log.d("PackageInstallReceiver", packageName + "包修改");
			AutobootGetAction.setDirty(true);
			AutobootGetAction.changeBySelf = false;
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			AppUtils.PackageInfoListDirty = true;
			AutobootGetAction.setDirty(true);
			AutobootGetAction.changeBySelf = false;
			Log.d("PackageInstallReceiver", packageName + "包移除");
		} else if (Intent.ACTION_PACKAGE_CHANGED
				.equals(intent.getAction())) {
			AutobootGetAction.setDirty(true);
			Log.d("PackageInstallReceiver", packageName + "包变化");
		}
	}

	public static void addAppRemovedListener(AppObserver observer) {
		APP_CHANGED_LISTENERs.add(observer);
	}

	public static void clearAppRemovedListener() {
		APP_CHANGED_LISTENERs.clear();
	}

	/**
	 * Built with the no-argument constructor, so it belongs to the looper of the thread that
	 * creates the receiver. queryAndDis posts to it from its worker thread, which lets the toast
	 * be shown on that looper's thread.
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.obj != null) {
				ToastUtils.showToastInstallForbid(mContext,
						"磨吧自启管家已禁止“" + msg.obj + "”自启");
			}
		};
	};

	/**
	 * Wraps an argument in single quotes and turns each embedded quote into '\'', so a'b becomes
	 * 'a'\''b' and the shell reads each name as one literal word.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	/**
	 * Runs only when parsePackage returns a package and the device is rooted. It decides whether
	 * the new package's components should be disabled, saves that choice as a DisabledAutoBoot
	 * row, disables the components by shell, force-stops the package, shows a toast and logs an
	 * analytics event.
	 */
	private void queryAndDis(Context context, String name) {
		AutobootUtils autobootUtils = AutobootUtils
				.getAutobootUtils(context);
		AutobootPackageInfo packageInfo = autobootUtils
				.parsePackage(name);
		if (packageInfo != null) {
			StringBuffer disablePkgs = new StringBuffer();
			List<String> disableNames = new ArrayList<String>();
			if (ShellUtils.hasRooted()) {
				try {
					PkgInfo pi = du.findFirst(Selector.from(PkgInfo.class)
							.where("pkgName", "=", name));
					// Package not yet in the database: unless it is listed as a CoreApp, a PkgInfo
					// is created with the package name as its label, saved as disabled, and every
					// component is queued.
					if (pi == null) {
						CoreApp ca = du.findFirst(Selector.from(CoreApp.class)
								.where("pkgName", "=", name));
						if (ca == null) {
							pi = new PkgInfo();
							pi.setPkgName(name);
							pi.setLabel(name);
							DisabledAutoBoot dab = new DisabledAutoBoot();
							dab.setPkgInfo(pi);
							dab.setUpdateTimeStamp(System.currentTimeMillis());
							du.save(dab);
							for (AutobootComponentInfo componentInfo : packageInfo
									.getComponentInfos()) {
								disableNames.add(componentInfo.getComponentName());
								disablePkgs
										.append(shellQuote(componentInfo.getComponentName()) + " ");
							}
						}
					} else {
						// Known package already marked disabled: its components are queued again
						// without saving a new row.
						DisabledAutoBoot da = du.findFirst(Selector.from(DisabledAutoBoot.class)
								.where("pkgInfoId", "=", pi.getId()));

						if (da != null) {
							for (AutobootComponentInfo componentInfo : packageInfo
									.getComponentInfos()) {
								disableNames.add(componentInfo.getComponentName());
								disablePkgs
										.append(shellQuote(componentInfo.getComponentName()) + " ");
							}
						} else {
							// Known package not yet disabled: only a suggestion value of 1 or 4
							// with no WhiteAutoBoot row leads to a new disabled record and queued
							// components.
							if (pi.isSuggestDisableAutoBoot() == 1
									|| pi.isSuggestDisableAutoBoot() == 4) {
								WhiteAutoBoot whiteAutoBoot = du
										.findFirst(Selector
												.from(WhiteAutoBoot.class)
												.where("pkgInfoId", "=",
														pi.getId()));
								if (whiteAutoBoot == null) {
									DisabledAutoBoot dab = new DisabledAutoBoot();
									dab.setPkgInfo(pi);
									dab.setUpdateTimeStamp(System
											.currentTimeMillis());
									du.save(dab);
									for (AutobootComponentInfo componentInfo : packageInfo
											.getComponentInfos()) {
										disableNames.add(componentInfo
												.getComponentName());
										disablePkgs
												.append(shellQuote(componentInfo
														.getComponentName())
														+ " ");
									}
								}
							}
						}
					}
				} catch (Throwable e) {
					// Failures are only printed; any names queued before the failure still go
					// through the disable step below.
					e.printStackTrace();
				}
				if (disablePkgs != null && disablePkgs.length() > 0) {
					// All components go in one command, for example andashi_service disable
					// 'com.x/.A' 'com.x/.B'. If that command does not succeed, each component is
					// retried on its own with pm disable.
					boolean serviceSucceeded = ShellUtils
							.runCmdWithoutResult("andashi_service disable "
									+ disablePkgs.toString());
					if (!serviceSucceeded) {
						for (String componentName : disableNames) {
							ShellUtils.runCmdWithoutResult("pm disable " + shellQuote(componentName));
						}
					}
					if (packageInfo != null) {
						// Runs after the disable commands whether or not they succeeded.
						AppUtils.forceStopPackage(packageInfo
								.getPackageName());
					}
					// 禁止成功后给出提示
					Message msg = Message.obtain();
					msg.obj = packageInfo.getLabel();
					handler.sendMessage(msg);
					// 用于记录禁止自启app的名字，版本号
					AppInfo app = AppUtils.loadAppInfo(
							mContext, name);
					// Uses the same keys as the install event in onReceive, sent under the
					// forbid_auto event name.
					Map<String, String> map = new HashMap<String, String>();
					map.put("channel_id", "3002");
					map.put("current_time", String.valueOf(System
							.currentTimeMillis()));
					map.put("app_name", app.getLabel());
					map.put("package_name", app.getPkgName());
					map.put("version_code", String.valueOf(app.getVersionCode()));
					map.put("version_name", app.getVersionName());
					map.put("current_date", FormatUtils
							.formatDateSecond(System.currentTimeMillis()));
					FlurryAgent.logEvent("forbid_auto", map);
					MobclickAgent.onEvent(context, "forbid_auto", map);

				}
			}
		}
	}

}
