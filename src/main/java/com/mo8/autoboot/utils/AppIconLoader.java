/*
 * Supplies app icons as PNG bytes to the xUtils bitmap loader in place of a download. A source
 * starting with "/" is read as an APK archive path, one starting with "http" goes to the normal
 * downloader, and anything else is taken as an installed package name. The Drawable found is drawn
 * into an ARGB bitmap, compressed to PNG and copied into the output stream.
 */
package com.mo8.autoboot.utils;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.bitmap.download.DefaultDownloader;
import com.lidroid.xutils.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AppIconLoader extends DefaultDownloader
{
	private PackageManager pm;

	@Override
	public long downloadToStream(String source, OutputStream out, BitmapUtils.BitmapLoadTask<?> task)
	{
		if (source != null)
		{
			InputStream input = null;
			if (pm == null)
			{
				// The PackageManager is fetched on first use and kept for later calls.
				pm = this.getContext().getPackageManager();
			}
			Drawable drawable = null;
			if (source.startsWith("/"))
			{// 从安装包获取
				PackageInfo pkgInfo = pm.getPackageArchiveInfo(source, PackageManager.GET_ACTIVITIES);
				if (pkgInfo != null)
				{
					ApplicationInfo appInfo = pkgInfo.applicationInfo;
					if (appInfo == null)
						return -1;
					// Archive info does not point at the file, so both source dirs are set to the
					// path before the icon is requested.
					appInfo.sourceDir = source;
					appInfo.publicSourceDir = source;
					drawable = pm.getApplicationIcon(appInfo);
				}
			}
			else if (source.startsWith("http"))
			{
				// The parent's result, the length written or -1 on failure, is returned as it is.
				return super.downloadToStream(source, out, task);
			}
			else
			{
				PackageInfo pkgInfo = null;
				try
				{
					// Lookup failures, such as an unknown package, are swallowed and leave
					// drawable null.
					pkgInfo = pm.getPackageInfo(source, PackageManager.GET_ACTIVITIES);
				}
				catch (Throwable e)
				{
				}
				if (pkgInfo != null)
				{
					drawable = pkgInfo.applicationInfo.loadIcon(pm);
				}
			}
			Bitmap bitmap = null;
			try
			{
				// A null drawable, from a missing package or an unparsable archive, throws here
				// and ends in -1 through the catch.
				bitmap = drawableToBitmap(drawable);
				input = Bitmap2InputStream(bitmap);
				byte[] buffer = new byte[4096];
				int len = 0;
				while ((len = input.read(buffer)) != -1)
				{
					out.write(buffer, 0, len);
				}
				out.flush();
			}
			catch (Throwable e)
			{
				return -1;
			}
			finally
			{
				if (bitmap != null)
				{
					// Recycled once its PNG bytes are in the input stream, on success or failure.
					bitmap.recycle();
				}
				IOUtils.closeQuietly(input);
			}
			// Long.MAX_VALUE is returned once the icon was written. -1 is returned for a null
			// source, an archive without ApplicationInfo, or when no icon could be written.
			return Long.MAX_VALUE;
		}
		return -1;
	}
	public static Bitmap drawableToBitmap(Drawable drawable)
	{
		// Bitmap size comes from the drawable's intrinsic size; a drawable without one reports -1,
		// and createBitmap throws.
		Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	public InputStream Bitmap2InputStream(Bitmap bm)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 70 is ignored.
		bm.compress(Bitmap.CompressFormat.PNG, 70, baos);
		return new ByteArrayInputStream(baos.toByteArray());
	}
}
