/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * shows images in ImageViews, loading them in the background through a downloader and keeping
 * the last ones in memory.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.download.DefaultDownloader;
import com.lidroid.xutils.util.LogUtils;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BitmapUtils {
	private final Context context;
	private DefaultDownloader downloader;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(100);
	/** The uri each view shows last, so a late load for a recycled view is dropped. */
	private final Map<ImageView, String> wanted = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	private final ExecutorService pool = Executors.newFixedThreadPool(3, r -> {
		Thread t = new Thread(r, "BitmapUtils");
		t.setDaemon(true);
		return t;
	});

	public BitmapUtils(Context context) {
		this.context = context;
	}

	/** Loads through this downloader, which gets this BitmapUtils' context; the app sets it first. */
	public void configDownloader(DefaultDownloader downloader) {
		downloader.setContext(context);
		this.downloader = downloader;
	}

	/** uri is whatever the downloader understands; a null one (the app's own update task) loads nothing. */
	public void display(ImageView view, String uri) {
		wanted.put(view, uri);
		if (uri == null) {
			return;
		}
		Bitmap bitmap = cache.get(uri);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			pool.execute(new BitmapLoadTask<ImageView>(view, uri));
		}
	}

	public class BitmapLoadTask<T extends ImageView> implements Runnable {
		private final T view;
		private final String uri;

		BitmapLoadTask(T view, String uri) {
			this.view = view;
			this.uri = uri;
		}

		@Override
		public void run() {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			final Bitmap bitmap;
			try {
				if (downloader.downloadToStream(uri, out, this) < 0 || out.size() == 0) {
					return;
				}
				bitmap = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
			} catch (Throwable e) {
				LogUtils.e(e.getMessage(), e);
				return;
			}
			if (bitmap == null) {
				return;
			}
			cache.put(uri, bitmap);
			main.post(() -> {
				if (uri.equals(wanted.get(view))) {
					view.setImageBitmap(bitmap);
				}
			});
		}
	}
}
