package com.mo8.stat;

import java.util.Map;

/**
 * 与统计服务器一次连接的回调，ServerThread / StasticThread 在自己的线程里调用
 */
public interface SocketCallback {

	/** 连上服务器 */
	void socketConnected();

	/** 收到应答，"Command" 为命令号，其余字段见 ServerThread */
	void socketReceive(Map<String, Object> map);

	/** 连接失败、服务器拒绝或应答无法解析 */
	void socketDisconnect();
}
