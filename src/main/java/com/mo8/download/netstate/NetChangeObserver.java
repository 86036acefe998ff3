/*
 * Callbacks for network changes: onConnect passes the type that is now connected, and onDisConnect
 * reports that no network is connected.
 */
package com.mo8.download.netstate;

/**
 * 网络状态变化的观察者
 */
public interface NetChangeObserver {

	void onConnect(NetWorkUtil.netType type);

	void onDisConnect();
}
