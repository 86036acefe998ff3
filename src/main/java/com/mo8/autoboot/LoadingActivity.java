/*
 * Shows a splash screen for two seconds and then opens MainActivity. Background and foreground
 * images come from files in the app's private files directory when they exist, otherwise from
 * bundled drawables. Sizes are scaled by the screen density read in onCreate. A delayed handler
 * message drives the switch, and onDestroy removes it. On first start the activity also broadcasts
 * a request for a launcher shortcut.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mo8.autoboot.utils.SharedPrefreUtils;

import java.io.File;

public class LoadingActivity extends Activity {

	RelativeLayout layout;
	ImageView front;

	private static final long SPLASH_DELAY_MILLIS = 2000;

	private static final int GO_HOME = 1000;
	/**
	 * Created with the activity, so it is bound to the main looper; only GO_HOME has an effect.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case GO_HOME:
				goHome();
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_loading);
		layout = (RelativeLayout) findViewById(R.id.loading_layout);
		front = (ImageView) findViewById(R.id.front_page);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		// density must be set before init(), which scales all sizes by it.
		density = dm.density;
		init();
		createShortCut(LoadingActivity.this, R.drawable.icon,
				R.string.app_name);
	}

	/**
	 * A fallback used only until onCreate overwrites it with the real display density.
	 */
	float density = 1.5f;

	private void init() {
		// Both file names are fixed, and whatever is stored under them is decoded as an image.
		File backPage = new File(getFilesDir() + "/backPage");
		File frontPage = new File(getFilesDir() + "/frontPage");
		if (backPage.exists()) {
			Drawable drawable = Drawable.createFromPath(backPage.getPath());
			layout.setBackgroundDrawable(drawable);
		} else {
			layout.setBackgroundResource(R.drawable.loading_bg);
		}
		if (frontPage.exists()) {
			Drawable drawable = Drawable.createFromPath(frontPage.getPath());

			// Sizes are dp scaled to pixels: at density 2.0 the custom image is 520 by 520 px with
			// a 152 px top margin, and the default logo below is 520 by 560 px.
			int mapWidth = (int) (260 * density);
			int mapHeight = (int) (260 * density);
			RelativeLayout.LayoutParams params;
			params = new RelativeLayout.LayoutParams(mapWidth, mapHeight);
			params.topMargin = (int) (76 * density);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.front.setLayoutParams(params);
			this.front.setImageDrawable(drawable);
		} else {
			RelativeLayout.LayoutParams params;
			int mapWidth = (int) (260 * density);
			int mapHeight = (int) (280 * density);
			params = new RelativeLayout.LayoutParams(mapWidth, mapHeight);
			params.topMargin = (int) (76 * density);
			params.addRule(RelativeLayout.CENTER_HORIZONTAL);
			this.front.setLayoutParams(params);
			this.front.setImageResource(R.drawable.logo);
		}
		// The splash timer starts only after both images are set.
		mHandler.sendEmptyMessageDelayed(GO_HOME, SPLASH_DELAY_MILLIS);
	}

	private void goHome() {
		Intent intent = new Intent(LoadingActivity.this, MainActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
		// finish() removes the splash from the back stack, so Back from the main screen does not
		// return here.
		finish();
	}

	@Override
	protected void onDestroy() {
		// Left during the splash: the main screen must not open after it.
		mHandler.removeMessages(GO_HOME);
		super.onDestroy();
	}

	/**
	 * Runs only while the first-start flag is set and clears it after broadcasting, so the request
	 * is sent once until that flag is set again.
	 */
	public void createShortCut(Activity context, int iconResId, int appnameResId) {
		if (SharedPrefreUtils.isFirstStart(context)) {
			Intent shortcutIntent = new Intent(
					"com.android.launcher.action.INSTALL_SHORTCUT");
			// The duplicate extra asks the launcher not to add a second copy of the same shortcut.
			shortcutIntent.putExtra("duplicate", false);
			// Package plus local class name, for example com.mo8.autoboot.LoadingActivity, so the
			// shortcut opens this splash screen.
			ComponentName comp = new ComponentName(this.getPackageName(), this
					.getPackageName() + "." + this.getLocalClassName());
			Intent mainIntent = new Intent(Intent.ACTION_MAIN).setComponent(
					comp).addCategory(Intent.CATEGORY_LAUNCHER);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
					context.getString(appnameResId));
			Parcelable ico = Intent.ShortcutIconResource.fromContext(context
					.getApplicationContext(), iconResId);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, ico);
			shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, mainIntent);
			context.sendBroadcast(shortcutIntent);
			SharedPrefreUtils.saveFirstStart(context, false);
		}
	}
}
