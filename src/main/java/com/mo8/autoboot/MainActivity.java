/*
 * Main screen of the autostart manager. It builds a paged list of autostart apps whose counts
 * drive a progress bar and summary text, decides at start-up whether to show an upgrade or "new
 * features" dialog from stored upgrade data, and shows the root status after a two-second delay. A
 * top-right popup menu leads to settings, the download manager, feedback, update checks and the
 * enhanced edition; update checks return through StasticManager socket callbacks that post to
 * `handler`, which builds the dialogs. A receiver registered in onCreate and unregistered in
 * onDestroy keeps the red `tips` badge in step with the unfinished download count, and onDestroy
 * may install a downloaded archive of this package through root.
 */
package com.mo8.autoboot;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.adapter.SamplePagerAdapter;
import com.mo8.autoboot.utils.AlarmManagerUtils;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.NetworkUtils;
import com.mo8.autoboot.utils.SharedPrefreUtils;
import com.mo8.autoboot.view.DialogUtils;
import com.mo8.autoboot.view.PushLinearLayout;
import com.mo8.autoboot.view.SlidingTabLayout;
import com.mo8.autoboot.view.ToastUtils;
import com.mo8.stat.DeviceInfo;
import com.mo8.stat.SocketCallback;
import com.mo8.stat.StasticEnviroment;
import com.mo8.stat.StasticManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

@ContentView(R.layout.activity_main)
public class MainActivity extends Activity {
	@ViewInject(R.id.iv_isroot)
	private ImageView iv_isroot;
	@ViewInject(R.id.pb_space)
	private ProgressBar pb_space;
	@ViewInject(R.id.tv_isroot)
	private TextView tv_isroot;
	@ViewInject(R.id.tv_used_space)
	private TextView tv_used_space;
	@ViewInject(R.id.tv_total_space)
	private TextView tv_total_space;
	@ViewInject(R.id.btn_update)
	private ImageView btn_update;
    @ViewInject(R.id.sliding_tabs)
    private SlidingTabLayout mSlidingTabLayout;
    @ViewInject(R.id.viewpager)
    private ViewPager mViewPager;
    @ViewInject(R.id.pll_view)
    private PushLinearLayout pll_view;
    @ViewInject(R.id.ll_top)
    private LinearLayout ll_top;
    
	/**
	 * Created in onCreate; onRestart calls query on it so the lists are rebuilt when the user
	 * returns from another screen.
	 */
	private SamplePagerAdapter mPagerAdapter;
	// 定义弹出窗口变量
	private PopupWindow pop = null;
	// 主Activity是否在运行
	public static boolean isRunning = false;
	@ViewInject(R.id.tips)
	private TextView tips;
	/**
	 * One dialog object shared by the start-up prompts and the update prompts in handler; handler
	 * checks isShowing so a second prompt is not built over a visible one.
	 */
	private DialogUtils dialog;
	private Context mContext;
	/**
	 * Count of unfinished downloads, read in onCreate and refreshed by DownloadChangeReceiver; it
	 * decides the badge on `tips` and the number shown in the popup menu.
	 */
	private int tipsDownloadCount = 0;

	@ViewInject(R.id.tv_progress_msg)
	private TextView tv_progress_msg;

	/**
	 * Cached so isArchiveOfPackage and the enhanced-edition check don't fetch the PackageManager
	 * again.
	 */
	private PackageManager pm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before the content view is set, and
		// ViewUtils.inject sets it on the next line; swapping the two makes requestWindowFeature
		// throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		MobclickAgent.updateOnlineConfig(this);
		ViewUtils.inject(this); // 注入view和事件

		mContext = this;
		pm = getPackageManager();
		// The download manager is created here, and the rest of the class reaches it through
		// getInstance().
		tipsDownloadCount = Mo8DownloadManager.createInstance(this)
				.queryUnCompletedCount();
		// The badge is shown when an upgrade reminder is pending or any download is unfinished,
		// e.g. "tipshow" false with 2 running downloads still shows it.
		if (SharedPrefreUtils.getBoolean(this, "tipshow")
				|| tipsDownloadCount > 0) {
			tips.setVisibility(View.VISIBLE);
		} else {
			tips.setVisibility(View.GONE);
		}

		// 设置自动更新默认值：true为wifi自动更新,false为不自动更新
		if (!SharedPrefreUtils.getBoolean(this, "settings_first")) {
			SharedPrefreUtils.putBoolean(this, "settings_update_on_wifi", true);
			SharedPrefreUtils.putBoolean(this, "settings_update_on_mobile",
					false);
			SharedPrefreUtils.putBoolean(this, "settings_user_improve_plan",
					true);
			SharedPrefreUtils.putBoolean(this, "settings_first", true);
		}

