/*
 * Checks the download manager screen on real engine tasks: setUp downloads one served file to
 * completion and one unserved URL to failure, then opens DownloadManagerActivity and waits for its
 * list to show. The list adapter mixes section header rows with DownloadTask rows, and row() turns
 * either into one comparable string, the state text for a header and the URL for a task. Tests act
 * through row views, popups and dialogs, then wait on the adapter count, because list changes
 * follow engine callbacks.
 */
package com.mo8.download;

import static com.mo8.autoboot.Backends.await;
import static com.mo8.download.DownloadEngineTest.newEngine;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.Apps;
import com.mo8.autoboot.DownloadManagerActivity;
import com.mo8.autoboot.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The download manager screen on real tasks: one finished, one failed. */
@RunWith(RobolectricTestRunner.class)
public class DownloadManagerActivityTest {

	private FileServer server;
	private Mo8DownloadManager mgr;
	private String done;
	/**
	 * Never put on the server, so its request gets 404 and the task ends with status 5.
	 */
	private final String failed = "http://files.example/absent.apk";
	private DownloadManagerActivity activity;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		server = new FileServer();
		mgr = newEngine();
		done = server.put("shown.apk", 20000);
		mgr.download(done, "com.example.shown", "已完成应用", -1, false, null, "1.0");
		mgr.download(failed, "com.example.absent", "失败应用", -1, false, null, "1.0");
		await(() -> status(done) == 8 && status(failed) == 5);
		activity = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		list = activity.findViewById(R.id.ll_download_list);
		// The list stays hidden until the tasks are loaded.
		await(() -> list.getVisibility() == View.VISIBLE);
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
		Apps.reset(); // else the next test's start would go on with this test's failed task
	}

	private int status(String url) {
		DownloadTask t = mgr.queryDownloadTask(url);
		return t == null ? -1 : t.getStatus();
	}

	private String row(int position) {
		ListAdapter ad = list.getAdapter();
		Object item = ad.getItem(position);
		if (item instanceof DownloadTask) {
			return ((DownloadTask) item).getUrl();
		}
		// Header rows are not DownloadTasks, so their view is built and its state text read
		// instead.
		View header = ad.getView(position, null, list);
		return ((TextView) header.findViewById(R.id.tv_download_state)).getText().toString();
	}

	@Test
	public void listsUnfinishedAndFinishedTasks() {
		// Four rows: the unfinished header, the failed task, the finished header and the done
		// task, each header counting its tasks in parentheses.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("下载中(1)", row(0));
		assertEquals(failed, row(1));
		assertEquals("已下载(1)", row(2));
		assertEquals(done, row(3));
	}

	@Test
	public void longPressDeletesATask() throws Exception {
		View child = list.getAdapter().getView(1, null, list);
		// Position 1 is the failed task; the listener is called directly with that row's view.
		list.getOnItemLongClickListener().onItemLongClick(list, child, 1, 1);
		PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertEquals("删除任务", ((TextView) pop.getContentView().findViewById(R.id.tv_delete_title)).getText().toString());
		pop.getContentView().performClick();
		// Two rows are left because the unfinished section, header included, disappears with its
		// only task.
		await(() -> list.getAdapter().getCount() == 2);
		assertNull(mgr.queryDownloadTask(failed));
		assertEquals("已下载(1)", row(0));
	}

	@Test
	public void clearAllFinishedWithTheirFiles() throws Exception {
		// Position 2 is the finished section's header, which holds the clear button.
		View header = list.getAdapter().getView(2, null, list);
		header.findViewById(R.id.tv_download_clear).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((CheckBox) dialog.findViewById(R.id.cb_delete_check)).setChecked(true);
		dialog.findViewById(R.id.view_dialog_btn_confirm).performClick();
		await(() -> list.getAdapter().getCount() == 2);
		assertEquals("下载中(1)", row(0));
		assertNull(mgr.queryDownloadTask(done));
		assertFalse(new File(DownLoadConfig.FILE_ROOT + "shown.apk").exists());
	}

	@Test
	public void aDownloadStartedMeanwhileShowsUpFinished() throws Exception {
		String url = server.put("later.apk", 10000);
		mgr.download(url, "com.example.later", "新应用", -1, false, null, "1.0");
		// A newly finished task shows at position 3, above the older one, and the header count
		// rises to 2.
		await(() -> list.getAdapter().getCount() == 5 && url.equals(row(3)));
		assertEquals("已下载(2)", row(2));
	}

	@Test
	public void anInstalledAppsRowOpensItOfflineAndWithoutALauncherOpensNothing() throws Exception {
		Apps.install("notes");
		String url = server.put("notes.apk", 10000);
		mgr.download(url, "org.example.notes", "Notes", -1, false, null, "2.0");
		await(() -> list.getAdapter().getCount() == 5 && url.equals(row(3)));
		Button open = (Button) list.getAdapter().getView(3, null, list).findViewById(R.id.btn_download);
		assertEquals("打开", open.getText().toString());
		// The button reads 打开 because the package is installed, but with no launcher activity
		// nothing is started.
		open.performClick(); // the phone knows no launcher activity of it yet
		assertNull(shadowOf(activity).getNextStartedActivity());

		Apps.addLauncherAndGoOffline("org.example.notes");
		open.performClick(); // opening needs no network
		// After a launcher is added and the network goes away, the click starts that package's
		// activity.
		assertEquals("org.example.notes", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void backToStoreReturnsOk() {
		activity.findViewById(R.id.rl_to_store).performClick();
		assertTrue(activity.isFinishing());
		// Going back to the store finishes the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
	}
}
