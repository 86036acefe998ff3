/*
 * SQLite store for download tasks, behind one process-wide instance. Each public method is
 * synchronized on that instance, so calls from several threads do not interleave. Writes go
 * through insertDownload and the two updateDownload forms, which share values(). Reads go through
 * findOne and find, which both sort by _id descending and turn rows into DownloadTask objects with
 * read.
 */
package com.mo8.download.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mo8.download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 下载任务数据库（表download：每个任务一行；表clean：上次清理已完成记录的时间）
 */
public class DBUtil {

	/**
	 * Name of the table that holds the task rows.
	 */
	private static final String TABLE = "download";
	/**
	 * Created lazily by getInstance, then kept for the rest of the process.
	 */
	private static DBUtil instance;
	private final SQLiteOpenHelper helper;

	private DBUtil(Context context) {
		// Schema version 1 with an empty onUpgrade, so a version bump would keep the old tables as
		// they are.
		helper = new SQLiteOpenHelper(context, "mo8download.db", null, 1) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// There is no speed column; speed stays in memory on DownloadTask.
				db.execSQL("CREATE TABLE download (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, cnname TEXT, url TEXT, packagename TEXT, savepath TEXT, status INTEGER, progress INTEGER, filesize INTEGER, iconurl TEXT, versionname TEXT, strategy TEXT)");
				// Holds at most one row, because removeCompletedDownloadTask clears the table
				// before inserting.
				db.execSQL("CREATE TABLE clean (time INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public static synchronized DBUtil getInstance(Context context) {
		if (instance == null) {
			// Keeps the application context so that no Activity is held by the singleton.
			instance = new DBUtil(context.getApplicationContext());
		}
		return instance;
	}

	private SQLiteDatabase db() {
		// SQLiteOpenHelper caches the opened database, so calling this on every query does not
		// reopen it.
		return helper.getWritableDatabase();
	}

	/**
	 * 新增任务（状态0），返回任务id
	 */
	public synchronized long insertDownload(String name, String cnname,
			String url, String packageName, String strategy, String iconURL,
			String versionName) {
		ContentValues v = new ContentValues();
		v.put("name", name);
		v.put("cnname", cnname);
		v.put("url", url);
		v.put("packagename", packageName);
		v.put("strategy", strategy);
		v.put("iconurl", iconURL);
		v.put("versionname", versionName);
		v.put("status", 0);
		v.put("progress", 0);
		v.put("filesize", 0);
		// SQLiteDatabase.insert returns the new row id, or -1 if the insert failed.
		return db().insert(TABLE, null, v);
	}

	/**
	 * 更新任务，参数为null（filesize为负）的列保持不变；写入保存路径时同时记下文件大小
	 */
	public synchronized void updateDownload(long id, String name,
			String cnname, String url, int status, long filesize,
			String savepath, String packageName) {
		// This form leaves the progress column unchanged.
		update(id, values(name, cnname, url, status, filesize, savepath,
				packageName));
	}

	public synchronized void updateDownload(long id, String name,
			String cnname, String url, int status, long filesize,
			String savepath, String packageName, int progress) {
		ContentValues v = values(name, cnname, url, status, filesize,
				savepath, packageName);
		// The same columns as the form above, plus progress.
		v.put("progress", progress);
		update(id, v);
	}

	private ContentValues values(String name, String cnname, String url,
			int status, long filesize, String savepath, String packageName) {
		ContentValues v = new ContentValues();
		// Null arguments are skipped, so their columns keep their stored values.
		if (name != null)
			v.put("name", name);
		if (cnname != null)
			v.put("cnname", cnname);
		if (url != null)
			v.put("url", url);
		// Status has no skip value and is written on every update, so callers must pass the status
		// they want kept.
		v.put("status", status);
		if (filesize >= 0)
			v.put("filesize", filesize);
		// A savepath replaces any filesize given above with the file's length on disk. For
		// example, filesize 1000 with a 2048-byte file stores 2048, and File.length gives 0 when
		// the file is missing.
		if (savepath != null) {
			v.put("savepath", savepath);
			v.put("filesize", new File(savepath).length());
		}
		if (packageName != null)
			v.put("packagename", packageName);
		return v;
	}

	private void update(long id, ContentValues v) {
		// An id with no row updates nothing and raises no error.
		db().update(TABLE, v, "_id=?", new String[] { String.valueOf(id) });
	}

	public synchronized DownloadTask findDownloadByUrl(String url) {
		if (url == null)
			return null;
		// findOne sorts by _id DESC with limit 1, so when several rows share the url, the newest
		// is returned.
		return findOne("url=?", url);
	}

	public synchronized DownloadTask fetchOneDownload(long id) {
		return findOne("_id=?", String.valueOf(id));
	}

	public synchronized DownloadTask findDownloadByPackageName(String packageName) {
		if (packageName == null)
			return null;
		return findOne("packagename=?", packageName);
	}

	/**
	 * Not synchronized itself, but the method it calls is.
	 */
	public boolean isDownloadByPackageName(String packageName) {
		return findDownloadByPackageName(packageName) != null;
	}

	/**
	 * 全部任务，新任务在前
	 */
	public synchronized ArrayList<DownloadTask> findAllDownTask() {
		// A null where clause selects every row.
		return find(null);
	}

	/**
	 * 未完成（状态不是8）的任务
	 */
	public synchronized List<DownloadTask> findUnCompletedTask() {
		// Rows with status 8 are left out; any other status, including failed ones, counts as
		// uncompleted.
		return find("status<>8");
	}

	public synchronized int findUnCompletedTaskCount() {
		// Counts by loading every matching row into a list.
		return findUnCompletedTask().size();
	}

	public synchronized void deleteDownload(long id) {
		db().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	public synchronized void deleteDownload(String url) {
		// Removes every row with this url, not only the newest one.
		db().delete(TABLE, "url=?", new String[] { url });
	}

	/**
	 * 上次清理已完成记录的时间，从未清理过时为0
	 */
	public synchronized long getLatestCleanTime() {
		Cursor c = db().rawQuery("SELECT time FROM clean", null);
		try {
			// An empty clean table gives 0.
			return c.moveToFirst() ? c.getLong(0) : 0;
		} finally {
			c.close();
		}
	}

	/**
	 * 删除已完成任务的记录，并记下这次清理的时间
	 */
	public synchronized void removeCompletedDownloadTask() {
		SQLiteDatabase db = db();
		// Passing "8" as an argument matches the integer status column through SQLite type
		// affinity.
		db.delete(TABLE, "status=?", new String[] { "8" });
		// Clearing the table before the insert keeps the clean table at a single row.
		db.delete("clean", null, null);
		ContentValues v = new ContentValues();
		v.put("time", System.currentTimeMillis());
		db.insert("clean", null, v);
	}

	private DownloadTask findOne(String where, String arg) {
		// The limit "1" stops the query at the first row of the newest-first order.
		Cursor c = db().query(TABLE, null, where, new String[] { arg }, null,
				null, "_id DESC", "1");
		try {
			// No match gives null.
			return c.moveToFirst() ? read(c) : null;
		} finally {
			c.close();
		}
	}

	private ArrayList<DownloadTask> find(String where) {
		ArrayList<DownloadTask> list = new ArrayList<DownloadTask>();
		// Newest first, because _id grows with each insert.
		Cursor c = db().query(TABLE, null, where, null, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				list.add(read(c));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private DownloadTask read(Cursor c) {
		// Columns are found by name; getColumnIndexOrThrow throws IllegalArgumentException if one
		// is missing.
		DownloadTask t = new DownloadTask(
				c.getString(c.getColumnIndexOrThrow("url")),
				c.getString(c.getColumnIndexOrThrow("cnname")));
		t.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		t.setName(c.getString(c.getColumnIndexOrThrow("name")));
		t.setPackageName(c.getString(c.getColumnIndexOrThrow("packagename")));
		t.setSavepath(c.getString(c.getColumnIndexOrThrow("savepath")));
		t.setStatus(c.getInt(c.getColumnIndexOrThrow("status")));
		t.setProgress(c.getInt(c.getColumnIndexOrThrow("progress")));
		t.setFilesize(c.getLong(c.getColumnIndexOrThrow("filesize")));
		t.setIconURL(c.getString(c.getColumnIndexOrThrow("iconurl")));
		t.setVersionName(c.getString(c.getColumnIndexOrThrow("versionname")));
		t.setDownloadStrategy(c.getString(c.getColumnIndexOrThrow("strategy")));
		return t;
	}
}
