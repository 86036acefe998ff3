/*
 * Imports a zip archive of CSV tables into the local database and reads or resets a stored count
 * of new feedback replies. importData walks the archive entries with a ZipInputStream but reads
 * each entry's bytes through a ZipFile opened on the same file. Each entry name selects an
 * importer from tableMap, and entries with no importer are skipped. The feedback count is kept in
 * the "com.mo8.andashi" shared preferences under "new_feed_back_count".
 */
package com.mo8.autoboot.svc;

import android.content.Context;
import android.content.SharedPreferences;

import com.lidroid.xutils.util.IOUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class DataSyncSvc {

	public interface FeedBackSyncFinished {
		void onGetNewReply(int newReplyCount);
	}

	/**
	 * Keys must equal the zip entry name exactly, so "CoreApp" matches but "CoreApp.csv" or
	 * "dir/CoreApp" does not.
	 */
	private static final HashMap<String, ImportData> tableMap;
	static {
		tableMap = new HashMap<String, ImportData>();
		tableMap.put("CoreApp", new ImportCoreApp());
		tableMap.put("PkgInfo", new ImportPkgInfo());
	}

	public static void importData(Context context, File zipFile) {
		ZipFile zf = null;
		ZipInputStream zin = null;
		try {
			zf = new ZipFile(zipFile);
			InputStream in = new BufferedInputStream(new FileInputStream(
					zipFile));
			zin = new ZipInputStream(in);
			ZipEntry ze;
			while ((ze = zin.getNextEntry()) != null) {
				if (ze.isDirectory()) {
				} else {
					// each entry name is the table it gets imported into
					String tableName = ze.getName();
					ImportData imp = tableMap.get(tableName);
					// ZipEntry.getSize() is -1 when the local header does not record a size, so
					// such entries are skipped along with empty ones.
					if (imp != null && ze.getSize() > 0) {
						BufferedReader br = null;
						try {
							br = new BufferedReader(new InputStreamReader(
									zf.getInputStream(ze)));
							// A failure inside one entry is swallowed, so the remaining entries
							// are still imported.
							imp.import2db(context, br);
						} catch (Throwable e) {

						} finally {
							if (br != null)
								br.close();
						}
					}
				}
			}
			zin.closeEntry();

		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			IOUtils.closeQuietly(zin);
			IOUtils.closeQuietly(zf);
		}
	}

	public static int getNewFeedBackCount(Context context) {
		SharedPreferences pre = context.getSharedPreferences(
				"com.mo8.andashi", Context.MODE_PRIVATE);
		// Returns 0 when no count has been stored.
		return pre.getInt("new_feed_back_count", 0);
	}

	public static void restoreNewFeedBackCount(Context context) {
		SharedPreferences pre = context.getSharedPreferences(
				"com.mo8.andashi", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pre.edit();
		editor.putInt("new_feed_back_count", 0);
		// commit writes synchronously, so the reset is stored before this returns.
		editor.commit();
	}

}