        // 获得适配器
        mPagerAdapter = new SamplePagerAdapter(this, new FindCounter() {
        	int autobootCount = 0;
        	int foidAutobootCount = 0;
        	int totalCount = 0;
			@Override
			public void onFindAutoboot(int count) {
				autobootCount = count;
                // The tab strip is rebuilt from the adapter so the tabs are redrawn after a count
                // changes.
                mSlidingTabLayout.populateTabStrip();
				setProgress(totalCount,foidAutobootCount);
				if(totalCount == 0){
					tv_total_space.setText((autobootCount + foidAutobootCount) + "个自启软件");
				}else{
					tv_total_space.setText(totalCount + "个自启软件");
				}
			}

			@Override
			public void onFindFoidAutoboot(int count) {
				foidAutobootCount = count;
				tv_used_space.setText(count + "个");
                mSlidingTabLayout.populateTabStrip();
				setProgress(totalCount,foidAutobootCount);
				if(totalCount == 0){
					tv_total_space.setText((autobootCount + foidAutobootCount) + "个自启软件");
				}else{
					tv_total_space.setText(totalCount + "个自启软件");
				}
			}

			@Override
			public void setTvAppTotal(int count) {
				totalCount = count;
	        	setProgress(totalCount,foidAutobootCount);
			}

			@Override
			public int getAutobootCount() {
				return autobootCount;
			}

			@Override
			public int getFoidAutoCount() {
				return foidAutobootCount;
			}
        });
        // The adapter must be set on the ViewPager before setViewPager, because the tab layout
        // builds its tabs from the pager's adapter.
        mPagerAdapter.setTopView(ll_top);
        mViewPager.setAdapter(mPagerAdapter);
        mSlidingTabLayout.setViewPager(mViewPager);
        
		dialog = new DialogUtils(this);
		// 判断如果本地配置大于当前包版本，则升级
		int statEnviCode = StasticManager.getStasticManager(mContext).stasticStore
				.getInt("version",
						DeviceInfo.versionCode);
		// A prompt is due when the advertised version is above both the installed one and the last
		// version already prompted for ("vcode"), or when a silent install is flagged and not yet
		// popped. E.g. installed 10, stored 12, vcode 11 → prompt, and vcode becomes 12, so the
		// next launch sees 12 > 12 false and does not repeat it.
		if ((statEnviCode > DeviceInfo.versionCode && statEnviCode > SharedPrefreUtils
				.getInt(MainActivity.this, "vcode"))
				|| (SharedPrefreUtils.getBoolean(MainActivity.this,
						"slient_install_bool") && !SharedPrefreUtils
						.getBoolean(MainActivity.this, "poped"))) {
			SharedPrefreUtils.putInt(MainActivity.this, "vcode", statEnviCode);
			SharedPrefreUtils.putBoolean(MainActivity.this, "poped", true);
			// 弹出升级提示
			if (StasticManager.getStasticManager(mContext).stasticStore
					.getBoolean("popdate", false)) {
				String apkSize = FormatUtils.formatFileSize(
						StasticManager.getStasticManager(mContext).stasticStore
								.getLong("apksize", 0),
						false);
				String versionName = StasticManager
						.getStasticManager(mContext).stasticStore.getString(
								"versionName",
								DeviceInfo.appVersion);
				// Empty or overlong version names show no dialog; "vcode" and "poped" are already
				// written, so this version is not prompted again.
				if (!TextUtils.isEmpty(versionName)
						&& versionName.length() < 100) {
					Map<String, String> pushUpgradeEvent = new HashMap<String, String>();
					pushUpgradeEvent.put("channel_id", "3002");
					pushUpgradeEvent.put("current_time", System.currentTimeMillis()
							+ "");
					pushUpgradeEvent.put("current_date",
							FormatUtils.formatDateSecond(System
									.currentTimeMillis()));
					FlurryAgent.logEvent("righttopmenu_pushupgradepopup",
							pushUpgradeEvent);
					MobclickAgent.onEvent(mContext,
							"righttopmenu_pushupgradepopup", pushUpgradeEvent);
					dialog.init(
							R.drawable.title_icon,
							"升级",
							new DialogViewHelper(getApplicationContext())
									.getUpdateContentView("新版本("
											+ versionName
											+ ")已发布",
											"大小：" + apkSize,
											"新功能："
													+ "\n"
													+ StasticManager
															.getStasticManager(
																	mContext).stasticStore
															.getString(
																	"updateinfo",
																	""))
									,
							new DialogUtils.DialogCallBack() {
								public void confirm(DialogUtils dialogUtils) {
									// Confirm downloads the stored "apkdl" URL with a visible
									// notification, then logs the confirm event.
									Mo8DownloadManager.getInstance().setNotificationVisable(true);
									Mo8DownloadManager.getInstance().download(
											StasticManager.getStasticManager(
													mContext).stasticStore
													.getString(
															"apkdl",
															""),
											mContext.getString(R.string.app_name), false);
									dialog.close();
									Map<String, String> flurry = new HashMap<String, String>();
									flurry.put("channel_id", "3002");
									flurry.put("current_time",
											System.currentTimeMillis() + "");
									flurry.put(
											"current_date",
											FormatUtils.formatDateSecond(System
													.currentTimeMillis()));
									FlurryAgent
											.logEvent(
													"righttopmenu_pushupgradepopupconfirm",
													flurry);
									MobclickAgent
											.onEvent(
													mContext,
													"righttopmenu_pushupgradepopupconfirm",
													flurry);
								}

								// Cancel keeps the badge on and sets "tipshow", so the popup menu
								// later shows the upgrade tip.
								public void cancel(DialogUtils dialogUtils) {
									tips.setVisibility(View.VISIBLE);
									SharedPrefreUtils.putBoolean(mContext,
											"tipshow", true);
									dialog.close();
								}
							});
					dialog.show();
				}
			} else {
				// Without a dialog, the badge appears unless a manual update prompt was already
				// shown ("update_show") and no download is unfinished; "tipshow" is set either
				// way.
				if (!SharedPrefreUtils.getBoolean(mContext, "update_show")
						|| tipsDownloadCount > 0) {
					tips.setVisibility(View.VISIBLE);
				}
				SharedPrefreUtils.putBoolean(mContext, "tipshow", true);

			}
		}
		// 静默升级后展示新版功能
		if (SharedPrefreUtils.getBoolean(this, "slient_install_bool")
				&& StasticManager.getStasticManager(mContext).stasticStore
						.getInt("version", 0) == DeviceInfo.versionCode) {
			SharedPrefreUtils.putBoolean(this, "slient_install_bool", false);
			dialog.init(
					R.drawable.title_icon,
					"新版功能",
					new DialogViewHelper(getApplicationContext())
							.getUpdateContentView("已升级到(" + DeviceInfo.appVersion
									+ ")",
									"该版本主要更新：" + "\n"
											+ StasticManager
													.getStasticManager(mContext).stasticStore
													.getString(
															"updateinfo",
															""), "")
					,
					new DialogUtils.DialogCallBack() {
						public void confirm(DialogUtils dialogUtils) {
							dialog.close();
						}

						public void cancel(DialogUtils dialogUtils) {
							dialog.close();
						}
					});
			dialog.show();
		}

