/*
 * Starts each download on its own thread and drives the handler's callbacks there.
 */
package com.mo8.download.http;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpClient {

	/**
	 * Used for both the connect timeout and the read timeout, in milliseconds.
	 */
	private static final int TIMEOUT = 30 * 1000;

	/**
	 * 在新线程中开始传输后立即返回
	 */
	public void download(final String url, final AsyncHttpResponseHandler handler) {
		// Each call starts a new thread; there is no pool or limit on concurrent downloads.
		new Thread("download " + url) {
			@Override
			public void run() {
				// Runs on the new thread, before any connection is made.
				handler.onStart();
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url)
							.openConnection();
					conn.setConnectTimeout(TIMEOUT);
					conn.setReadTimeout(TIMEOUT);
					// Request headers such as Range must be set before getResponseCode, which
					// opens the connection.
					handler.prepareRequest(conn);
					int code = conn.getResponseCode();
					// Error statuses are turned into an IOException so that they reach onFailure
					// below.
					if (code >= 400) {
						conn.disconnect();
						throw new IOException("HTTP " + code + " " + url);
					}
					String content = handler.handleResponse(conn);
					// A null result means the transfer was stopped, so onFailure and onSuccess are
					// both skipped and only onFinish runs.
					if (content != null) {
						handler.onSuccess(content);
					}
				} catch (Throwable e) {
					handler.onFailure(e);
				} finally {
					handler.onFinish();
				}
			}
		}.start();
	}
}
