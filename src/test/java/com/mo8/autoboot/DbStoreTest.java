/*
 * Checks the rows that the CSV importers and the feedback code write, reading them back through
 * DbHelper's handle. reopen clears DbHelper's static instance and inited flag by reflection,
 * because every Robolectric test gets a new files folder while those statics would keep the
 * previous handle. openStore calls reopen before each test, and the feedback test calls it again
 * before it builds the screen. The CSV readers take a header line that names the columns.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.autoboot.entities.CoreApp;
import com.mo8.autoboot.entities.FeedBack;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.svc.ImportCoreApp;
import com.mo8.autoboot.svc.ImportPkgInfo;
import com.mo8.autoboot.utils.DbHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.StringReader;
import java.lang.reflect.Field;

/**
 * The rows the app's import and feedback code writes, found again by its own queries through
 * DbHelper.
 */
@RunWith(RobolectricTestRunner.class)
public class DbStoreTest {
	private Context context;
	/**
	 * The handle from the last reopen; pkg and the assertions query through it.
	 */
	private DbUtils db;

	@Before
	public void openStore() throws Exception {
		context = RuntimeEnvironment.getApplication();
		db = reopen();
	}

	@After
	public void tearDown() throws Exception {
		Apps.reset();
	}

	/** DbHelper keeps its handle in statics, while every test has a new files folder. */
	private DbUtils reopen() throws Exception {
		// instance is set to null and inited to false, so the following getDbUtils call sets up a
		// handle again.
		for (String name : new String[] { "instance", "inited" }) {
			Field f = DbHelper.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, name.equals("inited") ? (Object) false : null);
		}
		return DbHelper.getDbUtils(context);
	}

	private PkgInfo pkg(String name) throws DbException {
		// Looks a row up by pkgName; findFirst gives null when no row matches.
		return db.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", name));
	}

	@Test
	public void importedPkgInfoIsFoundAndUpdatedInPlace() throws Exception {
		// The header names the columns, so a later import can give fewer of them in another order.
		// "Alpha, Inc" is quoted to keep its comma, and b has an empty description.
		new ImportPkgInfo().import2db(context, new BufferedReader(new StringReader(
				"pkgName,label,description,suggestDisableAutoBoot,serverId\n"
						+ "com.example.a,\"Alpha, Inc\",starts at boot,1,7\n"
						+ "com.example.b,Beta,,4,8\n")));
		PkgInfo a = pkg("com.example.a");
		assertEquals("Alpha, Inc", a.getLabel());
		assertEquals("starts at boot", a.getDescription());
		// isSuggestDisableAutoBoot returns the int suggestion despite its name.
		assertEquals(1, a.isSuggestDisableAutoBoot());
		assertEquals(7, a.getServerId());
		// The id is given when the row is saved; the second import is checked against it.
		assertTrue(a.getId() > 0);
		assertEquals(4, pkg("com.example.b").isSuggestDisableAutoBoot());

		// a second import updates the row with the same pkgName, keeping its id
		new ImportPkgInfo().import2db(context, new BufferedReader(new StringReader(
				"pkgName,label,suggestDisableAutoBoot\ncom.example.a,Alpha 2,4\n")));
		// The row is matched by pkgName, so it keeps its id while its label and suggestion are
		// replaced, and the table still holds two rows.
		PkgInfo again = pkg("com.example.a");
		assertEquals(a.getId(), again.getId());
		assertEquals("Alpha 2", again.getLabel());
		assertEquals(4, again.isSuggestDisableAutoBoot());
		assertEquals(2, db.findAll(PkgInfo.class).size());
	}

	@Test
	public void disabledCoreAppRowOfANewPackageIsNotStored() throws Exception {
		// The enabled row is stored, while the row with enabled 0 for a package not yet stored is
		// skipped.
		new ImportCoreApp().import2db(context, new BufferedReader(new StringReader(
				"pkgName,label,enabled\ncom.example.core,Core,1\ncom.example.old,Old,0\n")));
		assertNotNull(db.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "com.example.core")));
		assertNull(db.findFirst(Selector.from(CoreApp.class).where("pkgName", "=", "com.example.old")));
	}

	@Test
	public void feedbackScreenListsTheNewestFive() throws Exception {
		// Six entries, stamped 1000 through 6000 ms.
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

		// the file and its tables are there for the next handle, the screen's
		reopen();
		Apps.statOffline(context);
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		ListAdapter list = ((ListView) activity.findViewById(R.id.lv_feedback)).getAdapter();
		// The screen lists the five newest entries by stamp: "just sent" first, then text 6 down
		// to text 3, leaving out text 2 and text 1.
		assertEquals(5, list.getCount());
		assertEquals("just sent", ((FeedBack) list.getItem(0)).getContent());
		// The listed entry has the same stamp as the saved object, so the current time set on save
		// is what the screen sorts by.
		assertEquals(sent.getUpdateTimeStamp(), ((FeedBack) list.getItem(0)).getUpdateTimeStamp());
		assertEquals("text 6", ((FeedBack) list.getItem(1)).getContent());
		assertEquals("text 3", ((FeedBack) list.getItem(4)).getContent());
	}
}
