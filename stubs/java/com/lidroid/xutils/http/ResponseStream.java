/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * the body of a response from HttpUtils.sendSync.
 */
package com.lidroid.xutils.http;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResponseStream extends FilterInputStream {
	public ResponseStream(InputStream in) {
		super(in);
	}

	/** Reads the rest of the body as UTF-8 text and closes the stream. */
	public String readString() throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return out.toString("UTF-8");
		} finally {
			close();
		}
	}
}
