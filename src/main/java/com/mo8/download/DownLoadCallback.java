/*
 * Bridge between download worker threads and the UI. Each send… method posts the matching on… call
 * to the main looper. Subclasses override the on… hooks, which do nothing by default.
 */
package com.mo8.download;

import android.os.Handler;
import android.os.Looper;

/**
 * 下载回调：DownloadManager在工作线程调用send...Message，对应的on...方法在主线程执行
 */
public class DownLoadCallback {

	/**
	 * Built on the main looper, so whichever thread posts to it, the posted runnables run on the
	 * main thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	// 下载队列启动、添加任务、下载成功和队列停止的消息界面不关心，不转发

	public void sendStartMangerMessage() {
	}

	public void sendAddMessage(long taskId, String url, boolean isInterrupt) {
	}

	public void sendSuccessMessage(long taskId, String url) {
	}

	public void sendStopMessage() {
	}

	/**
	 * The lambdas capture the arguments as they were at posting time. Posts are run in the order
	 * they were made, so start, progress and finish keep their order.
	 */
	public void sendStartMessage(long taskId, String url) {
		handler.post(() -> onStart(taskId, url));
	}

	public void sendLoadMessage(long taskId, String url, long totalSize,
			long currentSize, long speed, int progress) {
		handler.post(() -> onLoading(taskId, url, totalSize, currentSize, speed, progress));
	}

	public void sendFailureMessage(long taskId, String url, String strMsg) {
		handler.post(() -> onFailure(taskId, url, strMsg));
	}

	public void sendFinishMessage(long taskId, String url) {
		handler.post(() -> onFinish(taskId, url));
	}

	/**
	 * Hook for subclasses, run on the main thread; the default does nothing.
	 */
	public void onStart(long id, String url) {
	}

	public void onLoading(long id, String url, long totalSize, long currentSize,
			long speed, int progress) {
	}

	public void onFailure(long id, String url, String strMsg) {
	}

	public void onFinish(long id, String url) {
	}
}
