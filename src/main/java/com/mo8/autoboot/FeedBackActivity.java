/*
 * Lets the user write feedback with an optional QQ contact, posts it to a feedback service and
 * lists the last few sent entries kept in a local database. On create, a token refresh is started
 * whose callback saves a nonzero token to shared preferences. Submitting needs that token plus a
 * stored user ID, so a submit before the token arrives is refused. A successful post saves the
 * entry locally and reloads the list. Drafts of both fields are written to preferences in onStop
 * and restored in onCreate.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnFocusChange;
import com.mo8.autoboot.adapter.FeedBackAdapter;
import com.mo8.autoboot.entities.FeedBack;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.NetworkUtils;
import com.mo8.autoboot.utils.SharedPrefreUtils;
import com.mo8.autoboot.view.ToastUtils;
import com.mo8.stat.AnLog;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticEnviroment;
import com.mo8.stat.StasticManager;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Map;

@ContentView(R.layout.activity_feedback)
public class FeedBackActivity extends Activity {

	private FeedBackAdapter adapter;
	private DbUtils dbUtils;
	private Button submitBtn;
	/**
	 * Set while a submit is in progress so repeat taps are ignored; every early return in onSubmit
	 * and both HTTP callbacks clear it again.
	 */
	private boolean doSubmitting = false;

	@ViewInject(R.id.lv_feedback)
	private ListView lv_feedback;
	@ViewInject(R.id.editText1)
	private EditText et_feedback;
	@ViewInject(R.id.editText2)
	private EditText et_QQ;
	@ViewInject(R.id.iv_shadow)
	private ImageView iv_shadow;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before ViewUtils.inject, because inject sets the content view and window
		// features cannot be requested after that.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ViewUtils.inject(this);

		// Restores the draft that onStop saved, then moves the cursor to the end of that text.
		et_feedback.setText(SharedPrefreUtils.getString(this, "feedback"));
		et_feedback.setSelection(SharedPrefreUtils.getString(this, "feedback")
				.length());
		et_QQ.setText(SharedPrefreUtils.getString(this, "feed_qq"));
		adapter = new FeedBackAdapter(getApplicationContext());
		submitBtn = (Button) this.findViewById(R.id.btn_feedback_submit);

		dbUtils = DbHelper.getDbUtils(this);
		lv_feedback.setAdapter(adapter);
		if (StasticManager.getStasticManager(FeedBackActivity.this)
				.isNewUser()) {
			StasticManager.getStasticManager(FeedBackActivity.this)
					.getUserID();
		}
		// The callback can arrive after onCreate returns; only a message whose Command equals
		// COMMAND_TOKEN updates the stored token that onSubmit reads.
		StasticManager.getStasticManager(FeedBackActivity.this).refreshToken(
				StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID, new SocketCallback() {
					@Override
					public void socketReceive(Map<String, Object> statics) {
						Object command = statics.get("Command");
						long token;
						try {

							if (Integer.parseInt(String.valueOf(command)) == StasticEnviroment.COMMAND_TOKEN) {
								token = (Long) statics.get("token");
								AnLog.e(getClass(),
										"----------------------------------------- token "
												+ token);
								// A zero token is not saved, so any earlier nonzero token stays in
								// place.
								if (token != 0) {
									SharedPrefreUtils.putLong(
											FeedBackActivity.this, "token",
											token);
								}
							}
						} catch (Exception e) {
						}

					}

					@Override
					public void socketDisconnect() {

					}

					@Override
					public void socketConnected() {

					}
				});
		// Fills the list from the database right away, without waiting for the token request.
		syncDbData();

	}

	/**
	 * Reloads the list with at most five stored feedback entries, sorted descending by
	 * updateTimeStamp. A query error is only printed, and the list keeps its old contents.
	 */
	private void syncDbData() {
		try {
			List<FeedBack> feedBackList = dbUtils.findAll(Selector
					.from(FeedBack.class).orderBy("updateTimeStamp", true)
					.limit(5));
			// Clearing first makes the adapter hold exactly the query result instead of adding to
			// old rows.
			adapter.clearAll();
			adapter.addAll(feedBackList);
			// The shadow image is shown only when at least one entry is listed.
			if (adapter.getCount() > 0) {
				iv_shadow.setVisibility(View.VISIBLE);
			} else {
				iv_shadow.setVisibility(View.INVISIBLE);
			}
			adapter.notifyDataSetChanged();
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	@OnClick(R.id.btn_feedback_submit)
	public void onSubmit(View v) {// 提交
		hideSoftInput();
		// The flag is set before any check, so a second tap during validation or the request
		// returns here; each path that ends the attempt resets it.
		if (doSubmitting) {
			return;
		} else {
			doSubmitting = true;
		}

		if (et_feedback.getText().length() == 0) {
			ToastUtils.showShortToast(FeedBackActivity.this, "您还没填写反馈的问题哦。");
			doSubmitting = false;
			return;
		}
		if (!NetworkUtils.isConnected(this)) {
			ToastUtils.showShortToast(FeedBackActivity.this, "  请连接到网络再提交反馈。");
			doSubmitting = false;
			return;
		}
		long token = SharedPrefreUtils.getLong(this, "token");
		long user = StasticManager.getStasticManager(this)
				.stasticStore.getLong("User_ID", 0);
		AnLog.e(getClass(), token + " ------------------------------------------- " +user );
		// The user ID comes from the statistics store and the token from the onCreate callback; if
		// either is still 0, nothing is sent.
		if (user == 0 || token == 0) {
			ToastUtils.showShortToast(this, " 提交失败, 请稍后!");
			doSubmitting = false;
			return;
		}
		// The button stays disabled with the in-progress label until one of the callbacks below
		// restores it.
		submitBtn.setText("提交中...");
		submitBtn.setEnabled(false);
		final FeedBack feedBack = new FeedBack();
		// Entries sent from here are marked as not being replies.
		feedBack.setReply(false);
		feedBack.setContent(et_feedback.getText().toString());

		// Uses a 5000 ms timeout.
		HttpUtils httpUtils = new HttpUtils(5000);
		RequestParams params = new RequestParams();
		// All values go as form body fields, with numbers sent as decimal strings; for example, a
		// user ID of 42 becomes "42".
		params.addBodyParameter("user_id", user + "");
		params.addBodyParameter("app_id", 203 + "");
		params.addBodyParameter("ver_id", 3 + "");
		params.addBodyParameter("channel_id", "3002");
		params.addBodyParameter("token", token + "");
		params.addBodyParameter("content", feedBack.getContent());
		params.addBodyParameter("qq", et_QQ.getText().toString());

		httpUtils.send(HttpRequest.HttpMethod.POST,
				"http://guest.app-service.example/feedback/add/", params,
				new RequestCallBack<String>() {

					@Override
					public void onSuccess(ResponseInfo<String> responseInfo) {
						AnLog.e(getClass(), "----------------------------------------- responseInfo  "+responseInfo.result);
						// Newlines are removed before the case-insensitive compare, so a body of
						// "TRUE\n" counts as success; any other body is treated as a failure.
						String text = responseInfo.result.replace("\n", "");
						if ("true".equalsIgnoreCase(text)) {
							try {
								// Saving before syncDbData lets the new entry appear in the list;
								// a save error is only printed, and the fields are still cleared.
								dbUtils.save(feedBack);
							} catch (DbException e) {
								e.printStackTrace();
							}

							syncDbData();
							ToastUtils.showShortToast(FeedBackActivity.this,
									" 提交成功，感谢您的反馈。");
							et_feedback.setText("");
							et_QQ.setText("");

						} else {
							ToastUtils.showShortToast(FeedBackActivity.this,
									" 提交失败!");
						}
						// Runs after either branch, so the flag and button are reset once any
						// response is handled.
						doSubmitting = false;
						submitBtn.setText(R.string.submit);
						submitBtn.setEnabled(true);
					}

					@Override
					public void onFailure(HttpException error, String msg) {
						// Resets the same state as onSuccess but keeps the typed text so the user
						// can retry.
						ToastUtils.showShortToast(FeedBackActivity.this,
								" 提交失败。");
						doSubmitting = false;
						submitBtn.setText(R.string.submit);
						submitBtn.setEnabled(true);
					}
				});

	}

	/**
	 * Same exit as onBackPressed: hide the keyboard, finish, then apply the slide animation.
	 */
	@OnClick(R.id.iv_back)
	public void onBack(View v) {
		hideSoftInput();
		finish();
		overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}

	@Override
	public void onBackPressed() {
		hideSoftInput();
		finish();
		overridePendingTransition(R.anim.tips_right_in,
				R.anim.tips_right_out);
	}

	@OnFocusChange(R.id.editText1)
	public void quitTextCursor1(View v, boolean hasfocus) {
		// The hint is hidden while the field has focus and restored when it loses focus.
		if (hasfocus) {
			et_feedback.setHint("");
		} else {
			et_feedback.setHint(R.string.said_to_mo8);
		}
	}

	@OnFocusChange(R.id.editText2)
	public void quitTextCursor2(View v, boolean hasfocus) {
		if (hasfocus) {
			et_QQ.setHint("");
		} else {
			et_QQ.setHint(R.string.contacts);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// An empty field stores an empty string, which overwrites any old draft so cleared text is
		// not restored next time.
		if (et_feedback.getText().length() != 0) {
			SharedPrefreUtils.putString(this, "feedback", et_feedback.getText()
					.toString());
		} else {
			SharedPrefreUtils.putString(this, "feedback", "");
		}
		if (et_QQ.getText().length() != 0) {
			SharedPrefreUtils.putString(this, "feed_qq", et_QQ.getText()
					.toString());
		} else {
			SharedPrefreUtils.putString(this, "feed_qq", "");
		}
	}

	/** Hides the soft keyboard for the currently focused view. */
	protected void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		View focus = this.getCurrentFocus();
		// With no focused view there is no window token to pass, so nothing is hidden.
		if (focus == null) {
			return;
		}
		imm.hideSoftInputFromWindow(focus.getWindowToken(),
				InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the analytics agent can track this screen's sessions.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
