/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * a failed HttpUtils request, or one answered with a status outside 2xx.
 */
package com.lidroid.xutils.exception;

public class HttpException extends Exception {
	public HttpException(int status, String message) {
		super(status + " " + message);
	}

	public HttpException(Throwable cause) {
		super(cause);
	}
}
