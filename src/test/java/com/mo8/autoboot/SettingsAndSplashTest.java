/*
 * Checks the settings screen's SwitchView toggles, the SwitchView's thumb sizing and the
 * LoadingActivity splash. Switch states are read from and written to the app's shared preferences,
 * so a second SettingActivity shows what the first one stored. The splash is moved on by idling
 * the main looper's clock for set durations. Apps.statOffline runs before each test and Apps.reset
 * after it.
 */
package com.mo8.autoboot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mo8.autoboot.view.SwitchView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;

/** Settings switches kept across starts, and the splash handing over to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndSplashTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		Apps.statOffline(app);
	}

	@After
	public void tearDown() throws Exception {
		Apps.reset();
	}

	private static void tap(View v) {
		// A down and an up at (5, 5), 50 ms apart, which the switch takes as one tap that flips
		// it.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
	}

	@Test
	public void cancelledGestureLeavesTheSwitch() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SwitchView wifi = (SwitchView) settings.findViewById(R.id.settings_update_on_wifi);
		long t = SystemClock.uptimeMillis();
		wifi.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		wifi.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_CANCEL, 5, 5, 0));
		assertTrue(wifi.isChecked());
		assertFalse(app.getSharedPreferences("andashi", 0).contains("settings_update_on_wifi"));
	}

	@Test
	public void thumbWidthAloneKeepsTheThumbAsHighAsTheTrack() throws Exception {
		// Only the off colours and a 20 px thumb width are given; no thumb height is set.
		SwitchView view = new SwitchView(app, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.backgroundOff, "#FFDDDDDD").addAttribute(R.attr.thumbOff, "#FFFFFFFF")
				.addAttribute(R.attr.thumbWidth, "20px").build());
		view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
		// A 100 by 40 px view is laid out and drawn, which gives the thumb drawable its bounds.
		view.layout(0, 0, 100, 40);
		view.draw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		Field thumb = SwitchView.class.getDeclaredField("thumbOff");
		thumb.setAccessible(true);
		// Rect(2, 2, 22, 38) is 22 - 2 = 20 px wide, the given width, and 38 - 2 = 36 px high, the
		// 40 px height less 2 px at the top and at the bottom.
		assertEquals(new Rect(2, 2, 22, 38), ((Drawable) thumb.get(view)).getBounds());
	}

	@Test
	public void switchesAreStoredAndShownAgain() {
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		SwitchView wifi = (SwitchView) settings.findViewById(R.id.settings_update_on_wifi);
		SwitchView mobile = (SwitchView) settings.findViewById(R.id.settings_update_on_mobile);
		SwitchView plan = (SwitchView) settings.findViewById(R.id.settings_user_improve_plan);
		// Defaults: wifi on, mobile off, the plan on.
		assertTrue(wifi.isChecked());
		assertFalse(mobile.isChecked());
		assertTrue(plan.isChecked());
		tap(wifi);
		tap(mobile);
		tap(plan);
		// Each tap flips its switch and stores it under the switch's key.
		assertFalse(app.getSharedPreferences("andashi", 0).getBoolean("settings_update_on_wifi", true));
		assertTrue(app.getSharedPreferences("andashi", 0).getBoolean("settings_update_on_mobile", false));

		// A new screen shows the stored values, including the plan switch that was turned off.
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertFalse(((SwitchView) again.findViewById(R.id.settings_update_on_wifi)).isChecked());
		assertTrue(((SwitchView) again.findViewById(R.id.settings_update_on_mobile)).isChecked());
		assertFalse(((SwitchView) again.findViewById(R.id.settings_user_improve_plan)).isChecked());

		// The user-plan text opens UserPlanActivity, and the back view finishes the screen.
		again.findViewById(R.id.tv_user_plan).performClick();
		assertEquals(UserPlanActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		again.findViewById(R.id.back).performClick();
		assertTrue(again.isFinishing());
	}

	private int shortcuts() {
		int n = 0;
		// Counts the broadcasts sent with the launcher's INSTALL_SHORTCUT action.
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())) {
				n++;
			}
		}
		return n;
	}

	@Test
	public void splashHandsOverToTheMainScreenAfterTwoSeconds() {
		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		// The first start sends one shortcut broadcast.
		assertEquals(1, shortcuts());
		// After 1900 ms the splash is still up; after a further 200 ms (2100 in all) it has
		// started MainActivity and is finishing, so the handover falls between those times.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
		assertFalse(splash.isFinishing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());

		// the shortcut goes out on the first start only
		Robolectric.buildActivity(LoadingActivity.class).setup();
		// A second start sends no new shortcut, so the count stays at 1.
		assertEquals(1, shortcuts());
	}

	@Test
	public void backDuringTheSplashOpensNoMainScreen() {
		ActivityController<LoadingActivity> splash = Robolectric.buildActivity(LoadingActivity.class).setup();
		// Back is pressed and the activity destroyed; three seconds of clock then pass, and no
		// main screen is started.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
	}
}
