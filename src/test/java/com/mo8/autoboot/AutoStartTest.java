/*
 * Runs the app's auto-start features end to end under Robolectric, using the machine's su and the
 * pm calls recorded in the PM_LOG file that Apps.pmCalls reads. scan installs three test apps and
 * opens MainActivity. The tests then check the allowed and forbidden pages, the forbid and allow
 * buttons, and the stored DisabledAutoBoot and WhiteAutoBoot rows. They also cover the forbid on
 * install, the alarm that starts DisableService, and the DelayActionHandler worker queue. setUp
 * and tearDown both call Apps.reset, and setUp also points the stat client at a closed local port.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lidroid.xutils.DbUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.autoboot.adapter.SamplePagerAdapter;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.entities.WhiteAutoBoot;
import com.mo8.autoboot.receiver.PackageChangedReceiver;
import com.mo8.autoboot.service.DisableService;
import com.mo8.autoboot.utils.AlarmManagerUtils;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.DelayAction;
import com.mo8.autoboot.utils.DelayActionHandler;
import com.mo8.autoboot.utils.action.FindActionBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Auto-start jobs from their starts, on a rooted host (the machine's su) with the pm stand-in:
 * scan, forbid, allow, a new install, the background re-disable.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoStartTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private DbUtils du;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		Apps.reset(); // also the pm record an earlier run may have left
		// With the stat client aimed at a closed port, its requests fail at connect on this
		// machine instead of reaching a server.
		Apps.statOffline(app);
		// du is the database handle DbHelper gives for this application, so tests can seed rows
		// and check what the app stored.
		du = DbHelper.getDbUtils(app);
	}

	@After
	public void tearDown() throws Exception {
		Apps.reset();
	}

	/** BootApp is known (suggestion 0), NetApp unknown, OffApp's receiver already off. */
	private void scan() throws Exception {
		Apps.install("bootapp");
		Apps.install("netapp");
		Apps.install("offapp");
		// OffApp's receiver is disabled before the app starts, so the scan finds the app already
		// forbidden and makes no pm call for it.
		app.getPackageManager().setComponentEnabledSetting(new ComponentName("org.example.offapp", "org.example.offapp.Boot"),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
		// A stored rule with suggestion 0 makes BootApp known, so it stays on the allowed page and
		// shows its description.
		PkgInfo boot = AutobootRulesTest.pkg("org.example.bootapp", 0);
		boot.setDisableDescription("开机自动同步");
		du.save(boot);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The scan is done once the allowed page has one row and the forbidden page two, and pm
		// has been called twice, once per NetApp receiver.
		Backends.await(() -> list(0).getAdapter().getCount() == 1 && list(1).getAdapter().getCount() == 2
				&& Apps.pmCalls().size() == 2);
	}

	private ListView list(int page) {
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		SamplePagerAdapter.PageHolder holder = ((SamplePagerAdapter) pager.getAdapter()).getPageHolder(page);
		// A page that has not been built yet has no holder, so null is returned.
		return holder == null ? null : holder.ll_list;
	}

	private List<String> labels(int page) {
		List<String> labels = new ArrayList<String>();
		for (int i = 0; i < list(page).getAdapter().getCount(); i++) {
			labels.add(((AutobootPackageInfo) list(page).getAdapter().getItem(i)).getLabel());
		}
		// Sorting makes the comparisons independent of the order in which the adapter lists the
		// rows.
		labels.sort(null);
		return labels;
	}

	private View row(int page, String label) {
		ListView list = list(page);
		// Only rows currently laid out are searched, so a row scrolled off screen counts as not
		// shown.
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (label.equals(((TextView) row.findViewById(R.id.app_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError(label + " not shown");
	}

	private String pkgOf(DisabledAutoBoot row) {
		return row.getPkgInfo().getPkgName();
	}

	@Test
	public void scanSortsAppsAndForbidsTheUnknownOne() throws Exception {
		scan();
		assertEquals(Arrays.asList("BootApp"), labels(0));
		assertEquals(Arrays.asList("NetApp", "OffApp"), labels(1));
		// The only pm calls are the two disables for NetApp's receivers, one of them a class from
		// another package.
		assertEquals(Arrays.asList("disable org.example.netapp/.Net", "disable org.example.netapp/org.example.shared.Present"),
				Apps.pmCalls());
		List<String> stored = new ArrayList<String>();
		for (DisabledAutoBoot row : du.findAll(DisabledAutoBoot.class)) {
			stored.add(pkgOf(row));
		}
		stored.sort(null);
		// Both forbidden apps are stored, OffApp too, although it needed no pm call.
		assertEquals(Arrays.asList("org.example.netapp", "org.example.offapp"), stored);

		// Advancing the main looper clock by 3 s lets delayed main-thread work finish before the
		// row views are read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		View boot = row(0, "BootApp");
		assertEquals(View.VISIBLE, boot.findViewById(R.id.tv_kj_start).getVisibility());
		assertEquals(View.GONE, boot.findViewById(R.id.tv_ht_start).getVisibility());
		assertEquals("开机自动同步", ((TextView) boot.findViewById(R.id.tv_msg)).getText().toString());
		// A known app's row shows the prudent-forbid hint.
		assertEquals(app.getString(R.string.prudent_forbid), ((TextView) boot.findViewById(R.id.ll_call_tips_text)).getText().toString());
		View net = row(1, "NetApp");
		assertEquals(View.GONE, net.findViewById(R.id.tv_kj_start).getVisibility());
		assertEquals(View.VISIBLE, net.findViewById(R.id.tv_ht_start).getVisibility());

		assertEquals("3个自启软件", ((TextView) main.findViewById(R.id.tv_total_space)).getText().toString());
		assertEquals("2个", ((TextView) main.findViewById(R.id.tv_used_space)).getText().toString());
		// Two forbidden apps out of three give 66, the integer part of 66.7, once the bar's update
		// has landed.
		Backends.await(() -> ((ProgressBar) main.findViewById(R.id.pb_space)).getProgress() == 66);
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		assertEquals("已允许启动(1)", pager.getAdapter().getPageTitle(0));
		// Tab titles carry each page's count, while the third tab has a fixed title.
		assertTrue(tabTexts().containsAll(Arrays.asList("已允许启动(1)", "已禁止启动(2)", "安全装机")));
		// the header learns the root state 2 s after the start (a Timer)
		Backends.await(() -> "已获得最高权限".equals(((TextView) main.findViewById(R.id.tv_isroot)).getText().toString()));
		// Once root is found, the icon beside the root text is hidden.
		assertEquals(View.GONE, main.findViewById(R.id.iv_isroot).getVisibility());
	}

	private List<String> tabTexts() {
		List<String> texts = new ArrayList<String>();
		collectTexts(main.findViewById(R.id.sliding_tabs), texts);
		return texts;
	}

	/**
	 * Walks the view tree depth first and collects the text of every TextView, so the tab titles
	 * are found whatever the tab strip's layout.
	 */
	private static void collectTexts(View v, List<String> out) {
		if (v instanceof TextView) {
			out.add(((TextView) v).getText().toString());
		} else if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				collectTexts(((android.view.ViewGroup) v).getChildAt(i), out);
			}
		}
	}

	@Test
	public void forbidMovesTheAppAndDisablesItsReceiver() throws Exception {
		scan();
		// On the allowed page btn_allow forbids: BootApp moves to the forbidden page after pm
		// disables its Boot receiver.
		row(0, "BootApp").findViewById(R.id.btn_allow).performClick();
		Backends.await(() -> Apps.pmCalls().contains("disable org.example.bootapp/.Boot") && labels(1).size() == 3);
		assertEquals(Arrays.asList(), labels(0));
		assertEquals(Arrays.asList("BootApp", "NetApp", "OffApp"), labels(1));
		PkgInfo boot = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "org.example.bootapp"));
		// The forbid is stored as a DisabledAutoBoot row linked through the PkgInfo id.
		assertTrue(du.findFirst(Selector.from(DisabledAutoBoot.class).where("pkgInfoId", "=", boot.getId())) != null);
		Backends.await(() -> "已禁止BootApp自启".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void forbidWithoutRootToastsAndKeepsTheApp() throws Exception {
		scan();
		Field rooted = ShellUtils.class.getDeclaredField("rooted");
		rooted.setAccessible(true);
		rooted.set(null, -1); // no su on this phone
		try {
			row(0, "BootApp").findViewById(R.id.btn_allow).performClick();
			// The toast is checked right after the click, without waiting, so the missing root is
			// reported before any background work starts.
			assertEquals("无root权限", Backends.lastToast());
			// Two seconds on the main looper give any delayed work time to run, and the lists must
			// still be unchanged afterwards.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			assertEquals(Arrays.asList("BootApp"), labels(0));
			assertEquals(2, Apps.pmCalls().size()); // the scan's, no more
		} finally {
			rooted.set(null, 0); // found out again from the su on PATH
		}
	}

	@Test
	public void allowReversesAForbiddenApp() throws Exception {
		scan();
		row(1, "OffApp").findViewById(R.id.btn_allow).performClick();
		// On the forbidden page the same button allows: OffApp's receiver is enabled and the app
		// joins the allowed page.
		Backends.await(() -> Apps.pmCalls().contains("enable org.example.offapp/.Boot") && labels(0).size() == 2);
		assertEquals(Arrays.asList("BootApp", "OffApp"), labels(0));
		assertEquals(Arrays.asList("NetApp"), labels(1));
		PkgInfo off = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", "org.example.offapp"));
		assertTrue(du.findFirst(Selector.from(WhiteAutoBoot.class).where("pkgInfoId", "=", off.getId())) != null);
		// Allowing must replace the DisabledAutoBoot row with a WhiteAutoBoot row.
		assertNull(du.findFirst(Selector.from(DisabledAutoBoot.class).where("pkgInfoId", "=", off.getId())));
	}

	@Test
	public void newUnknownAppIsForbiddenOnInstall() throws Exception {
		// There is no scan and no open screen here, only the installed package and the broadcast.
		Apps.install("netapp");
		// Robolectric registers manifest receivers without their <data> scheme, so a package:
		// broadcast would not reach it: delivered as the system does, on the main thread.
		new PackageChangedReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:org.example.netapp")));
		// The install alone must lead to the same two disables that the scan makes for NetApp.
		Backends.await(() -> Apps.pmCalls().size() == 2);
		assertEquals(Arrays.asList("disable org.example.netapp/.Net", "disable org.example.netapp/org.example.shared.Present"),
				Apps.pmCalls());
		List<DisabledAutoBoot> rows = du.findAll(DisabledAutoBoot.class);
		assertEquals(1, rows.size());
		assertEquals("org.example.netapp", pkgOf(rows.get(0)));
		// Some toast must appear; its text is not checked.
		Backends.await(() -> ShadowToast.getLatestToast() != null);
	}

	/** A stored row per installed app, one for an app no longer there. */
	private void storeDisabled() throws Exception {
		Apps.install("bootapp");
		Apps.install("netapp");
		// org.example.gone is stored but not installed, so no pm call may be made for it.
		for (String name : new String[] { "org.example.bootapp", "org.example.netapp", "org.example.gone" }) {
			DisabledAutoBoot row = new DisabledAutoBoot();
			row.setPkgInfo(AutobootRulesTest.pkg(name, 0));
			du.save(row);
		}
	}

	/** The alarm's broadcast reaches DisableReceiver, which starts DisableService; runs that start. */
	private DisableService alarmStartsService() throws Exception {
		AlarmManagerUtils.startDisableService(app);
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		// Scheduling must set an alarm whose broadcast has the disable action and a positive
		// repeat interval.
		assertEquals("com.mo8.autoboot.action_disable_packages", shadowOf(alarm.operation).getSavedIntent().getAction());
		assertTrue(alarm.interval > 0);
		// Sending the alarm's PendingIntent and idling the main looper delivers the broadcast to
		// its receiver, which starts the service.
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(DisableService.class.getName(), started.getComponent().getClassName());
		ServiceController<DisableService> service = Robolectric.buildService(DisableService.class, started);
		// Robolectric does not run a started service on its own, so the test creates it and
		// delivers one start command with flags 0 and start id 1.
		return service.create().startCommand(0, 1).get();
	}

	@Test
	public void disableServiceDisablesTheStoredApps() throws Exception {
		storeDisabled();
		DisableService service = alarmStartsService();
		// The service stops itself when its work is done, so only then are its pm calls complete.
		Backends.await(() -> shadowOf(service).isStoppedBySelf());
		List<String> calls = new ArrayList<String>(Apps.pmCalls());
		// Sorting keeps the check independent of the order in which the apps are handled; the
		// missing package must add no call.
		calls.sort(null);
		assertEquals(Arrays.asList("disable org.example.bootapp/.Boot", "disable org.example.netapp/.Net",
				"disable org.example.netapp/org.example.shared.Present"), calls);
	}

	@Test
	public void disableServiceWaitsWhileTheMainScreenRuns() throws Exception {
		storeDisabled();
		// While the main screen is flagged as running, the service must only stop itself;
		// Apps.reset clears the flag afterwards.
		MainActivity.isRunning = true;
		DisableService service = alarmStartsService();
		Backends.await(() -> shadowOf(service).isStoppedBySelf());
		assertEquals(Arrays.asList(), Apps.pmCalls());
	}

	/** A find action (100 ms delay) that records its main step. */
	private static class Find extends FindActionBase {
		private final List<String> done;
		private final String name;

		Find(List<String> done, String name) {
			this.done = done;
			this.name = name;
		}

		@Override
		public void preAction() {
		}

		@Override
		public void doBackground() {
		}

		@Override
		public void doAction() {
			// Only the main step records the name, so done shows which actions completed it and in
			// what order.
			done.add(name);
		}
	}

	/**
	 * A distinct subclass, so a is not of the same class as b and c.
	 */
	private static class OtherFind extends Find {
		OtherFind(List<String> done, String name) {
			super(done, name);
		}
	}

	/** An action whose background step counts its runs and takes ms milliseconds. */
	private static DelayAction counted(AtomicInteger runs, int ms) {
		return new DelayAction() {
			@Override
			public int getDelayTime() {
				// With zero delay the worker can run the action as soon as it takes it from the
				// queue.
				return 0;
			}

			@Override
			public void doBackground() {
				runs.incrementAndGet();
				try {
					// The sleep keeps the background step busy long enough for a second worker, if
					// there were one, to take the same work; an interrupt only ends it early.
					Thread.sleep(ms);
				} catch (InterruptedException e) {
				}
			}

			@Override
			public void doAction() {
			}
		};
	}

	@Test
	public void skippedFindActionLeavesTheEarlierOneItsMainStep() throws Exception {
		List<String> done = new ArrayList<String>();
		DelayActionHandler handler = new DelayActionHandler();
		handler.addDelayAction(new OtherFind(done, "a"));
		handler.addDelayAction(new Find(done, "b")); // skipped: c is of its class
		handler.addDelayAction(new Find(done, "c"));
		// the main thread stays idle until the worker is done, so a's main step is still pending
		for (int i = 0; i < 500 && handler.actionCount() > 0; i++) {
			Thread.sleep(10);
		}
		Backends.await(() -> done.size() == 2);
		// The two remaining main steps must both run in queue order, a before c.
		assertEquals(Arrays.asList("a", "c"), done);
	}

	@Test
	public void startSoonAfterStopLeavesOneWorker() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		DelayActionHandler handler = new DelayActionHandler();
		handler.start();
		Thread.sleep(50); // the worker sleeps on its empty queue
		handler.stop();
		handler.start();
		handler.addDelayAction(counted(runs, 300));
		Backends.await(() -> runs.get() > 0);
		Thread.sleep(500); // a second worker would have run it too by now
		// One run means only one worker took the action.
		assertEquals(1, runs.get());
	}

	@Test
	public void workerKeepsOffTheQueueWhileAnotherThreadAdds() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		DelayActionHandler handler = new DelayActionHandler();
		synchronized (handler) { // held as addDelayAction holds it while it adds
			handler.addDelayAction(counted(runs, 0));
			Thread.sleep(300);
			// Nothing may run while the monitor is held, which shows the worker takes from the
			// queue only under the handler's lock.
			assertEquals(0, runs.get());
		}
		// Once the lock is released, the action must run exactly once.
		Backends.await(() -> runs.get() == 1);
	}
}
