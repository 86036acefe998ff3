/*
 * Exercises the download engine through Mo8DownloadManager, with a FileServer acting as HTTP proxy
 * for known bytes, and records each begin, finish and cancel broadcast as "action url". Every test
 * gets new engine singletons from newEngine, which resets app state and runs the application's
 * onCreate again; calling it in the middle of a test plays a process restart, so tasks kept in the
 * engine's DB resume. Status is read through queryDownloadTask: 8 done, 5 failed, 2 paused, 0
 * waiting, and -1 here for no task. Transfers run on background threads, so tests wait with await.
 */
package com.mo8.download;

import static com.mo8.autoboot.Backends.await;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mo8.andashi.utils.App;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.Apps;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The download engine through Mo8DownloadManager, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class DownloadEngineTest {

	private FileServer server;
	private Mo8DownloadManager mgr;
	/**
	 * A cancel broadcast carries no url extra, so it is recorded as "action null".
	 */
	private final List<String> broadcasts = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		server = new FileServer();
		mgr = newEngine();
		IntentFilter filter = new IntentFilter();
		filter.addAction(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_BEGIN);
		filter.addAction(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_FINISH);
		filter.addAction(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_CANCEL);
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent.getAction() + " " + intent.getStringExtra("url"));
			}
		}, filter);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Apps.reset(); // else the next test's start would go on with this test's unfinished tasks
	}

	/**
	 * The engine, its DB and Mo8DownloadManager are singletons: made again as the application's
	 * start makes them, on this test's application and its DB (a restart of the process).
	 */
	static Mo8DownloadManager newEngine() throws Exception {
		// Reset comes first, so onCreate builds new singletons instead of reusing the previous
		// test's engine and its tasks.
		Apps.reset();
		((App) RuntimeEnvironment.getApplication()).onCreate();
		return Mo8DownloadManager.getInstance();
	}

	private int status(String url) {
		DownloadTask t = mgr.queryDownloadTask(url);
		// Returns -1 for a missing task so that deleted tasks can be told apart from every engine
		// status.
		return t == null ? -1 : t.getStatus();
	}

	private void download(String url, int step) {
		mgr.download(url, "com.example.dl", "下载测试", step, false, null, "1.0");
	}

	private static File temp(String name) {
		// Transfers write to NAME.tmp under FILE_ROOT; the finished file drops the suffix, which
		// the tests check through getSavepath.
		return new File(DownLoadConfig.FILE_ROOT + name + ".tmp");
	}

	/** Starts a throttled download of a new file name and waits until its temp file has bytes. */
	private String startSlowly(String name) throws Exception {
		// At 4000 bytes every 40 ms, 200000 bytes take 50 chunks, about 2 seconds, long enough to
		// pause or delete midway; the throttle stays on the server for the rest of the test,
		// resumed requests included.
		String url = server.put(name, 200000);
		server.chunk = 4000;
		server.delayMs = 40;
		download(url, -1);
		await(() -> temp(name).length() > 0);
		return url;
	}

	@Test
	public void downloadEndsDoneWithTheServedBytesAndBroadcasts() throws Exception {
		String url = server.put("whole.apk", 100000);
		download(url, -1);
		await(() -> status(url) == 8);
		DownloadTask task = mgr.queryDownloadTask(url);
		assertEquals(DownLoadConfig.FILE_ROOT + "whole.apk", task.getSavepath());
		assertArrayEquals(server.get("whole.apk"), Files.readAllBytes(new File(task.getSavepath()).toPath()));
		assertEquals(100000, task.getFilesize());
		await(() -> broadcasts.contains(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_FINISH + " " + url));
		assertTrue(broadcasts.contains(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_BEGIN + " " + url));
		// A finished task no longer counts as uncompleted.
		assertEquals(0, mgr.queryUnCompletedCount());
	}

	@Test
	public void pausedDownloadGoesOnFromThePartialFileWithARangeOnTheNextStart() throws Exception {
		mgr.setNotificationVisable(true);
		String url = startSlowly("paused.apk");
		// With notifications visible, the running download posts exactly one notification.
		assertEquals(1, shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		mgr.pauseDownload(url);
		// Pausing sets status 2 at once, before the transfer thread has stopped.
		assertEquals(2, status(url));
		Thread.sleep(300); // the stopped transfer writes at most one more chunk
		long partial = temp("paused.apk").length();
		assertTrue(partial > 0 && partial < 200000);

		mgr = newEngine(); // the process ends and starts again
		await(() -> status(url) == 8);
		// The resumed request starts at the exact temp length: with 48000 bytes kept, it sends
		// bytes=48000- and FileServer answers 206 from there.
		assertTrue(server.requests.contains("/paused.apk bytes=" + partial + "-"));
		// A full match shows the new bytes were appended to the partial file, not written over it.
		assertArrayEquals(server.get("paused.apk"), Files.readAllBytes(new File(mgr.queryDownloadTask(url).getSavepath()).toPath()));
		assertFalse(temp("paused.apk").exists());
	}

	@Test
	public void deleteRemovesTheTaskItsFilesAndItsRow() throws Exception {
		String url = startSlowly("deleted.apk");
		mgr.deleteDownload(url);
		// Deleting is synchronous for the task, its temp file and its DB row; only the cancel
		// broadcast is waited for.
		assertNull(mgr.queryDownloadTask(url));
		assertFalse(temp("deleted.apk").exists());
		assertTrue(mgr.queryAllDownloadTask().isEmpty());
		await(() -> broadcasts.contains(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_CANCEL + " null"));
		Thread.sleep(300);
		// Waits out a last chunk, then makes sure the transfer did not go on to create the final
		// file.
		assertFalse(new File(DownLoadConfig.FILE_ROOT + "deleted.apk").exists());
		assertEquals(Mo8DownloadManager.DownloadEventType.NODOWNLOAD, mgr.queryDownloadEvent(url).mEventType);
	}

	@Test
	public void deleteByIdAndDeleteAllStopRunningAndWaitingTasks() throws Exception {
		// The engine below the wrapper, used here to delete by task id and to delete everything.
		DownloadManager engine = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		String url = startSlowly("byid.apk");
		engine.deleteHandler(mgr.queryDownloadTask(url).getId());
		assertNull(mgr.queryDownloadTask(url));

		// Two slow transfers fill both slots, so the third task is still waiting when
		// deleteAllHandler runs; waiting tasks must be removed too.
		String[] urls = { startSlowly("all1.apk"), startSlowly("all2.apk"), server.put("all3.apk", 1000) };
		download(urls[2], -1); // waits for a free slot
		engine.deleteAllHandler();
		for (String u : urls) {
			assertFalse(engine.hasHandler(0, u));
		}
	}

	@Test
	public void aTaskResumedAtTheNextStartStopsWhenDeleted() throws Exception {
		String url = startSlowly("restarted.apk");
		mgr.pauseDownload(url);
		mgr = newEngine();
		// Two requests means the first transfer plus the resumed one with its Range header.
		await(() -> server.requests.size() == 2); // the resumed transfer
		mgr.deleteDownload(url);
		// No active transfer on the server means the client stopped reading after the delete.
		await(() -> server.active.get() == 0);
		Thread.sleep(300);
		assertFalse(new File(DownLoadConfig.FILE_ROOT + "restarted.apk").exists());
	}

	@Test
	public void withoutACallbackTasksStillEndDoneOrFailed() throws Exception {
		DownloadManager engine = DownloadManager.getInstance(RuntimeEnvironment.getApplication());
		// With no callback set, tasks must still reach a final status.
		engine.setDownLoadCallback(null);
		String url = server.put("quiet.apk", 20000);
		// This URL is never put on the server, so the request gets 404 and the task ends with
		// status 5.
		String absent = "http://files.example/quiet-absent.apk";
		engine.postTask(url, "静默", "com.example.quiet", null, null, "1.0");
		engine.postTask(absent, "静默", "com.example.absent", null, null, "1.0");
		await(() -> status(url) == 8 && status(absent) == 5);
	}

	@Test
	public void losingWifiPausesAndWifiResumes() throws Exception {
		String url = startSlowly("wifi.apk");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network plus a connectivity broadcast makes the engine pause the running task.
		shadowOf(cm).setActiveNetworkInfo(null);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> status(url) == 2);

		// A connected wifi network resumes the task, which then finishes with the full served
		// bytes.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		await(() -> status(url) == 8);
		assertArrayEquals(server.get("wifi.apk"), Files.readAllBytes(new File(mgr.queryDownloadTask(url).getSavepath()).toPath()));
	}

	@Test
	public void failedTransferShowsStatus5AndRetryResumes() throws Exception {
		String url = "http://files.example/failing.apk";
		download(url, -1);
		// The file is not served yet, so the 404 fails the task, yet it still counts as
		// uncompleted.
		await(() -> status(url) == 5);
		assertEquals(1, mgr.queryUnCompletedCount());

		server.put("failing.apk", 30000);
		// Once the file is served, resuming the failed task finishes it.
		mgr.resumeDownload(url);
		await(() -> status(url) == 8);
	}

	@Test
	public void atMostTwoDownloadsAtATime() throws Exception {
		// With 150 ms per 8192-byte chunk an 80000-byte file takes 10 chunks, about 1.5 seconds,
		// so all three requests would overlap if the engine allowed it.
		server.delayMs = 150;
		String[] urls = { server.put("two1.apk", 80000), server.put("two2.apk", 80000), server.put("two3.apk", 80000) };
		for (String url : urls) {
			download(url, -1);
		}
		await(() -> server.active.get() == 2);
		int waiting = 0;
		for (String url : urls) {
			waiting += status(url) == 0 ? 1 : 0;
		}
		// While two transfers run, exactly one task waits with status 0; maxActive then shows the
		// server never saw more than two at once.
		assertEquals(1, waiting);
		for (String url : urls) {
			await(() -> status(url) == 8);
		}
		assertEquals(2, server.maxActive);
	}

	@Test
	public void strategyStepSendsProgressEveryStepPercent() throws Exception {
		List<Object> updates = new ArrayList<>();
		mgr.setAppListHandler(new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				updates.add(msg.obj);
			}
		});
		boolean debug = DownLoadConfig.DEBUG;
		DownLoadConfig.DEBUG = false; // DEBUG sends every progress change as well
		try {
			String url = server.put("steps.apk", 160000);
			// A step of 25 asks for a progress update every 25 percent.
			download(url, 25);
			await(() -> status(url) == 8);
			await(() -> broadcasts.contains(Mo8DownloadManager.ACTION_DOWNLOAD_CHANGE_FINISH + " " + url));
		} finally {
			DownLoadConfig.DEBUG = debug;
		}
		// one update when queued, one per step (first progress, 25, 50, 75), one at the end
		assertEquals(6, updates.size());
	}

	@Test
	public void finishedRecordsAreCleanedAfter14Days() throws Exception {
		String url = server.put("old.apk", 20000);
		download(url, -1);
		await(() -> status(url) == 8);

		// 13 days after the last clean, the next start keeps finished records.
		setLatestCleanTime(13);
		mgr = newEngine();
		assertNotNull(mgr.queryDownloadTask(url));

		setLatestCleanTime(14);
		mgr = newEngine();
		assertNull(mgr.queryDownloadTask(url));
		// The 14-day clean drops only the record; the downloaded file stays on disk.
		assertTrue(new File(DownLoadConfig.FILE_ROOT + "old.apk").exists());
	}

	private static void setLatestCleanTime(int daysAgo) {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("mo8download.db").getPath(), null, 0);
		ContentValues v = new ContentValues();
		// The L suffix keeps the product long; as int it would overflow from 25 days on (25 ×
		// 86400000 = 2160000000).
		v.put("time", System.currentTimeMillis() - daysAgo * 86400000L);
		// A null where clause sets the time on every row of the clean table.
		db.update("clean", v, null, null);
		db.close();
	}
}
