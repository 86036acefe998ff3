/*
 * Displays a bundled HTML page in a WebView with JavaScript enabled, opened from the settings
 * screen's user-plan label. Back navigation and analytics hooks match SettingActivity.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

@ContentView(R.layout.activity_user_plan)
public class UserPlanActivity extends Activity {
	@ViewInject(R.id.web_plans)
	WebView web_plans;
	private WebSettings settings;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Requested before ViewUtils.inject sets the content view; later requests throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		settings = web_plans.getSettings();
		// JavaScript is enabled so scripts in the bundled page can run.
		settings.setJavaScriptEnabled(true);
		settings.setRenderPriority(RenderPriority.HIGH);
		settings.setCacheMode(WebSettings.LOAD_DEFAULT);
		web_plans.loadUrl("file:///android_asset/plan/plan.html");
	}

	@OnClick(R.id.back)
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		// Same exit and right-slide animation as the on-screen back view.
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
