/*
 * Checks the auto-start scanning rules against test apps installed with Apps.install.
 * AutobootUtils.parsePackage turns one package into its counted receivers.
 * AutobootGetAction.doBackground splits the stored suggestions into forbidden and allowed lists,
 * stores the forbidden ones and disables their components. DefaultforbidComparator orders the
 * forbidden list. Apps.reset in tearDown clears the app's singletons, so each test starts from its
 * own installs and store. Most lists are compared after sorting their names, so their order is
 * asserted only in the comparator test.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.DbUtils;
import com.mo8.autoboot.db.AutobootComponentInfo;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.db.DefaultforbidComparator;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.entities.WhiteAutoBoot;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.action.AutobootGetAction;
import com.mo8.autoboot.utils.action.AutobootUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the auto-start scan rests on, on APKs built from stubs/apps. */
@RunWith(RobolectricTestRunner.class)
public class AutobootRulesTest {
	/**
	 * The Robolectric application, passed as the Context to AutobootUtils, DbHelper and the
	 * action.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// Clears the app's singletons, so the next test builds its utils and store anew.
		Apps.reset();
	}

	@Test
	public void receiverNamesAreExpandedAndOnlyAutoStartActionsOfReceiversCount() {
		// The three apps cover three cases: receivers that set the HT flag, boot receivers mixed
		// with receivers that are not counted, and a package with nothing counted.
		Apps.install("netapp");
		Apps.install("rulesapp");
		Apps.install("player");
		AutobootUtils utils = AutobootUtils.getAutobootUtils(app);

		// A receiver declared as ".Net" keeps the short form after the slash, while a receiver
		// whose class lies in another package is written out in full; netapp sets the HT flag but
		// not the KJ flag.
		AutobootPackageInfo net = utils.parsePackage("org.example.netapp");
		assertEquals(Arrays.asList("org.example.netapp/.Net", "org.example.netapp/org.example.shared.Present"), names(net));
		assertEquals("NetApp", net.getLabel());
		assertTrue(net.isHasHTup());
		assertFalse(net.isHasKJup());

		// the widget and SMS receivers and the activity's boot filter are dropped, TIME_SET is not kept
		AutobootPackageInfo rules = utils.parsePackage("org.example.rulesapp");
		// Only the .Boot receiver remains, with BOOT_COMPLETED as its only kept action; that
		// action sets the KJ flag and leaves HT off.
		assertEquals(Arrays.asList("org.example.rulesapp/.Boot"), names(rules));
		assertEquals(Arrays.asList("android.intent.action.BOOT_COMPLETED"), rules.getComponentInfos().get(0).getActions());
		assertTrue(rules.isHasKJup());
		assertFalse(rules.isHasHTup());

		// A package with no counted receiver gives null, and so does the app's own package.
		assertNull(utils.parsePackage("org.example.player"));
		assertNull(utils.parsePackage("com.mo8.autoboot"));
	}

	@Test
	public void suggestionsOneAndFourAreForbiddenUnlessWhiteListed() throws Exception {
		// Each of the four packages gets a stored PkgInfo whose suggestion decides its list.
		for (String name : new String[] { "bootapp", "offapp", "netapp", "rulesapp" }) {
			Apps.install(name);
		}
		DbUtils du = DbHelper.getDbUtils(app);
		// Suggestions 1 and 4 mark a package to be forbidden; 3 does not.
		du.save(pkg("org.example.bootapp", 1));
		du.save(pkg("org.example.offapp", 4));
		du.save(pkg("org.example.netapp", 3));
		// rulesapp also has suggestion 1, but it is saved first and then referenced by a
		// WhiteAutoBoot row, which keeps it in the enabled list.
		PkgInfo white = pkg("org.example.rulesapp", 1);
		du.save(white);
		WhiteAutoBoot whiteRow = new WhiteAutoBoot();
		whiteRow.setPkgInfo(white);
		du.save(whiteRow);

		// Calls the background step directly on the test thread, with no task started; the results
		// are read from the static getData().
		new AutobootGetAction(app, new Handler(Looper.getMainLooper())).doBackground();

		assertEquals(Arrays.asList("org.example.bootapp", "org.example.offapp"), packages(AutobootGetAction.getData().disabledList));
		assertEquals(Arrays.asList("org.example.netapp", "org.example.rulesapp"), packages(AutobootGetAction.getData().enabledList));
		// The scan also stores one DisabledAutoBoot row for each forbidden package, read back here
		// by package name.
		List<String> stored = new ArrayList<String>();
		for (DisabledAutoBoot row : du.findAll(DisabledAutoBoot.class)) {
			stored.add(row.getPkgInfo().getPkgName());
		}
		stored.sort(null);
		assertEquals(Arrays.asList("org.example.bootapp", "org.example.offapp"), stored);
		// Apps.pmCalls records the package-manager commands: one disable of .Boot for each
		// forbidden package and none for the white-listed rulesapp.
		assertEquals(Arrays.asList("disable org.example.bootapp/.Boot", "disable org.example.offapp/.Boot"), sorted(Apps.pmCalls()));
	}

	@Test
	public void forbiddenListPutsObstinateAppsFirstEachPartNewestFirst() {
		// Two packages with suggestion 4 at times 2000 and 1000, and one with suggestion 0 at the
		// latest time, 3000.
		List<AutobootPackageInfo> list = new ArrayList<AutobootPackageInfo>();
		for (Object[] p : new Object[][] { { "new", 4, 2000L }, { "plain", 0, 3000L }, { "old", 4, 1000L } }) {
			AutobootPackageInfo info = new AutobootPackageInfo();
			info.setPackageName((String) p[0]);
			info.setSuggestDisableAutoBoot((Integer) p[1]);
			info.setTime((Long) p[2]);
			list.add(info);
		}
		// Suggestion 4 sorts first and newer times come first within each part: new (4, 2000),
		// then old (4, 1000), then plain (0, 3000), even though plain has the latest time.
		Collections.sort(list, new DefaultforbidComparator());
		assertEquals(Arrays.asList("new", "old", "plain"), Arrays.asList(list.get(0).getPackageName(),
				list.get(1).getPackageName(), list.get(2).getPackageName()));
	}

	/**
	 * Builds an unsaved PkgInfo whose label is its package name; callers save it themselves.
	 */
	static PkgInfo pkg(String name, int suggestion) {
		PkgInfo p = new PkgInfo();
		p.setPkgName(name);
		p.setLabel(name);
		p.setSuggestDisableAutoBoot(suggestion);
		return p;
	}

	/**
	 * Keeps the order of getComponentInfos, so the caller asserts that order.
	 */
	private static List<String> names(AutobootPackageInfo info) {
		List<String> names = new ArrayList<String>();
		for (AutobootComponentInfo c : info.getComponentInfos()) {
			names.add(c.getComponentName());
		}
		return names;
	}

	private static List<String> packages(List<AutobootPackageInfo> list) {
		List<String> names = new ArrayList<String>();
		for (AutobootPackageInfo p : list) {
			names.add(p.getPackageName());
		}
		return sorted(names);
	}

	/**
	 * Sorts a copy, so the list passed in, such as Apps.pmCalls(), is left as it is.
	 */
	private static List<String> sorted(List<String> list) {
		List<String> copy = new ArrayList<String>(list);
		copy.sort(null);
		return copy;
	}
}
