package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.entities.FeedBack;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.entities.WhiteAutoBoot;
import com.mo8.autoboot.svc.ImportPkgInfo;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.SharedPrefreUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * The rows the app's import, forbid / allow and feedback code writes, found again by its own
 * queries through DbHelper; and an activity's injected views and listeners.
 */
@RunWith(RobolectricTestRunner.class)
public class DbStoreTest {
	private Context context;
	private DbUtils db;

	@Before
	public void openStore() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = reopen();
	}

	/** DbHelper keeps its handle in statics, while every test has a new files folder. */
	private DbUtils reopen() throws Exception {
		for (String name : new String[] { "instance", "inited" }) {
			Field f = DbHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("inited") ? (Object) false : null);
		}
		return DbHelper.getDbUtils(context);
	}

	private PkgInfo pkg(String name) throws DbException {
		return db.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", name));
	}

	@Test
	public void importedPkgInfoIsFoundAndUpdatedInPlace() throws Exception {
		new ImportPkgInfo().import2db(context, new BufferedReader(new StringReader(
				"pkgName,label,description,suggestDisableAutoBoot,serverId\n"
						+ "com.example.a,\"Alpha, Inc\",starts at boot,1,7\n"
						+ "com.example.b,Beta,,4,8\n")));
		PkgInfo a = pkg("com.example.a");
		assertEquals("Alpha, Inc", a.getLabel());
		assertEquals("starts at boot", a.getDescription());
		assertEquals(1, a.isSuggestDisableAutoBoot());
		assertEquals(7, a.getServerId());
		assertTrue(a.getId() > 0);
		assertEquals(4, pkg("com.example.b").isSuggestDisableAutoBoot());

		// a second import updates the row with the same pkgName, keeping its id
		new ImportPkgInfo().import2db(context, new BufferedReader(new StringReader(
				"pkgName,label,suggestDisableAutoBoot\ncom.example.a,Alpha 2,4\n")));
		PkgInfo again = pkg("com.example.a");
		assertEquals(a.getId(), again.getId());
		assertEquals("Alpha 2", again.getLabel());
		assertEquals(4, again.isSuggestDisableAutoBoot());
		assertEquals(2, db.findAll(PkgInfo.class).size());
	}

	@Test
	public void forbiddenThenAllowedAppKeepsItsPkgInfo() throws Exception {
		// as AutoBootAdapter forbids an app the database does not know yet
		PkgInfo p = new PkgInfo();
		p.setPkgName("com.example.c");
		p.setLabel("Gamma");
		DisabledAutoBoot disabled = new DisabledAutoBoot();
		disabled.setPkgInfo(p);
		disabled.setUpdateTimeStamp(1234);
		db.saveAll(Arrays.asList(disabled));
		assertTrue(p.getId() > 0 && disabled.getId() > 0);

		DisabledAutoBoot found = db.findAll(DisabledAutoBoot.class).get(0);
		assertEquals(disabled.getId(), found.getId());
		assertEquals(1234, found.getUpdateTimeStamp());
		assertEquals("com.example.c", found.getPkgInfo().getPkgName());
		assertEquals(p.getId(), pkg("com.example.c").getId());

		// a second disabled row for the package is refused: pkgInfoId is unique
		DisabledAutoBoot twice = new DisabledAutoBoot();
		twice.setPkgInfo(found.getPkgInfo());
		try {
			db.save(twice);
			throw new AssertionError("saved twice");
		} catch (DbException expected) {
		}

		// as ReStartAdapter allows it again
		db.delete(DisabledAutoBoot.class, WhereBuilder.b("pkgInfoId", "=", p.getId()));
		WhiteAutoBoot white = new WhiteAutoBoot();
		white.setPkgInfo(pkg("com.example.c"));
		white.setUserAdd(true);
		db.saveAll(Arrays.asList(white));

		assertNull(db.findFirst(Selector.from(DisabledAutoBoot.class).where("pkgInfoId", "=", p.getId())));
		WhiteAutoBoot w = db.findFirst(Selector.from(WhiteAutoBoot.class).where("pkgInfoId", "=", p.getId()));
		assertTrue(w.isUserAdd());
		assertEquals("Gamma", w.getPkgInfo().getLabel());
		assertEquals(1, db.findAll(PkgInfo.class).size());
	}

	@Test
	public void feedbackListShowsTheNewestFive() throws Exception {
		for (int i = 1; i <= 6; i++) {
			FeedBack f = new FeedBack();
			f.setContent("text " + i);
			f.setUpdateTimeStamp(1000L * i);
			db.save(f);
		}
		// as FeedBackActivity saves an entry: no stamp set, so it is stored with the current time
		FeedBack sent = new FeedBack();
		sent.setContent("just sent");
		db.save(sent);

		// the file and its tables are there for the next handle
		db = reopen();
		List<FeedBack> list = db.findAll(Selector.from(FeedBack.class).orderBy("updateTimeStamp", true).limit(5));
		assertEquals(5, list.size());
		assertEquals("just sent", list.get(0).getContent());
		assertEquals(sent.getUpdateTimeStamp(), list.get(0).getUpdateTimeStamp());
		assertEquals("text 6", list.get(1).getContent());
		assertEquals("text 3", list.get(4).getContent());
	}

	@Test
	public void settingsSwitchesAndLinkReactThroughInjection() {
		SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CompoundButton mobile = activity.findViewById(R.id.settings_update_on_mobile);
		boolean checked = !mobile.isChecked();
		// a tap: the switch calls its listener from the touch only
		mobile.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		mobile.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(checked, mobile.isChecked());
		assertEquals(checked, SharedPrefreUtils.getBoolean(activity, SettingActivity.SETTINGS_UPDATE_ON_MOBILE, !checked));

		activity.findViewById(R.id.tv_user_plan).performClick();
		assertEquals(UserPlanActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.back).performClick();
		assertTrue(activity.isFinishing());
	}
}
