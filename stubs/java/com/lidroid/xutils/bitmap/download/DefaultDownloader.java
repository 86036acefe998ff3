/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * BitmapUtils' downloader, which writes the image bytes of an http URL to a stream. The app's
 * AppIconLoader extends it for package names and APK paths.
 */
package com.lidroid.xutils.bitmap.download;

import android.content.Context;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.util.IOUtils;
import com.lidroid.xutils.util.LogUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DefaultDownloader {
	private Context context;

	/** The context of the BitmapUtils this downloader was given to. */
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** Returns the number of bytes written, or -1 when the image could not be fetched. */
	public long downloadToStream(String uri, OutputStream out, BitmapUtils.BitmapLoadTask<?> task) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(uri).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			in = conn.getInputStream();
			byte[] buffer = new byte[4096];
			long total = 0;
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				total += len;
			}
			out.flush();
			return total;
		} catch (Throwable e) {
			LogUtils.e(e.getMessage(), e);
			return -1;
		} finally {
			IOUtils.closeQuietly(in);
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
