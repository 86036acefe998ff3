/*
 * Shows the settings screen: three switches whose states are kept in shared preferences under the
 * key constants, plus an underlined label that opens UserPlanActivity. onCreate injects views and
 * handlers through ViewUtils, then loads each switch's stored value. Each checked-change handler
 * writes the new value back. The two update switches also report an analytics event to both
 * FlurryAgent and MobclickAgent. Every way out of either screen uses the same right-slide
 * transition.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnCompoundButtonCheckedChange;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.SharedPrefreUtils;
import com.mo8.autoboot.view.SwitchView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Layout named here is inflated and set as the content view by ViewUtils.inject, not by an
 * explicit setContentView call.
 */
@ContentView(R.layout.activity_setting)
public class SettingActivity extends Activity {
	/**
	 * These keys are read in onCreate and written by the matching checked-change handler, so both
	 * sides must use the same constant.
	 */
	public static final String SETTINGS_UPDATE_ON_WIFI = "settings_update_on_wifi";
	public static final String SETTINGS_UPDATE_ON_MOBILE = "settings_update_on_mobile";
	public static final String SETTINGS_USER_IMPROVE_PLAN = "settings_user_improve_plan";

	@ViewInject(R.id.settings_update_on_wifi)
	SwitchView settings_update_on_wifi;
	@ViewInject(R.id.settings_update_on_mobile)
	SwitchView settings_update_on_mobile;
	@ViewInject(R.id.tv_user_plan)
	TextView tv_user_plan;
	@ViewInject(R.id.settings_user_improve_plan)
	SwitchView settings_user_improve_plan;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before ViewUtils.inject, because injection sets the content view and a window
		// feature requested after content exists throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);
		tv_user_plan.setText(Html.fromHtml("<u>加入用户体验改善计划</u>"));
		// Defaults apply when nothing is stored: Wi-Fi updates on, mobile updates off, improvement
		// plan on.
		settings_update_on_wifi.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UPDATE_ON_WIFI, true));
		settings_update_on_mobile.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_UPDATE_ON_MOBILE, false));
		settings_user_improve_plan.setChecked(SharedPrefreUtils.getBoolean(this, SETTINGS_USER_IMPROVE_PLAN, true));
		mContext = this;
	}

	@OnClick(R.id.tv_user_plan)
	public void userPlan(View v) {
		Intent i = new Intent(this, UserPlanActivity.class);
		startActivity(i);
		// Left-slide animations for moving forward; back() and onBackPressed use the right-slide
		// pair for returning.
		overridePendingTransition(R.anim.tips_left_in, R.anim.tips_left_out);
	}

	@OnClick(R.id.back)
	public void back(View v) {
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	/**
	 * Mirrors back() so the hardware back key and the on-screen back view leave with the same
	 * animation.
	 */
	@Override
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.tips_right_in, R.anim.tips_right_out);
	}

	@OnCompoundButtonCheckedChange(R.id.settings_update_on_wifi)
	public void onSettings_update_on_wifi(CompoundButton buttonView, boolean isChecked) {
		SharedPrefreUtils.putBoolean(this, SETTINGS_UPDATE_ON_WIFI, isChecked);
		Map<String, String> eventMap = new HashMap<String, String>();
		// The map holds channel, raw millisecond time, switch_state "1" for on or "0" for off, and
		// a formatted date; the two time values come from separate clock reads.
		eventMap.put("channel_id", "3002");
		eventMap.put("current_time", "" + System.currentTimeMillis());
		if (isChecked)
			eventMap.put("switch_state", "1");
		else
			eventMap.put("switch_state", "0");
		eventMap.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
		FlurryAgent.logEvent("settingspage_wifisilentupgradeswitch", eventMap);
		// The same event name and map go to both analytics libraries.
		MobclickAgent.onEvent(mContext, "settingspage_wifisilentupgradeswitch", eventMap);
	}

	@OnCompoundButtonCheckedChange(R.id.settings_update_on_mobile)
	public void onSettings_update_on_mobile(CompoundButton buttonView, boolean isChecked) {
		SharedPrefreUtils.putBoolean(this, SETTINGS_UPDATE_ON_MOBILE, isChecked);
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("channel_id", "3002");
		eventMap.put("current_time", "" + System.currentTimeMillis());
		if (isChecked)
			eventMap.put("switch_state", "1");
		else
			eventMap.put("switch_state", "0");
		eventMap.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
		FlurryAgent.logEvent("settingspage_2g3gsilentupgradeswitch", eventMap);
		MobclickAgent.onEvent(mContext, "settingspage_2g3gsilentupgradeswitch", eventMap);
	}

	@OnCompoundButtonCheckedChange(R.id.settings_user_improve_plan)
	public void onSettings_user_improve_plan(CompoundButton buttonView, boolean isChecked) {
		// Only persisted; unlike the update switches, this toggle sends no analytics event.
		SharedPrefreUtils.putBoolean(this, SETTINGS_USER_IMPROVE_PLAN, isChecked);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below to bracket the time this screen is in the
		// foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

}
