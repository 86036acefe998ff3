/*
 * Drives the feedback screen against the local backend. Backends.start runs that backend and
 * points the app's HTTP proxy and its userinfo preferences at it, and tearDown stops it and calls
 * Apps.reset. signedInFeedback waits first for a user id and then for a token before a test
 * submits. Backends.await then polls for the result toast, because the server calls run on real
 * threads.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;

import com.mo8.autoboot.utils.SharedPrefreUtils;
import com.mo8.stat.StasticManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {
	private Context app;
	private Backend backend;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Passing null makes the backend use the folder named by the backend.data property.
		backend = Backends.start(app, null);
	}

	@After
	public void tearDown() throws Exception {
		backend.stop();
		Apps.reset();
	}

	@Test
	public void emptyTextToasts() throws Exception {
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		activity.findViewById(R.id.btn_feedback_submit).performClick();
		// Checked right after the click, with no wait, because nothing is sent for empty text.
		assertEquals("您还没填写反馈的问题哦。", Backends.lastToast());
	}

	@Test
	public void acceptedEntryIsSavedAndListed() throws Exception {
		FeedBackActivity activity = signedInFeedback();
		submit(activity, "开机后很慢");
		// The leading space belongs to the toast text and must match exactly.
		Backends.await(() -> " 提交成功，感谢您的反馈。".equals(Backends.lastToast()));
		assertEquals(1, ((ListView) activity.findViewById(R.id.lv_feedback)).getAdapter().getCount());
		// backend.feedback holds one map for each entry the server accepted.
		assertEquals("开机后很慢", backend.feedback.get(0).get("content"));
	}

	@Test
	public void refusedEntryIsKeptOut() throws Exception {
		FeedBackActivity activity = signedInFeedback();
		submit(activity, "   "); // the server refuses blank content
		Backends.await(() -> " 提交失败!".equals(Backends.lastToast()));
		// After the failure toast, the list and the server's records both stay empty.
		assertEquals(0, ((ListView) activity.findViewById(R.id.lv_feedback)).getAdapter().getCount());
		assertTrue(backend.feedback.isEmpty());
	}

	/** The screen of a user with an id, once the stand-in has given it a token. */
	private FeedBackActivity signedInFeedback() throws Exception {
		// Waits for a non-zero User_ID in the stat manager's store before building the screen,
		// then for a non-zero token in the app's preferences; both read as 0 while unset.
		StasticManager sm = StasticManager.getStasticManager(app);
		Backends.await(() -> sm.stasticStore.getLong("User_ID", 0) != 0);
		FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
		Backends.await(() -> SharedPrefreUtils.getLong(app, "token") != 0);
		return activity;
	}

	private static void submit(FeedBackActivity activity, String text) {
		((EditText) activity.findViewById(R.id.editText1)).setText(text);
		// The click sends whatever text was set on editText1 just before it.
		activity.findViewById(R.id.btn_feedback_submit).performClick();
	}
}
