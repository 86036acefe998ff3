/*
 * Runs a single download queue on its own thread. addHandler and postTask create a file handler
 * for each task, add a status entry and put the handler on the waiting queue. run takes handlers
 * off that queue and passes them to the shared AsyncHttpClient. Each handler moves between the
 * waiting queue, the downloading list and the paused list. mDownloadTaskStatusData holds the
 * in-memory status code and DBUtil holds the stored one. Network changes pause everything unless
 * the new connection is wifi, and handler callbacks report to the optional DownLoadCallback and,
 * when enabled, to the notification bar.
 */
package com.mo8.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.mo8.autoboot.utils.AppUtils;
import com.mo8.download.common.ApkUtil;
import com.mo8.download.common.StringUtils;
import com.mo8.download.db.DBUtil;
import com.mo8.download.http.AsyncHttpClient;
import com.mo8.download.http.AsyncHttpResponseHandler;
import com.mo8.download.http.FileHttpResponseHandler;
import com.mo8.download.log.Logger;
import com.mo8.download.netstate.NetChangeObserver;
import com.mo8.download.netstate.NetWorkUtil;
import com.mo8.download.netstate.NetworkStateReceiver;
import com.mo8.download.notification.NotificationHelper;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

/**
 * The manager is itself the worker thread. startManage starts it, and run loops until isRunning is
 * cleared.
 */
public class DownloadManager extends Thread {

	/**
	 * Created lazily by getInstance. postTask queues downloads through this field rather than
	 * through this.
	 */
	private static DownloadManager downloadManager;
	/**
	 * Holds the waiting handlers in FIFO order. The wrapper lets poll apply the concurrency cap
	 * and lets callers index into the queue.
	 */
	private handlerQueue mhandlerQueue;

	/**
	 * Holds one entry per task known to this process, with its in-memory status code: 0 when
	 * added, 1 when started or resumed, 2 when paused. Its size is what getTotalhandlerCount
	 * reports and what addHandler caps at 100.
	 */
	private ArrayList<DownloadTaskStatus> mDownloadTaskStatusData;

	private final String TAG = "DownloadManager";
	/**
	 * Holds the handlers currently passed to asyncHttpClient. Its size decides whether poll may
	 * release another waiting handler.
	 */
	private List<AsyncHttpResponseHandler> mDownloadinghandlers;
	/**
	 * Paused tasks are held here. pausehandler adds a newly built handler for the same task and
	 * url, not the interrupted one.
	 */
	private List<AsyncHttpResponseHandler> mPausinghandlers;
	/**
	 * Maps task ids to their progress-report strategies. Each handler reads its strategy lazily on
	 * its first positive-percentage progress callback.
	 */
	private HashMap<Long, DownloadStrategy> downloadStrategy;
	private AsyncHttpClient asyncHttpClient;
	private NotificationHelper notificationHelper;
	/**
	 * Set by startManage and cleared by close. Once it is false, run's loop stops.
	 */
	private Boolean isRunning = false;
	/**
	 * The download directory passed to every new handler. getRootPath falls back to
	 * DownLoadConfig.FILE_ROOT when this is empty.
	 */
	private String rootPath = "";
	private Context mContext;

	private DownLoadCallback mDownLoadCallback;

	private DBUtil dbutil;

	/**
	 * The receiver registered in the constructor reacts to this action and reads the long extra
	 * taskid and the string extra taskurl.
	 */
	public final static String NOTIFICATION_CLICK_ACTION = "com.download.notification_click_action";

	/**
	 * When false, the handler callbacks, completehandler and removeNotification(String) do not
	 * add, update or cancel notifications.
	 */
	private boolean isNotificationVisable = false;

	public boolean isNotificationVisable() {
		return isNotificationVisable;
	}

	/**
	 * @param isNotificationVisable
	 *            the isNotificationVisable to set
	 */
	public void setNotificationVisable(boolean isNotificationVisable) {
		this.isNotificationVisable = isNotificationVisable;
	}

	/**
	 * Maps urls to task ids for tasks posted or restarted in this process. deleteHandler(String)
	 * needs an entry here to reach the running handler.
	 */
	private Map<String, Long> urlTaskIdMap;

	private DownloadManager(Context context, String root) {
		rootPath = root;
		// Storing the application context ties the singleton to the application rather than to the
		// caller's component.
		mContext = context.getApplicationContext();
		dbutil = DBUtil.getInstance(mContext);
		NetworkStateReceiver.registerNetworkStateReceiver(mContext);
		NetworkStateReceiver.registerObserver(new NetChangeObserver() {

			@Override
			public void onConnect(NetWorkUtil.netType type) {
				// Any connected type other than wifi pauses queued and running work. Connecting to
				// wifi requeues every paused handler.
				if (type != NetWorkUtil.netType.wifi) {
					pauseAllHandler();
				} else {
					continueAllHandler();
				}
			}

			@Override
			public void onDisConnect() {
				pauseAllHandler();
			}

		});
		registerNotificationClickReceiver();
		mhandlerQueue = new handlerQueue();
		mDownloadinghandlers = new ArrayList<AsyncHttpResponseHandler>();
		mPausinghandlers = new ArrayList<AsyncHttpResponseHandler>();
		mDownloadTaskStatusData = new ArrayList<DownloadTaskStatus>();
		downloadStrategy = new HashMap<Long, DownloadStrategy>();
		notificationHelper = new NotificationHelper(mContext);
		urlTaskIdMap = new HashMap<String, Long>();
		asyncHttpClient = new AsyncHttpClient();
		// An empty root skips directory creation. File.mkdir creates only the last path segment,
		// so its parent must already exist.
		if (!StringUtils.isEmpty(root)) {
			File dirFile = new File(root);
			if (!dirFile.exists()) {
				dirFile.mkdir();
			}
		}
		// Called on each construction. The 14-day check inside decides whether completed records
		// are actually removed.
		cleanOutdatedDownloadedRecords();
	}

