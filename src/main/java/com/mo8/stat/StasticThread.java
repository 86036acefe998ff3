/*
 * Same request as ServerThread, kept as its own type for requests to the info server; it adds no
 * behaviour.
 */
package com.mo8.stat;

/**
 * 发往信息服务器（info_server）的请求：检查更新(5)、令牌(6)；帧与应答格式同 ServerThread
 */
public class StasticThread extends ServerThread {

	public StasticThread(SocketCallback callback, int command) {
		super(callback, command);
	}
}
