package com.mo8.autoboot.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.mo8.autoboot.receiver.DisableReceiver;

/**
 * Schedules the repeating broadcast that DisableReceiver turns into DisableService.
 */
public class AlarmManagerUtils {

	private static final String ACTION_DISABLE_PACKAGES = "com.mo8.autoboot.action_disable_packages";

	/**
	 * 每半小时发一次禁止自启的广播。The same PendingIntent is reused, so calling this again replaces
	 * the earlier alarm instead of adding one.
	 */
	public static void startDisableService(Context context) {
		Intent intent = new Intent(ACTION_DISABLE_PACKAGES);
		intent.setClass(context, DisableReceiver.class);
		PendingIntent operation = PendingIntent.getBroadcast(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HALF_HOUR,
				AlarmManager.INTERVAL_HALF_HOUR, operation);
	}
}