	/**
	 * Not synchronized. The context of the first call is the one kept, and contexts passed later
	 * are ignored.
	 */
	public static DownloadManager getInstance(Context context) {
		if (downloadManager == null) {
			downloadManager = new DownloadManager(context,
					DownLoadConfig.FILE_ROOT);
		}
		return downloadManager;
	}

	/**
	 * 注册通知栏点击广播
	 */
	public void registerNotificationClickReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(NOTIFICATION_CLICK_ACTION);

		mContext.getApplicationContext().registerReceiver(
				new BroadcastReceiver() {

					@Override
					public void onReceive(Context context, Intent intent) {
						// getExtras is used without a null check, so a broadcast with this action
						// must carry extras.
						if (intent.getAction().equalsIgnoreCase(
								NOTIFICATION_CLICK_ACTION)) {
							Bundle bundle = intent.getExtras();
							// Bundle.getLong returns 0 when the taskid extra is missing.
							long taskId = bundle.getLong("taskid");
							String taskUrl = bundle.getString("taskurl");
							sendFinishMessageToCallback(taskId, taskUrl);
						}

					}

					public void sendFinishMessageToCallback(long taskId,
							String taskUrl) {
						if (mDownLoadCallback != null) {
							mDownLoadCallback.sendFinishMessage(taskId,
									taskUrl);
						}

					}
				}, filter);
	}

	public String getRootPath() {
		// The fallback is stored in rootPath, so later calls return it directly.
		if (StringUtils.isEmpty(rootPath)) {
			rootPath = DownLoadConfig.FILE_ROOT;
		}
		return rootPath;
	}

	/**
	 * 下载回调函数
	 * 
	 * @param downLoadCallback
	 */
	public void setDownLoadCallback(DownLoadCallback downLoadCallback) {
		this.mDownLoadCallback = downLoadCallback;
	}

	/**
	 * 开始下载队列
	 */
	public void startManage() {
		// isRunning must be true before start, or run's loop would exit at once. Thread.start
		// throws IllegalThreadStateException on a thread that was already started.
		isRunning = true;
		this.start();
		if (mDownLoadCallback != null) {
			mDownLoadCallback.sendStartMangerMessage();
		}
	}

	/**
	 * 停止下载队列
	 */
	public void close() {
		isRunning = false;
		pauseAllHandler();
		if (mDownLoadCallback != null) {
			mDownLoadCallback.sendStopMessage();
		}
		// The interrupt ends the worker's wait in poll, and the loop then sees isRunning false.
		this.interrupt();
	}

	/**
	 * 是否下载队列运行状态
	 */
	public boolean isRunning() {
		return isRunning;
	}

	@Override
	public void run() {
		super.run();
		// Each pass blocks in poll until a handler may start. When poll returns null, the loop
		// checks isRunning again.
		while (isRunning) {
			FileHttpResponseHandler handler = ((FileHttpResponseHandler) mhandlerQueue
					.poll());
			if (handler != null) {
				try {
					// Added to the downloading list before the download starts so the next poll
					// already counts it against the two-slot limit. An exception takes the handler
					// out of that list again, so the loop keeps serving the queue.
					synchronized (this) {
						mDownloadinghandlers.add(handler);
						getTaskRealtimeStatus(handler.getTaskId(), handler.getUrl())
								.setCurrentStatus(1);
					}
					// pausehandler and the delete methods set the interrupt flag, so it is cleared
					// before the handler starts.
					handler.setInterrupt(false);
					// From here on, the handler's onStart, onProgress, onFinish and onFailure
					// overrides report back into this manager.
					asyncHttpClient.download(handler.getUrl(), handler);
				} catch (Exception e) {
					synchronized (this) {
						mDownloadinghandlers.remove(handler);
					}
				}
			}
		}
	}

	public void cleanOutdatedDownloadedRecords() {
		long latestCleanTime = dbutil.getLatestCleanTime();
		long cur = System.currentTimeMillis();
		// 记录保留14天
		if ((cur - latestCleanTime) >= 1209600000L) {
			// Reached once at least 1,209,600,000 ms (14 × 86,400,000) have passed since the
			// stored clean time. A clean 15 days ago qualifies, while one 13 days ago does not.
			dbutil.removeCompletedDownloadTask();
		}
	}

	/**
	 * Requeues each uncompleted database task with its stored strategy and maps its url to its id.
	 * addHandler quietly skips urls that are already queued or downloading.
	 */
	public void restartUnCompletedTask() {
		List<DownloadTask> list = dbutil.findUnCompletedTask();
		if (list != null) {
			if (list.size() > 0) {
				for (DownloadTask task : list) {
					// Restores the strategy JSON text that postTask stored with the task.
					DownloadStrategy ds = DownloadStrategy.parseFromJsonString(task
							.getDownloadStrategy());
					long taskId = task.getId();
					String url = task.getUrl();
					addHandler(taskId, url, ds);
					urlTaskIdMap.put(url, taskId);
				}
			}
		}
	}

	public List<DownloadTask> getAllDownloadTask() {
		return dbutil.findAllDownTask();
	}

	public int getUnCompletedCount() {
		return dbutil.findUnCompletedTaskCount();
	}

	/**
	 * 增加一个下载任务
	 */
	public synchronized void addHandler(long taskId, String url, DownloadStrategy ds) {
		// 如果队列中任务达到100,不再添加新任务
		if (this.getTotalhandlerCount() >= 100) {

			// Only the callback hears about the full list. Without a callback the task is dropped
			// and nothing is logged.
			if (mDownLoadCallback != null) {
				mDownLoadCallback.sendFailureMessage(taskId, url, "任务列表已满");
				Logger.d(TAG, "任务列表已满");
			}
			return;
		}

		// Duplicates are matched by url against the downloading list and the waiting queue only. A
		// paused handler with the same url does not block the add.
		if (TextUtils.isEmpty(url) || hasHandler(taskId, url)) {
			Logger.d(TAG, "任务中存在这个任务,或者任务不满足要求");
			return;
		}

		try {
			// A MalformedURLException from the handler constructor is only printed, and the task
			// gets no queue or status entry.
			AsyncHttpResponseHandler handler = newAsyncHttpResponseHandler(
					taskId, url);
			addHandler(handler, ds);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Broadcasts the add, queues the handler, creates its status entry with code 0 and stores the
	 * strategy, then starts the worker if needed. Its only caller is the synchronized public
	 * addHandler, so it runs under the manager lock.
	 */
	private void addHandler(AsyncHttpResponseHandler handler, DownloadStrategy ds) {
		FileHttpResponseHandler fhandler = (FileHttpResponseHandler) handler;
		broadcastAddHandler(fhandler.getTaskId(), fhandler.getUrl());
		mhandlerQueue.offer(handler);
		mDownloadTaskStatusData.add(new DownloadTaskStatus(fhandler.getTaskId(),
				fhandler.getUrl())
				.setCurrentStatus(0));
		if (ds != null) {
			downloadStrategy.put(fhandler.getTaskId(), ds);
		}
		// Starts the worker on the first add. While the worker is alive, later adds only enqueue.
		if (!this.isAlive()) {
			startManage();
		}
	}

	private void broadcastAddHandler(long taskId, String url) {
		broadcastAddHandler(taskId, url, false);
	}

	private void broadcastAddHandler(long taskId, String url,
			boolean isInterrupt) {
		if (mDownLoadCallback != null) {
			mDownLoadCallback.sendAddMessage(taskId, url, false);
		}
	}

	/**
	 * 是否包含这个任务
	 */
	public synchronized boolean hasHandler(long taskId, String url) {
		// Matches by url only, and taskId plays no part in the search.
		for (int i = 0; i < mDownloadinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mDownloadinghandlers
					.get(i);
			if (handler.getUrl().equals(url)) {
				return true;
			}
		}
		for (int i = 0; i < mhandlerQueue.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mhandlerQueue
					.get(i);
			if (handler.getUrl().equals(url)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Positions index the downloading list first, then the waiting queue. For example, with 2
	 * downloading, position 3 returns the second waiting handler, and a position past both returns
	 * null.
	 */
	public synchronized AsyncHttpResponseHandler gethandler(int position) {
		if (position < mDownloadinghandlers.size()) {
			return mDownloadinghandlers.get(position);
		} else {
			return mhandlerQueue.get(position - mDownloadinghandlers.size());
		}
	}

	/**
	 * 所有任务数量
	 */
	public int getTotalhandlerCount() {
		// Counts status entries, not handlers, so paused tasks count toward the 100-task cap as
		// well.
		return mDownloadTaskStatusData.size();
	}

	public void checkUncompletehandlers() {
	}

	/**
	 * 暂停所有任务
	 */
	public synchronized void pauseAllHandler() {
		// Moves each waiting handler to the paused list. The i-- undoes the removal so index 0 is
		// read again until the queue is empty.
		for (int i = 0; i < mhandlerQueue.size(); i++) {
			AsyncHttpResponseHandler handler = mhandlerQueue.get(i);
			mhandlerQueue.remove(handler);
			mPausinghandlers.add(handler);
			i--;
		}
		// pausehandler removes each handler from mDownloadinghandlers, so i-- keeps reading index
		// 0. Each task's current percentage is written to the database on the way.
		for (int i = 0; i < mDownloadinghandlers.size(); i++) {
			AsyncHttpResponseHandler handler = mDownloadinghandlers.get(i);
			if (handler != null) {
				pausehandler(handler,
						getProgressFromHandler((FileHttpResponseHandler) handler));
				i--;
			}
		}
	}

	/**
	 * 删除任务
	 */
	public synchronized void deleteHandler(long taskId) {
		// Matches by task id, and the loop stops after the first downloading match.
		for (int i = 0; i < mDownloadinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mDownloadinghandlers
					.get(i);
			if (handler != null && handler.getTaskId() == taskId) {
				File file = handler.getFile();
				if (file.exists()) {
					file.delete();
				}
				File tempFile = handler.getTempFile();
				if (tempFile.exists()) {
					tempFile.delete();
				}
				// The files are deleted before the interrupt, and the handler leaves the
				// downloading list, so its finish completes nothing.
				handler.setInterrupt(true);
				mDownloadinghandlers.remove(handler);
				break;
			}
		}

		// Waiting and paused entries for the task are dropped from their lists without touching
		// any files.
		for (int i = 0; i < mhandlerQueue.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mhandlerQueue
					.get(i);
			if (handler != null && handler.getTaskId() == taskId) {
				mhandlerQueue.remove(handler);
			}
		}
		for (int i = 0; i < mPausinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mPausinghandlers
					.get(i);
			if (handler != null && handler.getTaskId() == taskId) {
				mPausinghandlers.remove(handler);
			}
		}
		// The task is removed from the downloading, waiting and paused lists, its status entry and
		// the database.
		removeRealtimeStatus(taskId, null);
		dbutil.deleteDownload(taskId);
	}

	/**
	 * Finds the task through urlTaskIdMap. Without a mapping, only the url's status entry and
	 * database row are removed.
	 */
	public synchronized void deleteHandler(String url) {
		if (urlTaskIdMap.containsKey(url)) {
			long taskId = urlTaskIdMap.get(url);
			for (int i = 0; i < mDownloadinghandlers.size(); i++) {
				FileHttpResponseHandler handler = (FileHttpResponseHandler) mDownloadinghandlers
						.get(i);
				if (handler != null && handler.getTaskId() == taskId) {
					File file = handler.getFile();
					if (file.exists()) {
						file.delete();
					}
					File tempFile = handler.getTempFile();
					if (tempFile.exists()) {
						tempFile.delete();
					}
					handler.setInterrupt(true);
				}
			}

			for (int i = 0; i < mhandlerQueue.size(); i++) {
				FileHttpResponseHandler handler = (FileHttpResponseHandler) mhandlerQueue
						.get(i);
				if (handler != null && handler.getTaskId() == taskId) {
					mhandlerQueue.remove(handler);
				}
			}
			for (int i = 0; i < mPausinghandlers.size(); i++) {
				FileHttpResponseHandler handler = (FileHttpResponseHandler) mPausinghandlers
						.get(i);
				if (handler != null && handler.getTaskId() == taskId) {
					mPausinghandlers.remove(handler);
				}
			}
			// Clears the database row, status entry, url mapping and notification for the resolved
			// task.
			dbutil.deleteDownload(taskId);
			removeRealtimeStatus(url);
			urlTaskIdMap.remove(url);
			this.removeNotification(taskId);
			return;
		}
		this.removeRealtimeStatus(url);
		dbutil.deleteDownload(url);
	}

	/**
	 * Deletes the file at path only when isDeleteApkFile is set, then always removes the database
	 * row. No queue, list or status entry is changed.
	 */
	public synchronized void deleteHandlerFile(long taskId, String path,
			boolean isDeleteApkFile) {
		if (isDeleteApkFile) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
		dbutil.deleteDownload(taskId);

	}

	/**
	 * Empties all three handler collections with the same index-rewind pattern and deletes files
	 * only for downloading handlers. It then clears the status list and url map, leaving database
	 * rows in place.
	 */
	public synchronized void deleteAllHandler() {
		for (int i = 0; i < mDownloadinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mDownloadinghandlers
					.get(i);
			if (handler != null) {
				File file = handler.getFile();
				if (file.exists()) {
					file.delete();
				}
				File tempFile = handler.getTempFile();
				if (tempFile.exists()) {
					tempFile.delete();
				}
				handler.setInterrupt(true);
				mDownloadinghandlers.remove(handler);
				i--;
			}
		}

		for (int i = 0; i < mhandlerQueue.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mhandlerQueue
					.get(i);
			if (handler != null) {
				mhandlerQueue.remove(handler);
				i--;
			}
		}
		for (int i = 0; i < mPausinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mPausinghandlers
					.get(i);
			if (handler != null) {
				mPausinghandlers.remove(handler);
				i--;
			}
		}
		mDownloadTaskStatusData.clear();
		urlTaskIdMap.clear();
	}

	/**
	 * 暂停任务
	 */
	private synchronized void pausehandler(AsyncHttpResponseHandler handler,
			int progress) {
		// Casting null succeeds in Java, so a null handler simply skips the body.
		FileHttpResponseHandler fileHttpResponseHandler = (FileHttpResponseHandler) handler;
		if (handler != null) {
			long taskId = fileHttpResponseHandler.getTaskId();
			String url = fileHttpResponseHandler.getUrl();
			// The flag is set first so the running download stops. The paused list then receives a
			// new handler object for the same task and url.
			fileHttpResponseHandler.setInterrupt(true);
			try {
				mDownloadinghandlers.remove(handler);// 如果正在下载，先停止下载
				AsyncHttpResponseHandler newhandler = newAsyncHttpResponseHandler(
						taskId, url);
				mPausinghandlers.add(newhandler);// 停止下载以后加入到暂停队列中
				getTaskRealtimeStatus(taskId, url).setCurrentStatus(2);
				// The percentage is stored only when positive, because syncDownloadStatusWithDB
				// picks its database overload by progress.
				syncDownloadStatusWithDB(taskId, 2, null, null, progress);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 通过Url继续任务
	 */
	public synchronized void continueHandler(String url) {
		// Resumes only the first paused handler with a matching url. If none matches, nothing
		// happens.
		for (int i = 0; i < mPausinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mPausinghandlers
					.get(i);
			if (handler != null) {
				if (handler.getUrl().equals(url)) {
					continuehandler(handler);
					return;
				}
			}
		}
	}

	/**
	 * 继续任务
	 */
	public synchronized void continuehandler(AsyncHttpResponseHandler handler) {
		// The handler goes to the tail of the waiting queue, and code 1 is written right away,
		// before the worker starts it. Progress 0 selects the database update without a progress
		// argument.
		if (handler != null) {
			mPausinghandlers.remove(handler);
			mhandlerQueue.offer(handler);
			FileHttpResponseHandler fileHttpResponseHandler = (FileHttpResponseHandler) handler;
			getTaskRealtimeStatus(fileHttpResponseHandler.getTaskId(),
					fileHttpResponseHandler.getUrl()).setCurrentStatus(1);
			syncDownloadStatusWithDB(fileHttpResponseHandler.getTaskId(),
					1, null, null, 0);
		}
	}

	/**
	 * 继续所有任务
	 */
	public synchronized void continueAllHandler() {
		if (mPausinghandlers.size() != 0) {
			// Iterates over a copy because continuehandler removes each handler from
			// mPausinghandlers.
			for (AsyncHttpResponseHandler handler : new ArrayList<AsyncHttpResponseHandler>(
					mPausinghandlers)) {
				continuehandler(handler);
			}
		}
	}

	/**
	 * 下载完成后移除Handler
	 */
	public synchronized void completehandler(AsyncHttpResponseHandler handler) {
		// Only handlers still in the downloading list are completed. A paused handler, or one that
		// deleteHandler(long) or deleteAllHandler took out, has already left that list.
		if (mDownloadinghandlers.contains(handler)) {
			mDownloadinghandlers.remove(handler);// 如果已经完成，从下载队列中移除
			// The status removal, the DB update to 8 and the notification work below run with or
			// without a callback; only the finish message needs one.
			FileHttpResponseHandler fhandler = (FileHttpResponseHandler) handler;
			long taskId = fhandler.getTaskId();
			String url = fhandler.getUrl();
			removeRealtimeStatus(taskId, url);
			// The path is built from FILE_ROOT and the url's file name rather than from rootPath.
			String apkSavePath = DownLoadConfig.FILE_ROOT
					+ StringUtils.getOriginalFileNameFromUrl(url);
			Object[] apkinfos = null;
			// The result is read as [package name, icon]. A failure leaves it null, and both
			// values below fall back to null.
			try {
				apkinfos = ApkUtil.fetchApkFileInfo(mContext, apkSavePath);
			} catch (Exception e) {
			}
			// Status 8 with progress 100 is written here. postTask treats a row with status 8 and
			// a file still on disk as finished.
			syncDownloadStatusWithDB(taskId, 8, apkSavePath,
					apkinfos != null ? (String) apkinfos[0] : null, 100);
			if (mDownLoadCallback != null) {
				mDownLoadCallback.sendFinishMessage(taskId, url);
			}
			if (this.isNotificationVisable()) {
				// If the file at the save path is not a valid apk, the notification is cancelled
				// instead of being shown at 100.
				if (AppUtils.isValidApk(mContext, apkSavePath)) {
					notificationHelper.updateNotification(taskId, 100, 100);
					notificationHelper
							.updateNotificationIcon(
									taskId,
									apkinfos != null ? (Drawable) apkinfos[1]
											: null);
				} else {
					notificationHelper.cancelNotification(taskId);
				}
			}
		}
	}

	/**
	 * Builds a handler that writes under rootPath, with the file name taken from the url. onStart
	 * writes status 1, onProgress reports by strategy, onFinish calls completehandler, and
	 * onFailure pauses the task and marks it failed.
	 */
	private AsyncHttpResponseHandler newAsyncHttpResponseHandler(long taskId,
			String url) throws MalformedURLException {
		AsyncHttpResponseHandler handle = new FileHttpResponseHandler(taskId,
				url, rootPath, StringUtils.getOriginalFileNameFromUrl(url)) {
			// Counts progress callbacks since the last notification refresh.
			private int times = 0;
			private int step = 1;
			// Counts the strategy messages sent so far. The next message needs the percentage to
			// reach step × stepCount.
			private int stepCount = 0;
			private int stepMax = 100;
			private DownloadStrategy ds = null;

			@Override
			public void onProgress(long totalSize, long currentSize, long speed) {

				// 每30次回调或下载完成时更新一次通知栏
				int downloadPercent = Long.valueOf(
						100 * currentSize / totalSize).intValue();
				// The percentage truncates, so 1,999 of 4,000 bytes gives 49. Without completion
				// in between, the notification refreshes on callbacks 31, 60, 90 and so on,
				// because times is reset to 0 and then incremented.
				if (times == 30 || currentSize == totalSize) {
					if (isNotificationVisable()) {
						notificationHelper.updateNotification(getTaskId(),
								downloadPercent, downloadPercent);
					}
					times = 0;
				}
				times++;

				if (mDownLoadCallback != null) {

					if (downloadPercent > 0) {
						if (ds == null) {
							ds = downloadStrategy.get(this.getTaskId());
						}
						if (ds != null) {
							// A step is used only when it lies in 1–99 and divides 100, so step 30
							// is rejected (100 % 30 is 10). Step 25 gives stepMax 4 and messages
							// once the percentage reaches 0, 25, 50 and 75, at most one per
							// callback. A jump past two thresholds therefore catches up on later
							// callbacks.
							if (ds.step >= 1 && ds.step < 100
									&& (100 % ds.step) == 0) {
								step = ds.step;
								stepMax = 100 / step;
								if (stepCount < stepMax
										&& downloadPercent >= (step * stepCount)) {
									mDownLoadCallback.sendLoadMessage(
											this.getTaskId(), this.getUrl(),
											totalSize, currentSize, speed,
											downloadPercent);
									Logger.d(DownloadManager.this.TAG, "stepCount:" + stepCount);
									stepCount++;
								}
							}
						}
						// In debug builds every positive-percentage callback is also reported, on
						// top of any strategy message.
						if (DownLoadConfig.DEBUG) {
							mDownLoadCallback
									.sendLoadMessage(this.getTaskId(),
											this.getUrl(), totalSize,
											currentSize, speed, downloadPercent);
						}

					}

				}
			}

			@Override
			public void onSuccess(String content) {
				if (mDownLoadCallback != null) {
					mDownLoadCallback
							.sendSuccessMessage(this.getTaskId(), this.getUrl());
				}
			}

			@Override
			public void onFinish() {
				completehandler(this);
			}

			@Override
			public void onStart() {
				if (mDownLoadCallback != null) {
					mDownLoadCallback
							.sendStartMessage(this.getTaskId(), this.getUrl());
				}
				// Reads the stored row first. A missing row, or one with status 2, gets no
				// notification and no status write on start.
				DownloadTask downloadTask = getDownloadedTaskInfo(this
						.getTaskId());
				if (downloadTask != null
						&& downloadTask.getStatus() != 2) {
					if (isNotificationVisable()) {
						// 通知栏显示
						notificationHelper.addNotification(this.getTaskId(),
								-1,
								StringUtils.getOriginalFileNameFromUrl(getUrl()),
								downloadTask.getCnname(), this.getUrl());
					}
					syncDownloadStatusWithDB(this.getTaskId(), 1, null, null,
							0);
				}
			}

			@Override
			public void onFailure(Throwable error) {
				// A null error is ignored. Otherwise pauseTask moves a downloading handler to the
				// paused list with in-memory status 2, then failureTask writes database status 5,
				// so memory says 2 while the database says 5.
				if (error != null) {
					Logger.d(DownloadManager.this.TAG, "Throwable:" + error.getMessage());
					error.printStackTrace();
					Logger.d(DownloadManager.this.TAG, "[hot track]===onFailed==point 9==");
					// 出错时把任务暂停，把任务信息写入数据库
					DownloadManager.this.pauseTask(getTaskId());
					DownloadManager.this.failureTask(getTaskId());
					if (mDownLoadCallback != null) {
						mDownLoadCallback.sendFailureMessage(this.getTaskId(),
								this.getUrl(), error.getMessage());
					}
				}
			}
		};
		return handle;
	}

	/**
	 * 是否是等待中的任务
	 */
	private boolean isWaitingTask(String url) {
		// Matches by url against the waiting queue only.
		boolean isWaitingTask = false;
		for (int i = 0; i < mhandlerQueue.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mhandlerQueue
					.get(i);
			if (handler.getUrl().equals(url)) {
				isWaitingTask = true;
				break;
			}
		}

		return isWaitingTask;
	}

	/**
	 * 是否是暂停中的任务
	 */
	private boolean isPausingTask(String url) {
		boolean isPausingTask = false;
		for (int i = 0; i < mPausinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mPausinghandlers
					.get(i);

			if (handler.getUrl().equals(url)) {
				isPausingTask = true;
				break;
			}
		}

		return isPausingTask;
	}

	/**
	 * 是否是下载中的任务
	 */
	private boolean isDownloadingTask(String url) {
		boolean isDownloadingTask = false;
		for (int i = 0; i < mDownloadinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mDownloadinghandlers
					.get(i);

			if (handler.getUrl().equals(url)) {
				isDownloadingTask = true;
				break;
			}
		}
		return isDownloadingTask;
	}

	private void removeRealtimeStatus(long taskId, String url) {
		// Removes only the first entry whose id matches or whose url equals the given one. Since
		// String.equals(null) is false, a null url matches by id alone.
		for (int i = 0; i < mDownloadTaskStatusData.size(); i++) {
			DownloadTaskStatus status = mDownloadTaskStatusData.get(i);
			if (status.getTaskId() == taskId || status.getUrl().equals(url)) {
				mDownloadTaskStatusData.remove(i);
				break;
			}
		}
	}

	private void removeRealtimeStatus(String url) {
		// Removes only the first entry whose url equals the given one.
		for (int i = 0; i < mDownloadTaskStatusData.size(); i++) {
			DownloadTaskStatus status = mDownloadTaskStatusData.get(i);
			if (status.getUrl().equals(url)) {
				mDownloadTaskStatusData.remove(i);
				break;
			}
		}
	}

	private DownloadTaskStatus getTaskRealtimeStatus(long taskId, String url) {
		// Returns the first entry that matches either key. postTask looks up by url with id 0, and
		// getDownloadTaskStatus looks up by id with a null url.
		for (int i = 0; i < mDownloadTaskStatusData.size(); i++) {
			DownloadTaskStatus status = mDownloadTaskStatusData.get(i);
			if (status.getTaskId() == taskId || status.getUrl().equals(url)) {
				return status;
			}
		}
		return null;
	}

	private void syncDownloadStatusWithDB(long taskId, int status,
			String savePath, String packageName, int progress) {
		// A non-positive progress selects the overload without progress. Callers pass 0 to change
		// only status, path and package name.
		if (progress <= 0) {
			dbutil.updateDownload(taskId, null, null, null, status, -1,
					savePath, packageName);
		} else {
			dbutil.updateDownload(taskId, null, null, null, status, -1,
					savePath, packageName, progress);
		}
	}

	/**
	 * 创建下载任务，任务已存在时返回已有的任务信息
	 */
	public synchronized DownloadTask postTask(String url, String cnname,
			String packageName, JSONObject downloadStrategy, String iconURL,
			String versionName) {
		Logger.d(TAG, "postTask::" + url + "|" + cnname + "|" + packageName
				+ "|" + downloadStrategy);
		DownloadTask returnObj = new DownloadTask(url, cnname);
		// A live status entry wins, and the returned object then carries only the url, the name
		// and that status.
		DownloadTaskStatus istatus = getTaskRealtimeStatus(0, url);
		if (istatus != null) {
			returnObj.setStatus(istatus.getCurrentStatus());
		} else {
			DownloadTask entity = dbutil.findDownloadByUrl(url);
			if (entity != null) {
				// A completed task whose file still exists is returned with its save path. If the
				// file is gone, the row is reset to status 0 and the download is queued again
				// under the same id.
				if (entity.getStatus() == 8) {
					File file = new File(DownLoadConfig.FILE_ROOT
							+ entity.getName());
					if (file.exists()) {
						entity.setSavepath(DownLoadConfig.FILE_ROOT
								+ entity.getName());
					} else {
						long taskId = entity.getId();
						syncDownloadStatusWithDB(taskId, 0, null,
								null, 0);
						downloadManager.addHandler(taskId, url,
								(downloadStrategy != null ? DownloadStrategy
										.parseFromJsonObject(downloadStrategy)
										: null));
						returnObj.setId(taskId).setStatus(0);
					}
				} else {
					// Any other stored status is reported as 5 on the returned object only.
					// Nothing is queued or written for it.
					entity.setStatus(5)
							.setSavepath(
									DownLoadConfig.FILE_ROOT + entity.getName());
				}

				// Every branch with an existing row maps the url to the row id and returns that
				// row.
				urlTaskIdMap.put(url, entity.getId());
				return entity;
			} else {
				// Inserts a new row with the strategy stored as JSON text. The returned id is used
				// to queue the download and to build the returned object.
				long taskId = dbutil.insertDownload(
						StringUtils.getOriginalFileNameFromUrl(url), cnname,
						url, packageName, downloadStrategy != null ? downloadStrategy
								.toString() : null, iconURL, versionName);
				Logger.d(TAG, "new taskid=" + taskId);
				downloadManager.addHandler(taskId, url,
						(downloadStrategy != null ? DownloadStrategy
								.parseFromJsonObject(downloadStrategy) : null));
				returnObj.setId(taskId).setStatus(0);
			}
		}
		urlTaskIdMap.put(url, returnObj.getId());
		return returnObj;
	}

	public synchronized int getDownloadTaskStatus(long taskId) {
		// Returned when neither a status entry nor a database row exists for the id.
		int status = 6;
		DownloadTaskStatus istatus = getTaskRealtimeStatus(taskId, null);
		if (istatus != null) {
			status = istatus.getCurrentStatus();
		} else {
			DownloadTask entity = dbutil.fetchOneDownload(taskId);
			if (entity != null) {
				status = entity.getStatus();
			}
		}
		return status;
	}

	public synchronized DownloadTask getDownloadedTaskInfo(long id) {
		// Returns the stored row, with progress replaced by the live percentage when a downloading
		// handler has the same url and a known total. For example, 3 MB of 12 MB gives 25.
		DownloadTask entity = dbutil.fetchOneDownload(id);
		if (entity != null) {
			for (int i = 0; i < mDownloadinghandlers.size(); i++) {
				FileHttpResponseHandler fh = (FileHttpResponseHandler) mDownloadinghandlers
						.get(i);
				if (fh.getUrl().equals(entity.getUrl())) {
					if (fh.getTotalSize() != 0) {
						int downloadPercent = Long.valueOf(
								100 * fh.getDownloadSize() / fh.getTotalSize())
								.intValue();
						entity.setProgress(downloadPercent);
					}

					return entity;
				}
			}
		}

		return entity;
	}

	public synchronized DownloadTask getDownloadedTaskInfo(String url) {
		// Works like the id overload but finds the row by url.
		DownloadTask entity = dbutil.findDownloadByUrl(url);
		if (entity != null) {
			for (int i = 0; i < mDownloadinghandlers.size(); i++) {
				FileHttpResponseHandler fh = (FileHttpResponseHandler) mDownloadinghandlers
						.get(i);
				if (fh.getUrl().equals(entity.getUrl())) {
					if (fh.getTotalSize() != 0) {
						int downloadPercent = Long.valueOf(
								100 * fh.getDownloadSize() / fh.getTotalSize())
								.intValue();
						entity.setProgress(downloadPercent);
					}

					return entity;
				}
			}

			return entity;
		}
		return entity;
	}

	public boolean getDownloadedPackageNameInfo(String packageName) {
		return dbutil.isDownloadByPackageName(packageName);
	}

	/**
	 * Writes database status 5 and leaves progress unchanged. Within this class it is called only
	 * from onFailure.
	 */
	private synchronized void failureTask(long taskId) {
		syncDownloadStatusWithDB(taskId, 5, null, null, 0);
	}

	public synchronized void pauseTask(long taskId) {
		// Pauses only a handler that is currently downloading. Waiting or paused tasks with this
		// id are left alone.
		for (int i = 0; i < mDownloadinghandlers.size(); i++) {
			FileHttpResponseHandler handler = (FileHttpResponseHandler) mDownloadinghandlers
					.get(i);
			if (handler != null && handler.getTaskId() == taskId) {
				pausehandler(handler, getProgressFromHandler(handler));
				break;
			}
		}
	}

	public synchronized int getProgressFromHandler(FileHttpResponseHandler handler) {
		// Gives a truncated integer percentage, or 0 while the total size is unknown. For example,
		// 500 of 2,000 bytes gives 25.
		int downloadPercent = 0;
		if (handler.getTotalSize() != 0) {
			downloadPercent = Long.valueOf(
					100 * handler.getDownloadSize() / handler.getTotalSize())
					.intValue();
			return downloadPercent;
		}
		return downloadPercent;
	}

	public void removeNotification(String packageName) {
		// Finds the task by package name and cancels its notification only when notifications are
		// enabled.
		DownloadTask downloadtask = dbutil
				.findDownloadByPackageName(packageName);
		if (downloadtask != null && isNotificationVisable()) {
			notificationHelper.cancelNotification(downloadtask.getId());
		}
	}

	public void removeNotification(long taskID) {
		notificationHelper.cancelNotification(taskID);
	}

	public Context getContext() {
		return mContext;
	}

	public void setContext(Context context) {
		// Stores the context as given, without converting it to the application context. Receivers
		// registered earlier are unaffected.
		mContext = context;
	}

	/**
	 * Wraps a LinkedList so the worker can poll under the cap and callers can read and remove
	 * entries by position.
	 */
	private class handlerQueue {
		private Queue<AsyncHttpResponseHandler> handlerQueue = new LinkedList<AsyncHttpResponseHandler>();

		public handlerQueue() {

		}

		public void offer(AsyncHttpResponseHandler handler) {
			handlerQueue.offer(handler);
		}

		/**
		 * Blocks until a slot is free and a handler is waiting, checking once a second, and
		 * returns null only when the worker is interrupted (close). The size check against
		 * mDownloadinghandlers is what caps concurrent downloads at 2.
		 */
		public AsyncHttpResponseHandler poll() {
			while (true) {
				// 最多同时下载2个任务
				synchronized (DownloadManager.this) {
					if (mDownloadinghandlers.size() < 2) {
						AsyncHttpResponseHandler poller = handlerQueue
								.poll();
						if (poller != null) {
							return poller;
						}
					}
				}
				try {
					Thread.sleep(1000L);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return null;
				}
			}
		}

		public AsyncHttpResponseHandler get(int position) {
			// Positions at or past the end return null instead of throwing. Negative positions
			// reach LinkedList.get, which throws.
			if (position >= size()) {
				return null;
			}
			return ((LinkedList<AsyncHttpResponseHandler>) handlerQueue)
					.get(position);
		}

		public int size() {
			return handlerQueue.size();
		}

		public boolean remove(int position) {
			// Resolves the position first and then removes by object, so the first equal handler
			// is the one removed.
			return handlerQueue.remove(get(position));
		}

		public boolean remove(AsyncHttpResponseHandler handler) {
			return handlerQueue.remove(handler);
		}
	}
}
