/*
 * Drives the store tab of MainActivity under Robolectric. It covers paging through the list
 * footer, local filtering and server search, icon download, APK download and install, and the open
 * or upgrade state of apps already installed. Each test starts a Backend in setUp and uses
 * Backends.await to poll until asynchronous loading settles. tearDown stops the backend and clears
 * the app's static state through Apps.reset. openStore must run first in each store test, because
 * it sets main, list and adapter, which the helpers read.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.adapter.AppListAdapter;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.utils.AppIconLoader;
import com.mo8.autoboot.view.PushListView;
import com.mo8.download.DownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class AppStoreTest {
	private Context app;
	private Backend backend;
	private MainActivity main;
	private PushListView list;
	private AppListAdapter adapter;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		backend = Backends.start(app, null);
	}

	@After
	public void tearDown() throws Exception {
		backend.stop();
		// The app's singletons outlive a test in Robolectric's class loader, so reset clears them,
		// stops the delayed-action workers and deletes the pm record before the next test.
		Apps.reset();
	}

	@Test
	public void firstPageOfTenThenTheRestThenNoMore() throws Exception {
		openStore(10);
		assertEquals("Notes", label(0));
		tapFooter();
		Backends.await(() -> adapter.getCount() == 25); // catalog.csv has 25 rows
		// Row 24 is the last of the 25, so the second page must have loaded the remaining 15.
		assertEquals("Chess", label(24));
		tapFooter();
		// A third tap, with every row already loaded, must only change the footer hint to the
		// no-more text, which is compared against the app's own string resource.
		Backends.await(() -> main.getString(R.string.xlistview_footer_hint_nomore).equals(
				((TextView) list.findViewById(R.id.xlistview_footer_hint_textview)).getText().toString()));
	}

	@Test
	public void searchShowsMatchesAndAnUnmatchedOneToasts() throws Exception {
		openStore(10);
		EditText search = (EditText) main.findViewById(R.id.et_search);
		search.setText("player"); // filters the loaded rows: Player
		// Typing filters the rows already loaded without a request; only the search button asks
		// the server.
		assertEquals(1, adapter.getCount());
		main.findViewById(R.id.btn_search).performClick(); // the server adds Video Player
		Backends.await(() -> adapter.getCount() == 2);
		assertEquals("Video Player", label(1));

		search.setText("zzz");
		main.findViewById(R.id.btn_search).performClick();
		Backends.await(() -> "未找到相关内容！".equals(Backends.lastToast()));

		ShadowToast.reset();
		search.setText("C++"); // its + is no space: nothing matches
		main.findViewById(R.id.btn_search).performClick();
		Backends.await(() -> "未找到相关内容！".equals(Backends.lastToast()));
		ShadowToast.reset();
		search.setText("AT&T"); // nor does its & start another parameter
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH); // the keyboard's search key
		Backends.await(() -> "未找到相关内容！".equals(Backends.lastToast()));
	}

	@Test
	public void iconLoaderReturnsTheDownloadsResult() {
		AppIconLoader loader = new AppIconLoader();
		loader.setContext(app);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		long length = loader.downloadToStream("http://apk.appstore.example/icon/1.png", out, null);
		// The returned count must equal the bytes written to the stream, and an icon that does not
		// exist yields -1.
		assertEquals(out.size(), length);
		assertEquals(-1, loader.downloadToStream("http://apk.appstore.example/icon/none", out, null));
	}

	@Test
	public void downloadReachesInstallWithTheFileOnDisk() throws Exception {
		openStore(10);
		button(0).performClick(); // Notes
		Backends.await(() -> "安装".equals(button(0).getText().toString()));
		DownloadTask task = Mo8DownloadManager.getInstance().queryDownloadTask("http://apk.appstore.example/apk/1.apk");
		// The saved file must have the same length as the APK in apps.dir, which shows the whole
		// download reached disk.
		assertEquals(new File(System.getProperty("apps.dir"), "notes.apk").length(), new File(task.getSavepath()).length());

		// The second click on the same button, which now reads Install, must start the package
		// installer.
		button(0).performClick();
		Intent install = shadowOf(main).getNextStartedActivity();
		// The install intent must carry the APK MIME type and point at the download's save path.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(task.getSavepath(), install.getData().getPath());
	}

	@Test
	public void installedCurrentAppOpensAndAnOlderOneUpgrades() throws Exception {
		Apps.install("notes"); // version code 3, as in the catalog
		PackageInfo weather = Apps.install("weather");
		// Lowering the installed version below the catalog's and installing the package again
		// makes Weather an upgrade candidate.
		weather.versionCode = 4; // the catalog has 5
		shadowOf(app.getPackageManager()).installPackage(weather);

		openStore(9); // an installed current app is left out of the list
		assertEquals("Weather", label(0));
		Backends.await(() -> "升级".equals(button(0).getText().toString()));

		((EditText) main.findViewById(R.id.et_search)).setText("notes");
		main.findViewById(R.id.btn_search).performClick(); // a search shows it
		// Searching brings Notes back, and its button reads Open because the installed version
		// equals the catalog's.
		Backends.await(() -> adapter.getCount() == 1 && "打开".equals(button(0).getText().toString()));

		button(0).performClick(); // the phone knows no launcher activity of it yet
		// Without a launcher activity for the package, the click starts no activity.
		assertNull(shadowOf(main).getNextStartedActivity());
		Apps.addLauncherAndGoOffline("org.example.notes");
		button(0).performClick(); // opening needs no network
		assertEquals("org.example.notes", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
	}

	/** Starts the app, switches to the store tab and waits for its first page. */
	private void openStore(int rows) throws Exception {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(2);
		shadowOf(main.getMainLooper()).idle();
		list = (PushListView) main.findViewById(R.id.ll_app_list);
		// The list wraps its adapter to add a header and footer, so the app adapter is unwrapped
		// to count rows without them.
		adapter = (AppListAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		Backends.await(() -> adapter.getCount() == rows);
	}

	private String label(int position) {
		return ((AppInfo) adapter.getItem(position)).getLabel();
	}

	private Button button(int position) {
		// getChildAt counts only the rows laid out on screen, so the adapter position is shifted
		// by the first visible one.
		return (Button) list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.btn_download);
	}

	/**
	 * The footer view is the parent of the footer content, and clicking it loads the next page.
	 */
	private void tapFooter() {
		((View) list.findViewById(R.id.xlistview_footer_content).getParent()).performClick();
	}
}
