package com.mo8.autoboot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start (not a test: run by the README's start command with the backend stand-in running):
 * installs the given APKs as other apps, points the app at this machine's backend, starts
 * LoadingActivity, lets the splash hand over to MainActivity, lets the scan and the store load,
 * then prints the texts on screen and writes target/start.png, and the same for the store tab
 * (target/start-store.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		for (String name : System.getProperty("start.apps", "bootapp,netapp,offapp").split(",")) {
			Apps.install(name);
		}
		String stat = System.getProperty("stat.port", "3001");
		app.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("id_server", "127.0.0.1").putString("id_port", stat)
				.putString("info_server", "127.0.0.1").putString("info_port", stat).commit();
		System.setProperty("http.proxyPort", System.getProperty("http.port", "8088"));

		LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
		shadowOf(splash.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent next = shadowOf(splash).getNextStartedActivity();
		MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		ViewPager pager = (ViewPager) main.findViewById(R.id.viewpager);
		pager.setCurrentItem(1, false); // the forbidden list: a rooted scan forbids unknown apps by itself
		show(main, "target/start.png");
		pager.setCurrentItem(2, false); // the store tab's page is made when the pager reaches it
		show(main, "target/start-store.png");
	}

	/** Lets background work finish, then prints the texts on screen and writes a screenshot. */
	private static void show(MainActivity main, String png) throws Exception {
		for (int i = 0; i < 40; i++) {
			shadowOf(main.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
		View root = main.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 720, 1280);
		printTexts(root);
		Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
