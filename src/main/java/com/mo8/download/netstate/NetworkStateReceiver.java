/*
 * Forwards connectivity broadcasts to observers held in one static list.
 * registerNetworkStateReceiver registers a new receiver for CONNECTIVITY_ACTION on the application
 * context, and registerObserver appends to the list. Each broadcast looks up the type once through
 * NetWorkUtil.getAPNType, then calls onDisConnect on every observer when the type is null and
 * onConnect with it otherwise.
 */
package com.mo8.download.netstate;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import java.util.ArrayList;

/**
 * 监听网络连接变化，通知已注册的观察者
 */
public class NetworkStateReceiver extends BroadcastReceiver {

	private static final ArrayList<NetChangeObserver> observers = new ArrayList<NetChangeObserver>();

	@Override
	public void onReceive(Context context, Intent intent) {
		NetWorkUtil.netType type = NetWorkUtil.getAPNType(context);
		for (NetChangeObserver observer : observers) {
			if (type == null) {
				observer.onDisConnect();
			} else {
				observer.onConnect(type);
			}
		}
	}

	public static void registerNetworkStateReceiver(Context context) {
		context.getApplicationContext().registerReceiver(
				new NetworkStateReceiver(),
				new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	public static void registerObserver(NetChangeObserver observer) {
		observers.add(observer);
	}
}
