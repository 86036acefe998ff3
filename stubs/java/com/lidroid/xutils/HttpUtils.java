/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * HTTP requests over HttpURLConnection, blocking (sendSync) or in the background (send).
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils {
	private final int timeout;

	public HttpUtils() {
		this(15000);
	}

	/** timeout: connect and read timeout in ms. */
	public HttpUtils(int timeout) {
		this.timeout = timeout;
	}

	/** Blocks until the answer has arrived; the body is read from the returned stream. */
	public ResponseStream sendSync(HttpRequest.HttpMethod method, String url) throws HttpException {
		return open(method, url, null);
	}

	/**
	 * Runs the request on a background thread and calls back on the main thread with the body as
	 * text, or with the failure.
	 */
	public void send(final HttpRequest.HttpMethod method, final String url, final RequestParams params,
			final RequestCallBack<String> callBack) {
		final Handler main = new Handler(Looper.getMainLooper());
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final String body = open(method, url, params).readString();
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onSuccess(new ResponseInfo<String>(body));
						}
					});
				} catch (Exception e) {
					final HttpException error = e instanceof HttpException ? (HttpException) e : new HttpException(e);
					main.post(new Runnable() {
						@Override
						public void run() {
							callBack.onFailure(error, error.getMessage());
						}
					});
				}
			}
		}, "HttpUtils");
		thread.setDaemon(true);
		thread.start();
	}

	private ResponseStream open(HttpRequest.HttpMethod method, String url, RequestParams params) throws HttpException {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod(method.name());
			if (params != null) {
				byte[] body = params.toFormBody().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// HttpURLConnection fails here for a status of 400 or more
			return new ResponseStream(conn.getInputStream());
		} catch (IOException e) {
			throw new HttpException(e);
		}
	}
}
