package com.mo8.download;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * 下载回调：DownloadManager在工作线程调用send...Message，对应的on...方法在主线程执行
 */
public class DownLoadCallback {

	private static final int START_MANAGER = 0;
	private static final int ADD = 1;
	private static final int START = 2;
	private static final int LOADING = 3;
	private static final int SUCCESS = 4;
	private static final int FAILURE = 5;
	private static final int FINISH = 6;
	private static final int STOP = 7;

	private final Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Object[] a = (Object[]) msg.obj;
			switch (msg.what) {
			case START_MANAGER:
				onStartManager();
				break;
			case ADD:
				onAdd((Long) a[0], (String) a[1], (Boolean) a[2]);
				break;
			case START:
				onStart((Long) a[0], (String) a[1]);
				break;
			case LOADING:
				onLoading((Long) a[0], (String) a[1], (Long) a[2], (Long) a[3],
						(Long) a[4], (Integer) a[5]);
				break;
			case SUCCESS:
				onSuccess((Long) a[0], (String) a[1]);
				break;
			case FAILURE:
				onFailure((Long) a[0], (String) a[1], (String) a[2]);
				break;
			case FINISH:
				onFinish((Long) a[0], (String) a[1]);
				break;
			case STOP:
				onStop();
				break;
			}
		}
	};

	private void send(int what, Object... args) {
		handler.obtainMessage(what, args).sendToTarget();
	}

	public void sendStartMangerMessage() {
		send(START_MANAGER);
	}

	public void sendAddMessage(long taskId, String url, boolean isInterrupt) {
		send(ADD, taskId, url, isInterrupt);
	}

	public void sendStartMessage(long taskId, String url) {
		send(START, taskId, url);
	}

	public void sendLoadMessage(long taskId, String url, long totalSize,
			long currentSize, long speed, int progress) {
		send(LOADING, taskId, url, totalSize, currentSize, speed, progress);
	}

	public void sendSuccessMessage(long taskId, String url) {
		send(SUCCESS, taskId, url);
	}

	public void sendFailureMessage(long taskId, String url, String strMsg) {
		send(FAILURE, taskId, url, strMsg);
	}

	public void sendFinishMessage(long taskId, String url) {
		send(FINISH, taskId, url);
	}

	public void sendStopMessage() {
		send(STOP);
	}

	public void onStartManager() {
	}

	public void onAdd(long id, String url, boolean isInterrupt) {
	}

	public void onStart(long id, String url) {
	}

	public void onLoading(long id, String url, long totalSize, long currentSize,
			long speed, int progress) {
	}

	public void onSuccess(long id, String url) {
	}

	public void onFailure(long id, String url, String strMsg) {
	}

	public void onFinish(long id, String url) {
	}

	public void onStop() {
	}
}
