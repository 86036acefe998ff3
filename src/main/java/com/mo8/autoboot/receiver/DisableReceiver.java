/*
 * Starts DisableService when a broadcast with the disable-packages action arrives, logging it
 * first; broadcasts with any other action do nothing.
 */
package com.mo8.autoboot.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.mo8.autoboot.service.DisableService;
import com.mo8.stat.AnLog;

public class DisableReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ("com.mo8.autoboot.action_disable_packages".equals(intent.getAction())) {
			AnLog.e(getClass(), "onReceive ========================= com.mo8.autoboot.action_disable_packages");
			Intent serviceIntent = new Intent(context, DisableService.class);
			 context.startService(serviceIntent);
		}
	}

}
