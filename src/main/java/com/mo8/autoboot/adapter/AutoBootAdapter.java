/*
 * Backs a list of apps that start automatically, where each row shows an icon, a label, start-type
 * badges and a suggestion, plus a button that disables the app's components. Pressing the button
 * (at most once a second, and only with root) plays a slide animation. When the animation ends,
 * remove moves the item out of the list and between AutobootGetAction's shared enabled and
 * disabled lists, then an AutoAction is queued on autoactionHandler. That action's doBackground
 * handles every queued action at once: it writes DisabledAutoBoot rows through DbUtils, reports a
 * summary string to mhandle, then disables the components and force-stops the packages through the
 * shell. findCounter receives the new item count after each add, remove, clear or replace.
 */
package com.mo8.autoboot.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.FindCounter;
import com.mo8.autoboot.R;
import com.mo8.autoboot.db.AutobootComponentInfo;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.db.DefaultComparator;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.entities.WhiteAutoBoot;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.DelayAction;
import com.mo8.autoboot.utils.DelayActionHandler;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.IconHelper;
import com.mo8.autoboot.utils.action.AutobootGetAction;
import com.mo8.autoboot.view.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AutoBootAdapter extends BaseAdapter {

	/**
	 * The adapter owns this list: setmDataList copies into it rather than keeping the caller's
	 * list, while getmDataList hands out the live list itself.
	 */
	private List<AutobootPackageInfo> mDataList = new ArrayList<AutobootPackageInfo>();
	private BitmapUtils iconHelper;
	private Context context;
	private LayoutInflater mLayoutInflater;
	private Handler mhandle;
	private FindCounter findCounter;
	private DelayActionHandler autoactionHandler;
	private RelativeLayout rl_null_msg;
	private DbUtils du;

	
	public AutoBootAdapter(Context context, Handler mhandle,
			FindCounter findCounter, RelativeLayout rl_null_msg) {
		this.context = context;
		this.mhandle = mhandle;
		this.findCounter = findCounter;
		this.rl_null_msg = rl_null_msg;
		iconHelper = IconHelper.getInstance(context);
		mLayoutInflater = LayoutInflater.from(context);
		autoactionHandler = new DelayActionHandler();
		du = DbHelper.getDbUtils(context);
	}

	/**
	 * Replaces the contents, sorts them with DefaultComparator, reports the count, then refreshes
	 * the list view.
	 */
	public void setmDataList(List<AutobootPackageInfo> l) {
		mDataList.clear();
		mDataList.addAll(l);
		sortEnList();
		findCounter.onFindAutoboot(mDataList.size());
		notifyDataSetChanged();
	}

	public List<AutobootPackageInfo> getmDataList() {
		return mDataList;
	}

	public void sortEnList() {
		if (mDataList != null) {
			Collections.sort(mDataList, new DefaultComparator());
		}
	}

	public void add(AutobootPackageInfo appInfo) {
		mDataList.add(appInfo);
		findCounter.onFindAutoboot(mDataList.size());
		notifyDataSetChanged();
	}

	/**
	 * Keeps the shared cache in step: the item goes to the head of disabledList unless equals
	 * already finds it there, and it is dropped from enabledList. Once the last row is gone,
	 * rl_null_msg is shown.
	 */
	public void remove(AutobootPackageInfo appInfo) {
		if (AutobootGetAction.getData() != null) {
			if (!AutobootGetAction.getData().disabledList.contains(appInfo))
				AutobootGetAction.getData().disabledList.add(0, appInfo);
			AutobootGetAction.getData().enabledList.remove(appInfo);
		}
		mDataList.remove(appInfo);
		findCounter.onFindAutoboot(mDataList.size());
		if(mDataList.size()==0){
			rl_null_msg.setVisibility(View.VISIBLE);
		}
		notifyDataSetChanged();
	}

	public void notifyData() {
		notifyDataSetChanged();
	}

	public void clean() {
		mDataList.clear();
		findCounter.onFindAutoboot(mDataList.size());
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return mDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings({ "deprecation", "static-access" })
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row keeps its holder in the view tag, and init overwrites holder.info, so
		// both click handlers act on the item now shown.
		AutobootPackageInfo appInfo = (AutobootPackageInfo) getItem(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mLayoutInflater.inflate(R.layout.list_item, null);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Injection runs on every call, so the views and click bindings are reattached to the
		// holder even when the row is reused.
		ViewUtils.inject(holder, convertView);
		holder.init(appInfo);
		return convertView;
	}

	private class ViewHolder {
		private AutobootPackageInfo info;
		long lastClickTime;

		@ViewInject(R.id.app_icon)
		ImageView icon;

		@ViewInject(R.id.app_name)
		TextView appname;

		@ViewInject(R.id.tv_msg)
		TextView tv_msg;

		@ViewInject(R.id.ll_list_item)
		LinearLayout ll_list_item;

		@ViewInject(R.id.btn_allow)
		Button forbid;

		@ViewInject(R.id.ll_spared)
		LinearLayout ll_spared;

		@ViewInject(R.id.tv_kj_start)
		TextView starton;

		@ViewInject(R.id.tv_ht_start)
		TextView htstart;

		@ViewInject(R.id.tv_date)
		TextView tv_date;

		@ViewInject(R.id.ll_call_tips_text)
		TextView ll_call_tips_text;

		/**
		 * Binds every visible field again, because a recycled row still shows the previous item's
		 * values.
		 */
		public void init(AutobootPackageInfo appInfo) {
			this.info = appInfo;
			iconHelper.display(icon, appInfo.getPackageName());
			tv_date.setText("");
			appname.setText(appInfo.getLabel());
			if (appInfo.isHasHTup()) {
				htstart.setVisibility(View.VISIBLE);
			} else {
				htstart.setVisibility(View.GONE);
			}

			if (appInfo.isHasKJup()) {
				starton.setVisibility(View.VISIBLE);
			} else {
				starton.setVisibility(View.GONE);
			}
			String msg = appInfo.getDescription();
			// A missing description falls back to a fixed warning text.
			tv_msg.setText(msg == null ? "禁止可能会对应用的正常使用有一定的影响" : msg);
			// Codes 0, 3 and 4 show a resource text and codes 1 and 2 clear the tip; any other
			// value leaves the text from the row's previous binding.
			switch (appInfo.getSuggestDisableAutoBoot()) {
			case 0:// 谨慎禁止
				ll_call_tips_text
						.setText(context.getString(R.string.prudent_forbid));
				break;
			case 4:// 顽固应用
				ll_call_tips_text
						.setText(context.getString(R.string.obstinate_autoboot));
				break;
			case 1:// 空白没有建议
				ll_call_tips_text.setText("");
				break;
			case 2:// 空白没有建议
				ll_call_tips_text.setText("");
				break;
			case 3:// 建议禁止
				ll_call_tips_text
						.setText(context.getString(R.string.suggest_forbid));
				break;
			}

			// Collapses the detail panel on each bind, so an expanded panel does not carry over to
			// a recycled row.
			ll_spared.setVisibility(View.GONE);
		}

		@OnClick(R.id.ll_list_item)
		public void clickListItem(View view) {
			
			// The same event map goes to both analytics agents before the detail panel toggles.
			Map<String, String> flurry = new HashMap<String, String>();
			flurry.put("channel_id", "3002");
			flurry.put("current_time", System.currentTimeMillis() + "");
			flurry.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
			FlurryAgent.logEvent("publicarea_clickitem", flurry);
			MobclickAgent.onEvent(context, "publicarea_clickitem",flurry);
			
			if (ll_spared.getVisibility() == View.GONE) {
				ll_spared.setVisibility(View.VISIBLE);
			} else {
				ll_spared.setVisibility(View.GONE);
			}
		}

		/**
		 * Debounces presses: if lastClickTime is 4500 and the press comes at 5000, the 500 ms gap
		 * is under 1000, so the press is ignored. The first press always passes because
		 * lastClickTime starts at 0.
		 */
		@OnClick(R.id.btn_allow)
		public void click(View view) {
			long time = System.currentTimeMillis();

			if (time - lastClickTime >= 1000) {
				lastClickTime = System.currentTimeMillis();
			} else {
				return;
			}
			if(!ShellUtils.hasRooted()){
				ToastUtils.showShortToast(context, "无root权限");
				return;
			}
			// The animation starts before the analytics call, and the actual disabling only begins
			// when the animation ends.
			onScaleAnimation(ll_list_item, info);
			
			AppInfo appInfo = AppUtils.loadAppInfo(context, info.getPackageName());
			HashMap<String, String> flurry = new HashMap<String, String>();
			flurry.put("channel_id", "3002");
			flurry.put("current_time", System.currentTimeMillis() + "");
			flurry.put("app_name", appInfo.getLabel());
			flurry.put("package_name", appInfo.getPkgName());
			flurry.put("version_code", appInfo.getVersionCode()+"");
			flurry.put("version_name", appInfo.getVersionName());
			flurry.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
			FlurryAgent.logEvent("forbid",flurry);
			MobclickAgent.onEvent(context, "forbid",flurry);
			
			
		}

	}

	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close, escaped
	 * quote, reopen), so a'b becomes 'a'\''b' and reaches the shell as a single word.
	 */
	private static String shellQuote(String arg) {
		return "'" + arg.replace("'", "'\\''") + "'";
	}

	public void onScaleAnimation(View v, final AutobootPackageInfo appInfo) {
		Animation anim = AnimationUtils.loadAnimation(context,
				R.anim.tips_left);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Runs on the UI thread: the row is taken out of the list and the cache before the
				// disabling action is queued.
				remove(appInfo);
				sortEnList();
				autoactionHandler.addDelayAction(new AutoAction(appInfo));
			}
		});
		v.startAnimation(anim);
	}

	/**
	 * Each action carries one package, and its foreground hooks do nothing; all the work sits in
	 * doBackground, where one run covers every action queued at that moment.
	 */
	private class AutoAction extends DelayAction {

		private AutobootPackageInfo appInfo;

		public AutoAction(AutobootPackageInfo info) {
			this.appInfo = info;
		}

		public AutobootPackageInfo getAppInfo() {
			return appInfo;
		}

		@Override
		public void doAction() {

		}

		@Override
		public int getDelayTime() {
			return 0;
		}

		@Override
		public boolean autoPoll() {
			return false;
		}

		@Override
		public void doBackground() {
			List<String> names = new ArrayList<String>();
			List<DisabledAutoBoot> entityList = new ArrayList<DisabledAutoBoot>();
			StringBuffer sb = new StringBuffer();
			List<DelayAction> actionList = new ArrayList<DelayAction>();
			// The worker's handler guards the queue, which the UI thread adds to while this runs.
			List<DelayAction> queued;
			synchronized (autoactionHandler) {
				// Takes a snapshot under the lock, so the loop below is not affected by actions
				// added while it runs.
				queued = new ArrayList<DelayAction>(backgroundQueue);
			}
			for (DelayAction action : queued) {
				actionList.add(action);
				AutobootPackageInfo app = ((AutoAction) action).getAppInfo();
				
				 // Collects the component names of every queued app for the single shell call
				 // below.
				 for(AutobootComponentInfo autobootComponentInfo:app.getComponentInfos()){
					 names.add(autobootComponentInfo.getComponentName());
				 }
				DisabledAutoBoot entity = new DisabledAutoBoot();
				PkgInfo pkgInfo = null;
				// Looks up an existing PkgInfo by package name. If one is found, its whitelist
				// rows are deleted; otherwise a new PkgInfo is built from the label and package
				// name.
				try {
					pkgInfo = du.findFirst(Selector.from(PkgInfo.class)
							.where("pkgName", "=", app.getPackageName()));
				} catch (DbException e) {
					e.printStackTrace();
				}
				if (pkgInfo != null) {
					try {
						du.delete(
								WhiteAutoBoot.class,
								WhereBuilder.b("pkgInfoId", "=",
										pkgInfo.getId()));
					} catch (DbException e) {
						e.printStackTrace();
					}
				} else {
					pkgInfo = new PkgInfo();
					pkgInfo.setLabel(app.getLabel());
					pkgInfo.setPkgName(app.getPackageName());
				}

				entity.setPkgInfo(pkgInfo);
				app.setTime(System.currentTimeMillis());
				entity.setUpdateTimeStamp(System.currentTimeMillis());
				entityList.add(entity);
			}
			// Builds the summary. With fewer than 3 apps, the labels are joined by commas and
			// anything past 9 characters is cut to the first 8 plus "...": "Alpha" and "Beta" give
			// "Alpha,Be...". With 3 or more, only the first two labels are used, cut the same way,
			// and then "..." and a count text for the total are appended.
			if (actionList.size() < 3) {
				for (DelayAction action : actionList) {
					sb.append(((AutoAction) action).getAppInfo().getLabel() + ",");
				}
				sb.deleteCharAt(sb.length() - 1);
				if (sb.length() > 9) {
					sb.replace(8, sb.length(), "...");
				}
			} else {
				for (int i = 0; i < 2; i++) {
					sb.append(((AutoAction) actionList.get(i)).getAppInfo().getLabel() + ",");
				}
				sb.deleteCharAt(sb.length() - 1);
				if (sb.length() > 9) {
					sb.replace(8, sb.length(), "...");
				}
				sb.append("..." + "等" + actionList.size() + "个软件");
			}
			
			synchronized (autoactionHandler) {
				// Removes only the actions processed here; actions queued meanwhile stay for a
				// later run.
				backgroundQueue.removeAll(actionList);
			}
			if (entityList != null) {
				try {
					if (entityList.size() > 0) {
						Log.v("AutoBootActivity", entityList.size() + "");
						du.saveAll(entityList);
					}
				} catch (DbException e) {
					e.printStackTrace();
				}
			}
		
			// The flag is set before the message goes out, so the code receiving AUTO_BOOT_INDEX
			// with the summary in obj can tell the change was made by this app.
			AutobootGetAction.changeBySelf = true;
			Message msg = Message.obtain();
			msg.what = SamplePagerAdapter.AUTO_BOOT_INDEX;
			msg.obj = sb;
			mhandle.sendMessage(msg);
			// All the quoted components go to one andashi_service call, for example "'a/.B' 'c/.D'
			// ". Only if that call returns false is each component disabled one by one with pm
			// disable.
			StringBuffer quotedArgs = new StringBuffer();
			List<String> quotedNames = new ArrayList<String>();
			for (int i = 0; i < names.size(); i++) {
				String quoted = shellQuote(names.get(i));
				quotedNames.add(quoted);
				quotedArgs.append(quoted + " ");
			}
			boolean result = ShellUtils
					.runCmdWithoutResult("andashi_service disable "
							+ quotedArgs.toString());
			if (!result) {
				for (String name : quotedNames) {
					ShellUtils
							.runCmdWithoutResult("pm disable " + name);
				}
			}
			// Package names are joined with spaces into one argument, and the force-stop is
			// skipped when the list is empty.
			String forceStopName = "";
			for (DisabledAutoBoot auto : entityList) {
				forceStopName += auto.getPkgInfo().getPkgName() + " ";
			}
			if (!forceStopName.equals(""))
				AppUtils.forceStopPackage(forceStopName);
				
		}
	}

}
