/*
 * Exercises the main screen's top panel, phone-state dialog, menu popup and double-back exit, and
 * also the about screen. Helpers do the shared steps: main builds MainActivity after
 * Apps.statOffline, register gives another package's activity an intent filter so implicit intents
 * resolve to it, touch sends one motion event, and menu opens the popup and reports which activity
 * an entry started. tearDown sets ShellUtils' static rooted field back to 0 and calls Apps.reset,
 * because one test sets rooted to -1 and the field outlives the test.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.adapter.SamplePagerAdapter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.ServerSocket;

/** The main screen's top panel, phone state dialog, menu popup and double-back exit; the about screen. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		setRooted(0); // found out again from the su on PATH
		Apps.reset();
	}

	private static void setRooted(int value) throws Exception {
		// rooted is a private static field, so it is set by reflection with no instance.
		Field f = ShellUtils.class.getDeclaredField("rooted");
		f.setAccessible(true);
		f.set(null, value);
	}

	private MainActivity main() throws Exception {
		Apps.statOffline(app);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** Gives another app's activity an intent filter, as the phone reads it from that app's manifest. */
	private void register(ComponentName activity, IntentFilter filter) {
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.removeActivity(activity); // an installed PackageInfo's activities take no filters
		// The activity is added back without filters and then given this one, so queries for the
		// filter's action resolve to it.
		pm.addActivityIfNotPresent(activity);
		pm.addIntentFilterForActivity(activity, filter);
	}

	private static void touch(View v, int action, float y) {
		// The down time and event time are the same; x stays at 100, so only y tells events apart.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 100, y, 0));
	}

	@Test
	public void searchBoxClosesTheTopPanelAndADragOpensIt() throws Exception {
		MainActivity main = main();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		// Page 2 holds the search box; idling runs the work posted by the page change before the
		// panel is measured.
		pager.setCurrentItem(2);
		shadowOf(Looper.getMainLooper()).idle();
		View top = main.findViewById(R.id.ll_top);
		int panel = main.getResources().getDimensionPixelSize(R.dimen.top_panel_height);
		// The panel starts open, with its bottom at the top_panel_height dimension.
		assertEquals(panel, top.getBottom());

		((SamplePagerAdapter) pager.getAdapter()).getPageHolder(2).et_search.performClick();
		// Tapping the search box closes the panel to a bottom of 0.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, top.getBottom());

		View pll = main.findViewById(R.id.pll_view);
		// A drag from y 20 down to 20 plus the panel height, passing through 60, moves exactly one
		// panel height, which opens the panel again.
		touch(pll, MotionEvent.ACTION_DOWN, 20);
		touch(pll, MotionEvent.ACTION_MOVE, 60);
		touch(pll, MotionEvent.ACTION_MOVE, 20 + panel);
		touch(pll, MotionEvent.ACTION_UP, 20 + panel);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(panel, top.getBottom());
	}

	@Test
	public void phoneStateDialogWithoutRoot() throws Exception {
		setRooted(-1); // no su on the phone
		MainActivity main = main();
		// The root-state text is set off the main thread, so the test polls for it.
		Backends.await(() -> "未获得最高权限".equals(((TextView) main.findViewById(R.id.tv_isroot)).getText().toString()));
		View state = main.findViewById(R.id.iv_isroot);
		assertEquals(View.VISIBLE, state.getVisibility());
		state.performClick();
		// The latest dialog is the phone-state one; its title and close button are checked, and a
		// click on close hides it.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("手机状态", ((TextView) dialog.findViewById(R.id.view_dialog_text_title)).getText().toString());
		TextView close = (TextView) dialog.findViewById(R.id.view_dialog_btn_confirm);
		assertEquals("关闭", close.getText().toString());
		close.performClick();
		assertFalse(dialog.isShowing());
	}

	/** Opens the menu (button or menu key), taps an entry; returns the class of the activity started. */
	private static String menu(MainActivity main, boolean key, int entry) {
		if (key) { // through the window, as the phone delivers it
			View decor = main.getWindow().getDecorView();
			decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
			decor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		} else {
			// The update button opens the same popup that the menu key opens.
			main.findViewById(R.id.btn_update).performClick();
		}
		PopupWindow pop = shadowOf(main.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		// download_tips shows the count of unfinished downloads, which is one in the only test
		// that calls this.
		assertEquals("1", ((TextView) pop.getContentView().findViewById(R.id.download_tips)).getText().toString());
		pop.getContentView().findViewById(entry).performClick();
		// Tapping an entry dismisses the popup, whatever the entry does.
		assertFalse(pop.isShowing());
		// Runs the start posted by the tap before the next started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(main).getNextStartedActivity();
		// Null when the entry started no activity.
		return started == null ? null : started.getComponent().getClassName();
	}

	@Test
	public void menuShowsTheDownloadCountAndOpensEachEntry() throws Exception {
		// a download that cannot finish (the proxy is a closed port here): one unfinished task for the badge
		try (ServerSocket closed = new ServerSocket(0)) {
			// The socket takes a free port and closes when the try block ends, so the proxy points
			// at a port nobody listens on and the download cannot finish.
			System.setProperty("http.proxyPort", "" + closed.getLocalPort());
		}
		// Queues one download before the screen is built, so the screen shows its tips badge.
		Mo8DownloadManager.createInstance(app).download("http://absent.example/a.apk", "A", false);
		MainActivity main = main();
		assertEquals(View.VISIBLE, main.findViewById(R.id.tips).getVisibility());

		// The calls alternate between the button and the menu key, so each way of opening the menu
		// is checked with different entries.
		assertEquals(SettingActivity.class.getName(), menu(main, false, R.id.layout_setting));
		assertEquals(DownloadManagerActivity.class.getName(), menu(main, true, R.id.layout_download));
		// The download screen is also recorded as started for a result, with request code 200.
		assertEquals(200, shadowOf(main).getNextStartedActivityForResult().requestCode);
		assertEquals(FeedBackActivity.class.getName(), menu(main, false, R.id.layout_feedback));
		assertEquals(AboutActivity.class.getName(), menu(main, true, R.id.layout_about));
		assertNull(menu(main, false, R.id.layout_update)); // asks the stat server (UpdateAndSyncTest)
		// The toast shown while the update request is still pending.
		assertEquals("正在请求中，请稍候。", Backends.lastToast());

		// the enhanced version, when installed, is launched
		ComponentName launcher = Apps.install("andashi").activities[0].getComponentName();
		// A MAIN/LAUNCHER filter on the installed app's first activity lets the pro entry launch
		// that activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		register(launcher, filter);
		assertEquals(launcher.getClassName(), menu(main, false, R.id.layout_pro));
	}

	@Test
	public void aboutShowsTheVersionAndOpensLinksInABrowser() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		// The version name is read from the app's manifest.
		assertEquals("1.0", ((TextView) about.findViewById(R.id.tv_vcd)).getText().toString());

		// With checkActivities on, an intent that resolves to no activity fails to start, so the
		// screen shows its no-browser toast.
		shadowOf(app).checkActivities(true); // no browser on the phone
		about.findViewById(R.id.tv_talk_mo8).performClick();
		assertEquals("请检查手机是否装有浏览器", ShadowToast.getTextOfLatestToast());

		// An http VIEW handler lets the same click start an intent carrying the forum link.
		ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browse");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("http");
		register(browser, filter);
		about.findViewById(R.id.tv_talk_mo8).performClick();
		assertEquals(Uri.parse("http://talk.example/forum"), shadowOf(about).getNextStartedActivity().getData());
		about.findViewById(R.id.tv_weibo_mo8).performClick();
		assertEquals("m.weibo.cn", shadowOf(about).getNextStartedActivity().getData().getHost());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() throws Exception {
		MainActivity main = main();
		// The first back shows the exit toast and does not finish the activity.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		assertEquals("再按一次退出磨吧自启管家", Backends.lastToast());
		Thread.sleep(2300); // the reset runs on a real Timer
		// Once the 2-second window has passed, this back counts as a first press again, and only
		// the next press within the window finishes.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}
}
