/*
 * Shows one progress notification per download task and keeps its builder so later calls can
 * change it. addNotification builds the notification, whose tap sends the click broadcast with the
 * task id and URL, and stores the builder under the task id. updateNotification and
 * updateNotificationIcon change that stored builder and post it again, doing nothing for ids
 * without one. cancelNotification drops the builder and removes the notification. The task id,
 * cast to int, is both the notification id and the PendingIntent request code.
 */
package com.mo8.download.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Build;

import com.mo8.download.DownloadManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知栏显示下载任务，点击时发出DownloadManager.NOTIFICATION_CLICK_ACTION广播
 */
public class NotificationHelper {

	private static final String CHANNEL = "download";
	private final Context context;
	private final NotificationManager manager;
	private final Map<Long, Notification.Builder> builders = new HashMap<Long, Notification.Builder>();

	public NotificationHelper(Context context) {
		this.context = context;
		manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= 26) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL,
					"下载", NotificationManager.IMPORTANCE_LOW));
		}
	}

	/**
	 * @param progress
	 *            进度，-1表示还不知道
	 */
	public void addNotification(long taskId, int progress, String fileName,
			String cnname, String url) {
		Intent intent = new Intent(DownloadManager.NOTIFICATION_CLICK_ACTION);
		intent.setPackage(context.getPackageName());
		intent.putExtra("taskid", taskId);
		intent.putExtra("taskurl", url);
		// Using the task id as the request code gives each task its own PendingIntent; with one
		// shared code, FLAG_UPDATE_CURRENT would overwrite the extras of every task's intent.
		PendingIntent pi = PendingIntent.getBroadcast(context, (int) taskId,
				intent, PendingIntent.FLAG_UPDATE_CURRENT
						| PendingIntent.FLAG_IMMUTABLE);
		Notification.Builder builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(
				context, CHANNEL) : new Notification.Builder(context);
		builder.setSmallIcon(android.R.drawable.stat_sys_download)
				.setContentTitle(cnname == null ? fileName : cnname)
				.setContentText(fileName).setContentIntent(pi)
				.setOnlyAlertOnce(true)
				.setProgress(100, Math.max(progress, 0), progress < 0);
		builders.put(taskId, builder);
		manager.notify((int) taskId, builder.build());
	}

	public void updateNotification(long taskId, int progress, int percent) {
		Notification.Builder builder = builders.get(taskId);
		if (builder == null) {
			return;
		}
		// At 100 the icon switches to the done icon, the bar is removed and a tap dismisses the
		// notification. Below 100 the bar shows progress and the info text shows percent, which is
		// passed separately.
		if (progress >= 100) {
			builder.setSmallIcon(android.R.drawable.stat_sys_download_done)
					.setProgress(0, 0, false).setAutoCancel(true)
					.setContentInfo("100%");
		} else {
			builder.setProgress(100, progress, false).setContentInfo(
					percent + "%");
		}
		manager.notify((int) taskId, builder.build());
	}

	public void updateNotificationIcon(long taskId, Drawable icon) {
		Notification.Builder builder = builders.get(taskId);
		if (builder == null || icon == null) {
			return;
		}
		// Icons without an intrinsic size report -1, so each side is raised to at least 1 pixel;
		// createBitmap rejects a zero or negative size.
		int w = Math.max(1, icon.getIntrinsicWidth());
		int h = Math.max(1, icon.getIntrinsicHeight());
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, w, h);
		icon.draw(new Canvas(bitmap));
		builder.setLargeIcon(bitmap);
		manager.notify((int) taskId, builder.build());
	}

	public void cancelNotification(long taskId) {
		builders.remove(taskId);
		manager.cancel((int) taskId);
	}
}
