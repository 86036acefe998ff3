/*
 * Wraps the download engine in a process-wide singleton that starts, pauses, resumes and deletes
 * downloads keyed by URL, and reports their state to listeners. Engine callbacks and a
 * package-added receiver, both set up in the constructor, turn progress, completion and installs
 * into DownloadEvent objects. notifyDowloader acts only on FINISH events: it either stores the APK
 * path for silent install or launches the system installer. Task updates go to up to two UI
 * Handlers as Messages, and begin, finish and cancel changes go out as broadcasts. createInstance
 * must run before getInstance returns non-null.
 */
package com.mo8.andashi.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.SharedPrefreUtils;
import com.mo8.download.DownLoadCallback;
import com.mo8.download.DownloadManager;
import com.mo8.download.DownloadTask;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public final class Mo8DownloadManager {

	/**
	 * Maps each download URL to the silent-install flag passed to download(). onFinish reads it,
	 * and finishing, deleteDownload and deleteDownloadFile clear it; being static, it is empty
	 * again after a process restart.
	 */
	public static Map<String, Boolean> map = new HashMap<String, Boolean>();// 维护静默下载对应关系
	
	/**
	 * Optional UI targets: each updateUI call posts a Message to whichever of the two handlers is
	 * non-null, so either may be left unset.
	 */
	private Handler appListHandler;
	
	private Handler downloadListHandler;
	
	
	/**
	 * BEGIN and FINISH broadcasts carry the task URL in the "url" extra; CANCEL carries no extra.
	 */
	public static final String ACTION_DOWNLOAD_CHANGE_BEGIN = "com.mo8.appremove.action.download.change.begin";
	
	public static final String ACTION_DOWNLOAD_CHANGE_FINISH = "com.mo8.appremove.action.download.change.finish";
	
	public static final String ACTION_DOWNLOAD_CHANGE_CANCEL = "com.mo8.appremove.action.download.change.cancel";
	
	public void setAppListHandler(Handler appListHandler) {
		this.appListHandler = appListHandler;
	}
	
	
	public void setDownloadListHandler(Handler downloadListHandler) {
		this.downloadListHandler = downloadListHandler;
	}
	
	

	/**
	 * Snapshot of one download's state, passed to notifyDowloader and returned by query methods;
	 * unset fields stay null, 0 or false.
	 */
	public static final class DownloadEvent {

		public DownloadEvent() {
		}

		public boolean isSlientInstall = false;
		
		/**
		 * @describe 下载的包名
		 */
		public String mPackageName;

		/**
		 * @describe 事件类型
		 */
		public int mEventType;

		/**
		 * @describe 下载进度
		 */
		public int mProgress;

		/**
		 * @describe 下载路径
		 */
		public String mDownloadUrl;

		/**
		 * @describe 安装包路径
		 */
		public String mFilePath;

		public Button view;

		/**
		 * Serialises every field except view; any JSONException is swallowed and the object built
		 * so far is returned.
		 */
		public JSONObject getJsonObject() {
			JSONObject obj = new JSONObject();
			try {
				obj.put("package", this.mPackageName);
				obj.put("filePath", this.mFilePath);
				obj.put("url", this.mDownloadUrl);
				obj.put("event", this.mEventType);
				obj.put("progress", this.mProgress);
				obj.put("isSlientInstall", this.isSlientInstall);
			} catch (JSONException e) {
			}
			return obj;
		}

	}

	/**
	 * Codes stored in DownloadEvent.mEventType; notifyDowloader reacts only to FINISH.
	 */
	public static final class DownloadEventType {

		public static final int START = 1;

		public static final int RESUME = 2;

		public static final int PAUSE = 3;

		public static final int FINISH = 4;

		public static final int RUN = 5;

		public static final int INSTALL = 6;// 安装

		public static final int DUPLICATE = 7;

		public static final int NODOWNLOAD = 8;

	}

	/**
	 * Appends each entry as "&key=value" without encoding, in the map's iteration order, using '&'
	 * even for the first entry. Example: "a?x=1" with {k=v} gives "a?x=1&k=v". An empty map
	 * returns url unchanged.
	 */
	public static String mixUrl(String url, Map<String, String> valueParam) {

		if (!valueParam.isEmpty()) {
			Set<String> keys = valueParam.keySet();
			for (String key : keys) {
				url += ("&" + key + "=" + valueParam.get(key));
			}
		}
		return url;
	}

	/**
	 * @describe 下载引擎
	 */
	private DownloadManager mDownloadManager;

	/**
	 * @describe 单例
	 */
	private static Mo8DownloadManager sInstance;

	/**
	 * @describe 上下文
	 */
	private static Context context;

	/**
	 * @describe 设置下载引擎使用的上下文
	 */
	public void setContext(Context context) {
		// Changes only the engine's context; the static context used for broadcasts, preferences
		// and the installer stays the one given to the constructor.
		mDownloadManager.setContext(context);
	}

	/**
	 * Reached only through createInstance; the context is also kept statically because callbacks,
	 * broadcasts and the installer intent all use it.
	 */
	private Mo8DownloadManager(Context context) {
		mDownloadManager = DownloadManager.getInstance(context);
		Mo8DownloadManager.context = context;
		mDownloadManager.setDownLoadCallback(new DownLoadCallback() {

			public void onLoading(long id, String url, long process, long size, long speed, int progress) {
				// Each callback looks the task up by id and stops when it is missing or has id -1.
				// A progress tick emits a RUN event, which notifyDowloader ignores, then stores
				// the speed on the task and pushes the task to the handlers.
				DownloadTask task = mDownloadManager.getDownloadedTaskInfo(id);
				if (task == null || task.getId() == -1) {
					return;
				}

				DownloadEvent event = new DownloadEvent();
				event.mDownloadUrl = url;
				event.mProgress = progress;
				event.mFilePath = task.getSavepath();
				event.mEventType = DownloadEventType.RUN;
				event.mPackageName = task.getPackageName();

				notifyDowloader(event);

				if (task.getId() == -1) {
					return;
				}
				task.setSpeed(speed);
				// 更新UI
				updateUI(task);
			}

			public void onFinish(long id, String url) {
				DownloadTask task = mDownloadManager.getDownloadedTaskInfo(id);

				if (task == null || task.getId() == -1) {
					return;
				}
				// The finish broadcast is sent before the event is handled, so receivers get it
				// before any installer starts.
				Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_FINISH);
				intent.putExtra("url", url);
				Mo8DownloadManager.context.sendBroadcast(intent);

				DownloadEvent event = new DownloadEvent();
				event.mDownloadUrl = url;
				event.mProgress = 100;
				event.mFilePath = task.getSavepath();
				event.mEventType = DownloadEventType.FINISH;
				event.mPackageName = task.getPackageName();
				// URLs with no map entry keep isSlientInstall false and therefore go to the system
				// installer.
				if(map.containsKey(url))
				event.isSlientInstall = map.get(url);

				notifyDowloader(event);
				if (task.getId() == -1) {
					return;
				}

				updateUI(task);

				// 上报下载完成统计
				AppInfo appInfo = AppUtils.loadAppInfoFromApk(Mo8DownloadManager.context, task.getSavepath());
				// Statistics are sent only when the saved file parses as an APK; Flurry and Umeng
				// receive the same parameter map.
				if (appInfo != null) {
					HashMap<String, String> value = new HashMap<String, String>();
					value.put("channel_id", "3002");
					value.put("current_time", System.currentTimeMillis() + "");
					value.put("app_name", appInfo.getLabel());
					value.put("package_name", task.getPackageName());
					value.put("version_code", appInfo.getVersionCode() + "");
					value.put("version_name", appInfo.getVersionName());
					value.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));

					FlurryAgent.logEvent("safetyinstalled_downloadcomplete", value);
					MobclickAgent.onEvent(Mo8DownloadManager.context, "safetyinstalled_downloadcomplete", value);

				}

			}

			public void onFailure(long id, String url, String strMsg) {
				super.onFailure(id, url, strMsg);
				// Failure only refreshes the handlers: no event or broadcast is sent, and the
				// URL's silent-install entry stays in the map.
				DownloadTask task = mDownloadManager.getDownloadedTaskInfo(id);
				if (task == null || task.getId() == -1) {
					return;
				}
				updateUI(task);
			}

			@Override
			public void onStart(long id, String url) {
				super.onStart(id, url);
				Log.e("", "Strar = " + url);
			}

		});

	
		// Fires for every package install, not only ones downloaded here. It sends the package
		// name to the handlers and then an INSTALL event, which notifyDowloader does not act on.
		BroadcastReceiver receiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// For a package: data URI, the scheme-specific part is the package name.
				String pkgName = intent.getData().getSchemeSpecificPart();
				DownloadEvent event = new DownloadEvent();
				event.mPackageName = pkgName;
				Log.v("MyBroadcastReceiver", pkgName);
				updateUI(pkgName);

				event.mEventType = DownloadEventType.INSTALL;
				event.mProgress = 100;
				event.mDownloadUrl = "";
				event.mFilePath = "";

				notifyDowloader(event);
			}

		};

		IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// match nothing.
		filter.addDataScheme("package");

		context.registerReceiver(receiver, filter);
	}

	/**
	 * @describe 主动通知UI更新
	 */
	private void updateUI(DownloadTask task) {
		// Handlers receive the DownloadTask as msg.obj with what left at 0, while the package-name
		// overload sets what to 1; handlers use this to tell the two payload types apart.
		if (appListHandler != null) {
			Message msg = appListHandler.obtainMessage();
			msg.obj = task;
			msg.sendToTarget();
		}

		if (null != downloadListHandler) {
			Message msg = downloadListHandler.obtainMessage();
			msg.obj = task;
			msg.sendToTarget();
		}
	}

	/**
	 * @describe 主动通知UI更新
	 */
	private void updateUI(String pkgName) {
		if (appListHandler != null) {
			Message msg = appListHandler.obtainMessage();
			msg.obj = pkgName;
			msg.what = 1;
			msg.sendToTarget();
		}

		if (null != downloadListHandler) {
			Message msg = downloadListHandler.obtainMessage();
			msg.obj = pkgName;
			msg.what = 1;
			msg.sendToTarget();
		}
	}

	/**
	 * @describe 是否显示通知栏
	 */
	public void setNotificationVisable(boolean isShow) {
		mDownloadManager.setNotificationVisable(isShow);
	}

	/**
	 * @describe 通知
	 */
	private void notifyDowloader(DownloadEvent event) {
		// Silent FINISH events save the APK path under "slient_install_path"; the others open the
		// system installer if the file is a valid APK. In both cases the URL's silent flag and the
		// package's notification are then removed.
		if (event.mEventType == DownloadEventType.FINISH) {

			if(event.isSlientInstall) {// 静默安装：记录安装包路径
				if(context!=null)
				SharedPrefreUtils.putString(context, "slient_install_path", event.mFilePath);
			} else {
				
			// 是apk文件则跳进行安装
			if (AppUtils.isValidApk(context, event.mFilePath)) {
				Intent intent = new Intent();
				intent.setAction("android.intent.action.VIEW");
				intent.setDataAndType(Uri.parse("file://" + event.mFilePath), "application/vnd.android.package-archive");
				// A new-task flag is required to start an activity from a context that is not an
				// Activity, such as the Application passed in by App.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			}
			}
			map.remove(event.mDownloadUrl);
			mDownloadManager.removeNotification(event.mPackageName);
		} 
	}

	/**
	 * @describe 创建下载引擎
	 */
	public static Mo8DownloadManager createInstance(Context context) {
		// Lazy and unsynchronized: the first context wins, and later calls ignore their argument.
		if (sInstance == null) {
			sInstance = new Mo8DownloadManager(context);
		}
		return sInstance;
	}

	/**
	 * @describe 获得下载引擎
	 */
	public static Mo8DownloadManager getInstance() {
		// Returns null until createInstance has run.
		return sInstance;
	}

	/**
	 * @describe 下载
	 * @param downloadUrl
	 *            下载链接 url
	 */
	public void download(String downloadUrl, String appName, boolean isSlientInstall, String iconURL, String versionName, String pkgName) {
		// Reorders the arguments into the full overload, with progressStep -1.
		download(downloadUrl, pkgName, appName, -1, isSlientInstall,iconURL,versionName);
	}
	
	public void download(String downloadUrl,String appName,boolean isSlientInstall) {

		// Uses an empty package name and no icon URL or version name.
		download(downloadUrl, "", appName, -1, isSlientInstall,null,null);
	}

	

	/**
	 * Has no side effects. With no task it reports NODOWNLOAD; statuses 0, 1 and 2 give RUN with
	 * the task's progress, and 8 gives FINISH at 100. Any other status gives NODOWNLOAD at 0, so a
	 * task marked 9 by the delete methods reads as NODOWNLOAD.
	 */
	public DownloadEvent queryDownloadEvent(final String downloadUrl) {
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);

		DownloadEvent event = new DownloadEvent();
		if (task == null) {
			event.mDownloadUrl = downloadUrl;
			event.mEventType = DownloadEventType.NODOWNLOAD;
			return event;
		}
		event.mPackageName = task.getPackageName();
		event.mDownloadUrl = downloadUrl;
		event.mFilePath = task.getSavepath();

		switch (task.getStatus()) {
		case 0:
		case 1:
		case 2: {
			event.mEventType = DownloadEventType.RUN;
			event.mProgress = task.getProgress();
		}
			break;
		case 8: {
			event.mEventType = DownloadEventType.FINISH;
			event.mProgress = 100;
		}
			break;
		default: {
			event.mEventType = DownloadEventType.NODOWNLOAD;
			event.mProgress = 0;
		}
		}
		return event;
	}

	public DownloadTask queryDownloadTask(final String downloadUrl) {
		return mDownloadManager.getDownloadedTaskInfo(downloadUrl);
	}

	public boolean queryDownloadPackageName(final String pkgName) {
		return mDownloadManager.getDownloadedPackageNameInfo(pkgName);
	}

	public List<DownloadTask> queryAllDownloadTask() {
		return mDownloadManager.getAllDownloadTask();
	}

	/**
	 * @describe 得到统未完成的个数
	 */
	public int queryUnCompletedCount() {
		return mDownloadManager.getUnCompletedCount();
	}

	public void download(String downloadUrl, String pkgName, String appName, int progressStep, boolean isSlientInstall, String iconURL, String versionName) {

		// 记录下
		map.put(downloadUrl, isSlientInstall);

		JSONObject strategy = new JSONObject();
		try {
			// The strategy holds only the step; every shorter overload passes -1.
			strategy.put("step", progressStep);
		} catch (JSONException e) {
		}

		DownloadTask task = mDownloadManager.postTask(downloadUrl, appName, pkgName, strategy,iconURL,versionName);

		// If postTask returns a task with id -1, the method falls back to the task already stored
		// for this URL. If there is none, it returns without broadcasting or notifying.
		if (task.getId() == -1) {
			task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		}

		if (task == null) {
			return;
		}

		Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_BEGIN);
		intent.putExtra("url", task.getUrl());
		context.sendBroadcast(intent);

		DownloadEvent event = new DownloadEvent();
		event.mPackageName = pkgName;
		event.mDownloadUrl = downloadUrl;
		event.mFilePath = task.getSavepath();
		event.isSlientInstall = isSlientInstall;
		// Unlike queryDownloadEvent, statuses 0 to 2 yield DUPLICATE and unknown statuses yield
		// START. Status 8 yields FINISH, which makes notifyDowloader install or record the path
		// again at once.
		switch (task.getStatus()) {
		case 0:
		case 1:
		case 2: {
			event.mEventType = DownloadEventType.DUPLICATE;
			event.mProgress = task.getProgress();
		}
			break;
		case 8: {
			event.mEventType = DownloadEventType.FINISH;
			event.mProgress = 100;
		}
			break;
		default: {
			event.mEventType = DownloadEventType.START;
			event.mProgress = 0;
		}
		}

		notifyDowloader(event);

		// A task that still has id -1 is not pushed to the handlers.
		if (task.getId() == -1) {
			return;
		}
		updateUI(task);

	}

	/**
	 * @describe 暂停下载
	 */
	public void pauseDownload(String downloadUrl) {
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);

		// The URL must already have a task. The task is read again after pausing so the handlers
		// get its updated status.
		mDownloadManager.pauseTask(task.getId());
		task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		updateUI(task);
	}

	public void pauseAll() {
		mDownloadManager.pauseAllHandler();
	}

	public void resumeAll() {
		// Resumes paused handlers, then restarts unfinished tasks; App.onCreate calls this at
		// startup.
		mDownloadManager.continueAllHandler();
		mDownloadManager.restartUnCompletedTask();
	}

	/**
	 * @describe 恢复下载
	 */
	public void resumeDownload(String downloadUrl) {
		mDownloadManager.continueHandler(downloadUrl);
		// The task read after continuing may be null, in which case it is posted as a null
		// msg.obj.
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		updateUI(task);
	}

	/**
	 * @describe 取消下载
	 */
	public void deleteDownload(String downloadUrl) {
		mDownloadManager.deleteHandler(downloadUrl);
		
		// 删除静默下载标志
		map.remove(downloadUrl);
		
		// After deletion the engine may no longer hold the URL, so a placeholder task with the URL
		// and status 9 is built so the handlers still receive something to match on.
		DownloadTask task = mDownloadManager.getDownloadedTaskInfo(downloadUrl);
		if (task == null) {
			task = new DownloadTask();
			task.setUrl(downloadUrl);
			task.setStatus(9);
		}
		updateUI(task);

		Intent intent = new Intent(ACTION_DOWNLOAD_CHANGE_CANCEL);
		context.sendBroadcast(intent);

	}

	/**
	 * @describe 删除下载文件
	 */
	public void deleteDownloadFile(DownloadTask task, boolean isDelete) {
		// Deletes through the engine by id and save path, clears the silent flag, then marks the
		// caller's own task object with status 9 before posting it.
		mDownloadManager.deleteHandlerFile(task.getId(), task.getSavepath(), isDelete);
		map.remove(task.getUrl());
		task.setStatus(9);
		updateUI(task);
	}
}
