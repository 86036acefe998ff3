/*
 * Drives the app's update check and the import of an update reply's data against a local backend
 * that Backends starts on the data directory returned by Backends.copyData. Each test starts the
 * backend itself, because one test edits release.properties in that directory before the backend
 * reads it; tearDown stops the backend and resets the installed apps. The check is reached through
 * the menu popup as a user would reach it. Replies arrive off the main thread, so results are
 * waited for with Backends.await rather than checked right away.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.entities.CoreApp;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.download.DownloadTask;
import com.mo8.stat.StasticManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class UpdateAndSyncTest {
	private Context app;
	private Path data;
	/**
	 * Set by each test rather than setUp, because equalReleaseToastsNowNewVersion must change the
	 * release data first; tearDown calls stop on it, so every test has to set it.
	 */
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		data = Backends.copyData();
	}

	@After
	public void tearDown() throws Exception {
		backend.stop();
		Apps.reset();
	}

	@Test
	public void newerReleaseShowsUpdateDialogAndConfirmDownloads() throws Exception {
		backend = Backends.start(app, data); // release 203: version 11, the app is 10
		checkUpdate(Robolectric.buildActivity(MainActivity.class).setup().get());
		// The dialog appears only after the backend's reply arrives, so a single idle of the
		// looper is not enough.
		Backends.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("新版本(1.1)已发布", ((TextView) dialog.findViewById(R.id.update_info1)).getText().toString());
		dialog.findViewById(R.id.view_dialog_btn_confirm).performClick();

		String apkdl = "http://dl.app-service.example/apps/autoboot.apk";
		// Status 8 is the finished state; the task is looked up by the download URL that the
		// release reply carries.
		Backends.await(() -> {
			DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask(apkdl);
			return task != null && task.getStatus() == 8;
		});
		// Comparing the served APK in apps.dir with the saved file by length makes a cut-short
		// transfer fail the test.
		assertEquals(new File(System.getProperty("apps.dir"), "autoboot.apk").length(),
				new File(Mo8DownloadManager.getInstance().queryDownloadTask(apkdl).getSavepath()).length());
	}

	@Test
	public void equalReleaseToastsNowNewVersion() throws Exception {
		int versionCode = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		Path release = data.resolve("release.properties");
		// Rewriting the release entry to the installed versionCode makes the backend report
		// nothing newer; the replace only matches the exact text 203.version=11, so changing that
		// line in the data breaks this test.
		Files.writeString(release, Files.readString(release).replace("203.version=11", "203.version=" + versionCode));
		backend = Backends.start(app, data);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		checkUpdate(main);
		Backends.await(() -> main.getString(R.string.now_new_version).equals(Backends.lastToast()));
	}

	@Test
	public void updateReplyDataZipIsImported() throws Exception {
		backend = Backends.start(app, data);
		DbUtils db = DbHelper.getDbUtils(app);
		CoreApp old = new CoreApp();
		old.setPkgName("com.example.oldlauncher"); // disabled in sync/CoreApp.csv
		// Seeded before the import so the test checks that imported data removes rows the sync
		// data disables, not only that it adds rows.
		db.save(old);

		// Calls the update request directly with a null callback; the wait below keys on a PkgInfo
		// row that the imported data adds.
		StasticManager.getStasticManager(app).checkUpdateApp(203, 3, 3002, null);
		Backends.await(() -> db.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "org.example.notes")) != null);
		assertNull(db.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "com.example.oldlauncher")));
		CoreApp settings = db.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "com.android.settings"));
		assertEquals("禁止后\"设置\"打不开", settings.getDisableDescription());
		PkgInfo notes = db.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "org.example.notes"));
		assertEquals(3, notes.isSuggestDisableAutoBoot());
	}

	/** Menu button, then "check update" in the popup. */
	private static void checkUpdate(MainActivity main) {
		main.findViewById(R.id.btn_update).performClick();
		shadowOf(main.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.layout_update)
				.performClick();
		// Runs what the clicks posted to the main looper before the caller starts waiting.
		shadowOf(main.getMainLooper()).idle();
	}
}
