/*
 * Shows an about screen with the installed version name and two rows that open web pages in an
 * outside app. Clicks are bound through xUtils annotations, and the back row and the back key both
 * close the screen with the same slide animation. Resume and pause are reported to the analytics
 * agent.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.umeng.analytics.MobclickAgent;

/*
 * 	Description: 关于界面
 */
@ContentView(R.layout.activity_about)
public class AboutActivity extends Activity {

	private final String TALK_URL = "http://talk.example/forum";

	private final String WEIBO_URL = "http://m.weibo.cn/?vt=4";

	@ViewInject(R.id.tv_vcd)
	private TextView tv_vcd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Has to come before ViewUtils.inject, which sets the content view from @ContentView;
		// Android rejects a window feature requested after the content is set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		ViewUtils.inject(this);

		// Stays null if the package lookup fails, and the version view then keeps its layout text.
		String versionName = null;
		try {
			versionName = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if (versionName != null) {
			tv_vcd.setText(versionName);
		}
	}

	@OnClick(R.id.tv_talk_mo8)
	public void onclickForum(View v) {

		Intent intent = new Intent();
		intent.setData(Uri.parse(TALK_URL));
		intent.setAction(Intent.ACTION_VIEW);
		// Catching Exception also covers ActivityNotFoundException, which is thrown when no
		// installed app handles the VIEW intent for the URL.
		try {

			startActivity(intent); // 启动浏览器
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请检查手机是否装有浏览器",
					Toast.LENGTH_SHORT).show();
		}

	}

	@OnClick(R.id.tv_weibo_mo8)
	public void onclickMicroblog(View v) {
		Intent intent = new Intent();
		intent.setData(Uri.parse(WEIBO_URL));
		intent.setAction(Intent.ACTION_VIEW);
		try {
			startActivity(intent); // 启动浏览器
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "请检查手机是否装有浏览器",
					Toast.LENGTH_SHORT).show();
		}
	}

	@OnClick(R.id.rl_to_back)
	public void back(View v) {
		finish();
		this.overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}
	@Override
	public void onBackPressed() {
		finish();
		this.overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the call in onPause so the analytics agent can time each visit to this
		// screen.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