		// 注册广播接收器
		receiver = new DownloadChangeReceiver();
		// All three download actions are handled by the same refresh in DownloadChangeReceiver.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.mo8.appremove.action.download.change.begin");
		intentFilter.addAction("com.mo8.appremove.action.download.change.finish");
		intentFilter.addAction("com.mo8.appremove.action.download.change.cancel");
		registerReceiver(receiver, intentFilter);

		// The root check runs two seconds later on a Timer thread, which must not touch views, so
		// it only posts to rootStateHandler on the main looper.
		TimerTask task = new TimerTask() {
			@Override
			public void run() {
				rootStateHandler.sendEmptyMessage(0);
			}
		};
		new Timer().schedule(task, 2000);

		// Background update check only with a network connection and while the stored launch count
		// for the day is at most 6; the null callback means the result is not handled here.
		if (NetworkUtils.isConnected(mContext)
				&& SharedPrefreUtils.getInt(mContext,
						"launcheTimesOfDay") <= 6) {
			StasticManager.getStasticManager(mContext).checkUpdateApp(StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID, StasticEnviroment.Unins_channelID, null);
		}
		isRunning = true;

		AlarmManagerUtils.startDisableService(mContext);
	}

	/**
	 * A positive get_hasRooted result counts as rooted and hides the icon; zero or negative shows
	 * the icon, whose tap opens isRoot. The message content is ignored.
	 */
	Handler rootStateHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (ShellUtils.get_hasRooted() > 0) {
				tv_isroot.setText("已获得最高权限");
				iv_isroot.setVisibility(View.GONE);
			} else {
				tv_isroot.setText("未获得最高权限");
				iv_isroot.setVisibility(View.VISIBLE);
			}
		};
	};

	/**
	 * Logs the tap, then picks a layout: -1 gets one layout, and any other value gets the other
	 * layout with a link that opens an external browser.
	 */
	@OnClick(R.id.iv_isroot)
	public void isRoot(View view) {
		Map<String, String> flurry = new HashMap<String, String>();
		flurry.put("channel_id", "3002");
		flurry.put("current_time", System.currentTimeMillis() + "");
		flurry.put("current_date",
				FormatUtils.formatDateSecond(System.currentTimeMillis()));
		FlurryAgent.logEvent("top_phonestatus", flurry);
		MobclickAgent.onEvent(mContext, "top_phonestatus", flurry);
		final View contenView ;
		final DialogUtils dialog = new DialogUtils(mContext);
		if(ShellUtils.get_hasRooted() == -1){
			contenView = LayoutInflater.from(mContext).inflate(R.layout.dialog_hasnot_root, null);
		}else{
			contenView = LayoutInflater.from(mContext).inflate(R.layout.dialog_no_root, null);
			TextView tv_phone_go = (TextView) contenView.findViewById(R.id.tv_phone_go);
			tv_phone_go.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.setData(Uri.parse("http://url.example/root"));
					intent.setAction(Intent.ACTION_VIEW);
					// startActivity throws when no app handles the view intent, so a toast is
					// shown instead; finally closes the dialog in both cases.
					try {
						startActivity(intent);
					} catch (Exception e) {
						Toast.makeText(MainActivity.this.getApplicationContext(),
								"请检查手机是否装有浏览器", Toast.LENGTH_SHORT).show();
					}finally{
						dialog.close();
					}
				}
			});
			tv_phone_go.setText(Html.fromHtml(getString(R.string.phone_state_go1)));
		}
    	dialog.setConfirmLabel("关闭");
		dialog.init(R.drawable.title_icon, "手机状态",
				contenView, new DialogUtils.DialogCallBack() {
					public void confirm(DialogUtils dialogUtils) {
						dialogUtils.close();
					}

					public void cancel(DialogUtils dialogUtils) {
						dialogUtils.close();
					}
				});
		// Only the close button dismisses this dialog.
		dialog.setCancelEnabled(false);
		dialog.show();
	}

	@OnClick(R.id.pb_space)
	public void onClickProgressBar(View v){
		Map<String, String> flurry = new HashMap<String, String>();
		flurry.put("channel_id", "3002");
		flurry.put("current_time", System.currentTimeMillis() + "");
		flurry.put(
				"current_date",
				FormatUtils.formatDateSecond(System
						.currentTimeMillis()));
		FlurryAgent.logEvent("top_dial", flurry);
		MobclickAgent.onEvent(mContext, "top_dial", flurry);
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Analytics user id: the server-assigned userID when nonzero, otherwise every IMEI
		// followed by "_" and then the MAC, e.g. ["a","b"] and "m" give "a_b_m". The session
		// opened here is closed in onStop.
		if(StasticManager.userID == 0){
			List<String> list = DeviceInfo.imeiList;
			StringBuffer sb = new StringBuffer();
			for (String s : list) {
				sb.append(s).append("_");
			}
			sb.append(DeviceInfo.mac);
			FlurryAgent.setUserId(sb.toString());
		}else{
			FlurryAgent.setUserId(StasticManager.userID+"");
		}
		FlurryAgent.onStartSession(mContext, "FLURRY_API_KEY");
	}
	@Override
	protected void onResume() {
		super.onResume();
		// MobclickAgent.onResume here and onPause below must stay paired for session timing.
		MobclickAgent.onResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        FlurryAgent.onEndSession(mContext);
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// Guards a restart before the adapter exists.
		if(mPagerAdapter != null){
			mPagerAdapter.query();
		}
	}


	@OnClick(2131099696)
	public void clickProgress(View view) {
	}

    /**
     * Percent of forbidden apps in the total, computed in float so small ratios are not truncated
     * to 0 before scaling; e.g. used 3, total 8 → 37.5 → 37. A zero total leaves the bar at 0
     * instead of dividing by zero. The max is reset to 100 on each call.
     */
    private void setProgress(int total,int used){
    	int progres = 0;
    	if(total != 0){
    		progres = (int) (used * 100f / total);
    	}
    	pb_space.setMax(100);
    	pb_space.setProgress(progres);
    }
    
	@OnClick(R.id.btn_update)
	public void btn_update(View view) {
		popWindowShow();

	}

	/**
	 * Only a showing menu is dismissed and dropped; a hidden one stays in `pop`.
	 */
	private void closePopWindow() {
		if (pop != null && pop.isShowing()) {
			pop.dismiss();
			pop = null;
		}
	}

	// 记录菜单按钮点击并显示弹出菜单
	private void popWindowShow() {
		Map<String, String> flurry = new HashMap<String, String>();
		flurry.put("channel_id", "3002");
		flurry.put("current_time", System.currentTimeMillis()
				+ "");
		flurry.put(
				"red_point",
				(SharedPrefreUtils.getBoolean(mContext,
						"tipshow") ? 1 : 0)
						+ "");
		flurry.put(
				"current_date",
				FormatUtils.formatDateSecond(System
						.currentTimeMillis()));
		FlurryAgent.logEvent("righttopmenu_button", flurry);
		MobclickAgent.onEvent(mContext, "righttopmenu_button", flurry);

		if (pop != null) {
			if (!pop.isShowing()) {
				TextView download_tips = (TextView) pop
						.getContentView()
						.findViewById(
								R.id.download_tips);
				if(tipsDownloadCount > 0) {
					download_tips.setVisibility(View.VISIBLE);
					download_tips.setText(tipsDownloadCount + "");
				}else{
					download_tips.setVisibility(View.GONE);
				}
				pop.showAsDropDown(btn_update, -115, 0);
			}
		} else {
			popWindowShow(btn_update);
		}
	}

	// 显示弹出窗口
	private void popWindowShow(View v) {
		if (pop == null || !pop.isShowing()) {
			// 一个自定义的布局，作为显示的内容
			View contentView = View.inflate(this, R.layout.pop_window, null);
			// 设置各个子菜单按键的布局与事件监听
			LinearLayout layout_setting = (LinearLayout) contentView
					.findViewById(R.id.layout_setting);
			LinearLayout layout_feedback = (LinearLayout) contentView
					.findViewById(R.id.layout_feedback);
			LinearLayout layout_update = (LinearLayout) contentView
					.findViewById(R.id.layout_update);
			LinearLayout layout_pro = (LinearLayout) contentView
					.findViewById(R.id.layout_pro);
			LinearLayout layout_about = (LinearLayout) contentView
					.findViewById(R.id.layout_about);
			LinearLayout layout_download = (LinearLayout) contentView
					.findViewById(R.id.layout_download);
			TextView pop_tips = (TextView) contentView.findViewById(R.id.pop_tips);
			TextView download_tips = (TextView) contentView.findViewById(R.id.download_tips);
			if(tipsDownloadCount > 0) {
				download_tips.setVisibility(View.VISIBLE);
				download_tips.setText(tipsDownloadCount + "");
			}else{
				download_tips.setVisibility(View.GONE);
			}
			// One listener serves all six rows and dispatches on the clicked view id.
			clickLis menuClickLis = new clickLis();
			layout_setting.setOnClickListener(menuClickLis);
			layout_feedback.setOnClickListener(menuClickLis);
			layout_update.setOnClickListener(menuClickLis);
			layout_pro.setOnClickListener(menuClickLis);
			layout_about.setOnClickListener(menuClickLis);
			layout_download.setOnClickListener(menuClickLis);

			pop = new PopupWindow(contentView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			pop.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.sort_bg));
			pop.setOutsideTouchable(true);
			pop.update();
			pop.setTouchable(true);
			pop.setFocusable(true);
			contentView.setFocusableInTouchMode(true);
			contentView.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if ((keyCode == KeyEvent.KEYCODE_MENU)
							&& pop.isShowing()) {
						pop.dismiss();
						pop = null;
						return true;
					}
					return false;
				}
			});

			pop.setAnimationStyle(R.style.mypopwindow_anim_style);

			// 判断如果有升级就显示tips ，否则是不显示tips
			if (SharedPrefreUtils.getBoolean(getApplicationContext(),
					"tipshow")) {
				pop_tips.setVisibility(View.VISIBLE);
				SharedPrefreUtils.putBoolean(getApplicationContext(), "tipshow",
						false);

			}

			// 显示窗口
			pop.showAsDropDown(v, -115, 0);
		}
	}

	/**
	 * Runs on the main thread and receives results from the update callbacks: 0 enhanced-edition
	 * info, 1 failure or older server version, 2 newer version of this app, 3 already up to date.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:// 增强版升级提示
				if (!dialog.isShowing()) {
					// The download URL is saved under "andashidl" so the enhanced-edition row can
					// tell that this download is already running.
					final Map<String, Object> map = (Map<String, Object>) msg.obj;
					SharedPrefreUtils.putString(mContext, "andashidl",
							(String) map.get("apkdl"));
					// The map's "apksize" must be a Long here, or the cast throws.
					String apkSize = FormatUtils.formatFileSize(
							(Long) map.get("apksize"), false);
					dialog.init(
							R.drawable.title_icon,
							"升级增强版",
							new DialogViewHelper(getApplicationContext())
									.getUpdateContentView("增强版("
											+ map.get("versionName")
											+ ")已正式发布", "大小：" + apkSize, "该版本主要更新："
											+ "\n" + map.get("updateinfo")),
							new DialogUtils.DialogCallBack() {
								public void confirm(DialogUtils dialogUtils) {
									Mo8DownloadManager.getInstance().setNotificationVisable(true);
									Mo8DownloadManager.getInstance().download(
											(String) map.get("apkdl"),
											mContext.getString(R.string.andashi_name), false);
									dialog.close();
									Map<String, String> flurry = new HashMap<String, String>();
									flurry.put("channel_id", "3002");
									flurry.put("current_time",
											System.currentTimeMillis() + "");
									flurry.put(
											"current_date",
											FormatUtils
													.formatDateSecond(System
															.currentTimeMillis()));
									FlurryAgent.logEvent(
											"righttopmenu_enhancedversionconfirm",
											flurry);
									MobclickAgent
											.onEvent(
													mContext,
													"righttopmenu_enhancedversionconfirm",
													flurry);

								}

								public void cancel(DialogUtils dialogUtils) {
									dialog.close();
								}
							});
					dialog.show();
				}
				break;
			case 1:
				ToastUtils.showShortToast(mContext,
						getString(R.string.now_new_version));
				break;
			// Recording "update_show" stops the start-up else branch from lighting the badge when
			// no downloads are pending.
			case 2:// 提示升级
				{
					final Map<String, Object> map = (Map<String, Object>) msg.obj;
					if (!dialog.isShowing()) {
						SharedPrefreUtils.putBoolean(MainActivity.this,
								"update_show", true);
						String apkSize = FormatUtils
								.formatFileSize((Long) map.get("apksize"));
						String versionName = (String) map.get("versionName");
						if (!TextUtils.isEmpty(versionName)
								&& versionName.length() < 100) {
							dialog.init(
									R.drawable.title_icon,
									"升级",
									new DialogViewHelper(
											getApplicationContext())
											.getUpdateContentView("新版本("
													+ versionName + ")已发布", "大小："
													+ apkSize, "新功能："
													+ "\n"
													+ map.get("updateinfo"))
									,
									new DialogUtils.DialogCallBack() {
										public void confirm(DialogUtils dialogUtils) {
											Mo8DownloadManager.getInstance().setNotificationVisable(true);
											Mo8DownloadManager.getInstance()
													.download(
															(String) map.get("apkdl"),
															mContext.getString(R.string.app_name), false);
											dialog.close();
											Map<String, String> flurry = new HashMap<String, String>();
											flurry.put("channel_id", "3002");
											flurry.put("current_time",
													System.currentTimeMillis()
															+ "");
											flurry.put(
													"current_date",
													FormatUtils
															.formatDateSecond(System
																	.currentTimeMillis()));
											FlurryAgent
													.logEvent(
															"righttopmenu_upgradepopupconfirm",
															flurry);
											MobclickAgent
													.onEvent(
															mContext,
															"righttopmenu_upgradepopupconfirm",
															flurry);

										}

										// Unlike the start-up prompt, cancelling here hides the
										// badge and clears "tipshow".
										public void cancel(DialogUtils dialogUtils) {
											tips.setVisibility(View.GONE);
											SharedPrefreUtils.putBoolean(
													mContext, "tipshow", false);
											dialog.close();
										}
									});
							dialog.show();
						}
					}
				}
				break;
			case 3: // 已经是最新版本了
				ToastUtils.showShort(mContext,
						getString(R.string.now_new_version));
				break;
			default:
				break;
			}
		};
	};

	/**
	 * Registered in onCreate and unregistered in onDestroy, so it exists only while the activity
	 * does.
	 */
	private DownloadChangeReceiver receiver;

	/**
	 * Every matched action recounts unfinished downloads and applies the same badge rule as
	 * onCreate; any other action is ignored.
	 */
	class DownloadChangeReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"com.mo8.appremove.action.download.change.begin")) {
				tipsDownloadCount = Mo8DownloadManager.getInstance()
						.queryUnCompletedCount();
				if (SharedPrefreUtils.getBoolean(context, "tipshow")
						|| tipsDownloadCount > 0) {
					tips.setVisibility(View.VISIBLE);
				} else {
					tips.setVisibility(View.GONE);
				}
			} else if (intent.getAction().equals(
					"com.mo8.appremove.action.download.change.finish")) {
				tipsDownloadCount = Mo8DownloadManager.getInstance()
						.queryUnCompletedCount();
				if (SharedPrefreUtils.getBoolean(context, "tipshow")
						|| tipsDownloadCount > 0) {
					tips.setVisibility(View.VISIBLE);
				} else {
					tips.setVisibility(View.GONE);
				}
			} else if (intent.getAction().equals(
					"com.mo8.appremove.action.download.change.cancel")) {
				tipsDownloadCount = Mo8DownloadManager.getInstance()
						.queryUnCompletedCount();
				if (SharedPrefreUtils.getBoolean(context, "tipshow")
						|| tipsDownloadCount > 0) {
					tips.setVisibility(View.VISIBLE);
				} else {
					tips.setVisibility(View.GONE);
				}
			}
		}
	}

	// 菜单点击事件监听
	private class clickLis implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// The menu is closed before any branch runs, so it does not stay over a launched
			// screen or dialog.
			closePopWindow();// 点击任何按钮时关闭菜单
			switch (v.getId()) {
			case R.id.layout_setting:
				Map<String, String> settingEvent = new HashMap<String, String>();
				settingEvent.put("channel_id", "3002");
				settingEvent.put("current_time", System.currentTimeMillis() + "");
				settingEvent.put("current_date",
						FormatUtils.formatDateSecond(System
								.currentTimeMillis()));
				FlurryAgent.logEvent("righttopmenu_setting", settingEvent);
				MobclickAgent.onEvent(mContext, "righttopmenu_setting", settingEvent);
				Intent intent = new Intent(MainActivity.this,
						SettingActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.tips_left_in,
						R.anim.tips_left_out);
				break;

			case R.id.layout_download: // 下载管理
				Map<String, String> downloadManagerEvent = new HashMap<String, String>();
				downloadManagerEvent.put("channel_id", "3002");
				downloadManagerEvent.put("current_time", System.currentTimeMillis() + "");
				downloadManagerEvent.put("current_date",
						FormatUtils.formatDateSecond(System
								.currentTimeMillis()));
				FlurryAgent.logEvent("righttopmenu_downloadmanager", downloadManagerEvent);
				MobclickAgent.onEvent(mContext,
						"righttopmenu_downloadmanager", downloadManagerEvent);
				Intent downloadIntent = new Intent(MainActivity.this,
						DownloadManagerActivity.class);
				// Request code 200 is matched in onActivityResult to switch to the app-store page.
				startActivityForResult(downloadIntent, 200);
				break;

			case R.id.layout_feedback: // 意见反馈
				Map<String, String> feedbackEvent = new HashMap<String, String>();
				feedbackEvent.put("channel_id", "3002");
				feedbackEvent.put("current_time", System.currentTimeMillis() + "");
				feedbackEvent.put("current_date",
						FormatUtils.formatDateSecond(System
								.currentTimeMillis()));
				FlurryAgent.logEvent("righttopmenu_feedback", feedbackEvent);
				MobclickAgent.onEvent(mContext, "righttopmenu_feedback",
						feedbackEvent);
				Intent feedBackintent = new Intent(MainActivity.this,
						FeedBackActivity.class);
				startActivity(feedBackintent);
				overridePendingTransition(R.anim.tips_left_in,
						R.anim.tips_left_out);
				break;

			case R.id.layout_update: // 检查更新
				Map<String, String> upgradeEvent = new HashMap<String, String>();
				upgradeEvent.put("channel_id", "3002");
				upgradeEvent.put("current_time", System.currentTimeMillis() + "");
				upgradeEvent.put("current_date",
						FormatUtils.formatDateSecond(System
								.currentTimeMillis()));
				FlurryAgent.logEvent("righttopmenu_upgrade", upgradeEvent);
				MobclickAgent.onEvent(mContext, "righttopmenu_upgrade",
						upgradeEvent);
				// Mo8DownloadManager.map is keyed by URL; finding this app's URL means its
				// download is already running, so no new check starts.
				if (Mo8DownloadManager.map
						.containsKey(StasticManager
								.getStasticManager(mContext).stasticStore
								.getString(
										"apkdl",
										""))) {
					ToastUtils.showShort(mContext,
							"正在下载，请稍候。");
					return;
				}
				if (!NetworkUtils.isConnected(mContext)) {
					ToastUtils.showShort(mContext, "网络错误，请检查手机网络设置!");
					return;
				}
				ToastUtils.showShort(mContext, "正在请求中，请稍候。");
				// A visible dialog blocks a new request so a result cannot stack a second prompt.
				if (!dialog.isShowing()) {
					checkAppRemoveUpdate(mContext);
				}
				break;

			case R.id.layout_pro: // 增强版
				Map<String, String> enhancedVersionEvent = new HashMap<String, String>();
				enhancedVersionEvent.put("channel_id", "3002");
				enhancedVersionEvent.put("current_time", System.currentTimeMillis() + "");
				enhancedVersionEvent.put("current_date",
						FormatUtils.formatDateSecond(System
								.currentTimeMillis()));
				FlurryAgent.logEvent("righttopmenu_enhancedversion", enhancedVersionEvent);
				MobclickAgent.onEvent(mContext,
						"righttopmenu_enhancedversion", enhancedVersionEvent);
				// If the enhanced edition is installed, it is launched instead of checking for an
				// update.
				if (AppUtils.isPkgInstalled(pm, "com.mo8.andashi")) {
					Intent data = getPackageManager()
							.getLaunchIntentForPackage("com.mo8.andashi");
					startActivity(data);
					return;
				}
				if (Mo8DownloadManager.map
						.containsKey(SharedPrefreUtils.getString(
								MainActivity.this, "andashidl"))) {
					ToastUtils.showShortToast(MainActivity.this,
							"正在下载，请稍候。");
					return;
				}
				if (!NetworkUtils.isConnected(MainActivity.this)) {
					ToastUtils.showShortToast(MainActivity.this,
							"网络错误，请检查手机网络设置!");
					return;
				}
				ToastUtils.showShortToast(MainActivity.this, "正在请求中，请稍候。");
				if (!dialog.isShowing()) {
					checkAndashiUpdate();
				}
				break;

			case R.id.layout_about:// 关于我们
				Map<String, String> aboutEvent = new HashMap<String, String>();
				aboutEvent.put("channel_id", "3002");
				aboutEvent.put("current_time", System.currentTimeMillis() + "");
				aboutEvent.put("current_date",
						FormatUtils.formatDateSecond(System
								.currentTimeMillis()));
				FlurryAgent.logEvent("righttopmenu_about", aboutEvent);
				MobclickAgent.onEvent(mContext, "righttopmenu_about",
						aboutEvent);
				Intent aboutintent = new Intent(MainActivity.this,
						AboutActivity.class);
				startActivity(aboutintent);
				overridePendingTransition(R.anim.tips_left_in,
						R.anim.tips_left_out);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Asks the server for this app's version. A higher number posts message 2 with the map, an
	 * equal one posts 3, and a lower one posts 1. A missing or non-numeric value throws in
	 * parseInt and also posts 1; e.g. installed 10 and server "12" → 2. Views are reached only
	 * through handler.
	 */
	private void checkAppRemoveUpdate(Context context) {
		StasticManager.getStasticManager(context).checkUpdateApp(StasticEnviroment.Unins_AppID, StasticEnviroment.Unins_verID, StasticEnviroment.Unins_channelID,
				new SocketCallback() {
					@Override
					public void socketConnected() {
					}

					@Override
					public void socketReceive(Map<String, Object> map) {
						try {
							int versionCode = Integer.parseInt(String
									.valueOf(map.get("version")));
							if (versionCode > DeviceInfo.versionCode) {
								Message msg = new Message();
								msg.what = 2;
								msg.obj = map;
								handler.sendMessage(msg);
							} else if (versionCode == DeviceInfo.versionCode) {
								handler.sendEmptyMessage(3);
							} else {
								handler.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(1);
						}
					}

					@Override
					public void socketDisconnect() {
					}
				});
	}

	/**
	 * Any nonzero enhanced-edition version posts message 0 with the map; zero or an unparseable
	 * value posts 1.
	 */
	private void checkAndashiUpdate() {
		StasticManager.getStasticManager(mContext).checkUpdateApp(StasticEnviroment.Andashi_AppID, StasticEnviroment.Andashi_verID, StasticEnviroment.Andashi_channelID,
				new SocketCallback() {
					@Override
					public void socketConnected() {
					}

					@Override
					public void socketReceive(Map<String, Object> map) {
						try {
							int versionCode = Integer.parseInt(String
									.valueOf(map.get("version")));
							if (versionCode != 0) {
								Message msg = new Message();
								msg.what = 0;
								msg.obj = map;
								handler.sendMessage(msg);
							} else {
								handler.sendEmptyMessage(1);
							}
						} catch (Exception e) {
							handler.sendEmptyMessage(1);
						}
					}

					@Override
					public void socketDisconnect() {
					}
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_OK from the download manager (request 200) switches the pager to the app-store
		// page.
		if (requestCode == 200 && resultCode == RESULT_OK) {
			if(mViewPager != null){
				mViewPager.setCurrentItem(SamplePagerAdapter.PAGE_APP_STORE_INDEX);
			}
		}
	}
	/**
	 * The item is never displayed, because onMenuOpened returns false.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");// 必须创建一项
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (pop != null) {
			if (!pop.isShowing()) {
				popWindowShow();
			}
		} else {
			popWindowShow(btn_update);
		}
		return false;// 返回为true 则显示系统menu
	}

	/**
	 * Static, so its value outlives a single instance; only exitBy2Click and its timer change it.
	 */
	private static Boolean isExit = false;

	@Override
	public void onBackPressed() {
		exitBy2Click();
	}

	/**
	 * 双击退出函数
	 */
	private void exitBy2Click() {
		if (isExit == false) {
			isExit = true; // 准备退出
			ToastUtils.showShortToast(MainActivity.this, "再按一次退出磨吧自启管家");
			Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false; // 取消退出
					tExit.cancel(); // 结束定时器线程
				}
			}, 2000); // 如果2秒钟内没有按下返回键，则启动定时器取消掉刚才执行的任务

		} else {
			//退出程序
			this.finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		isRunning = false;
		// 静默安装
		if (StasticManager.getStasticManager(mContext).stasticStore.getBoolean(
				"is_slient", false)) {
			String apkPath = SharedPrefreUtils.getString(this,
					"slient_install_path");
			if (!TextUtils.isEmpty(apkPath)
					&& StasticManager.getStasticManager(mContext).stasticStore
							.getInt("version",
									DeviceInfo.versionCode) > DeviceInfo.versionCode
					&& isArchiveOfPackage(apkPath, "com.mo8.autoboot")
					&& ShellUtils.hasRooted()) {
				SharedPrefreUtils.putBoolean(this, "slient_install_bool", true);
				AppUtils.forceInstall(apkPath, "com.mo8.autoboot");
				SharedPrefreUtils.remove(this, "slient_install_path");
			}
		}
		unregisterReceiver(receiver);
	}

	/**
	 * getPackageArchiveInfo returns null for an unreadable or non-APK file, which yields false;
	 * otherwise the archive's package name must equal packageName exactly.
	 */
	private boolean isArchiveOfPackage(String apkPath, String packageName) {
		PackageManager manager = pm != null ? pm : getPackageManager();
		PackageInfo archive = manager.getPackageArchiveInfo(apkPath, 0);
		return archive != null && packageName.equals(archive.packageName);
	}
}
