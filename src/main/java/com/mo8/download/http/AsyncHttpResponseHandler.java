/*
 * Base callback for AsyncHttpClient.download. Subclasses must live in this package, because
 * prepareRequest and handleResponse are package-private.
 */
package com.mo8.download.http;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * 一次请求的回调，由AsyncHttpClient在传输线程中依次调用：onStart，onSuccess或onFailure，最后总是onFinish
 */
public abstract class AsyncHttpResponseHandler {

	/**
	 * All four hooks run on the transfer thread, not the main thread; by default they do nothing.
	 */
	public void onStart() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error) {
	}

	public void onFinish() {
	}

	/**
	 * 连接前设置请求头
	 */
	void prepareRequest(HttpURLConnection conn) {
	}

	/**
	 * 读取响应，返回交给onSuccess的内容；中途停止时返回null
	 */
	abstract String handleResponse(HttpURLConnection conn) throws IOException;
}
