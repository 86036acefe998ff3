/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * closing streams.
 */
package com.lidroid.xutils.util;

import java.io.Closeable;

public class IOUtils {
	/** Closes a stream that may be null, ignoring any error. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (Throwable e) {
			}
		}
	}
}
