/*
 * Backs a list of apps whose autostart is blocked, and lets the user allow one again from its row.
 * Each row shows the app's icon, label and blocked date, which start kinds are struck through, and
 * a disable note taken from stored PkgInfo records that the constructor loads once. On a rooted
 * device, pressing allow slides the row out. When the animation ends, the item is taken out of the
 * list (and moved from AutobootGetAction's disabled list to its enabled list when that holds
 * data), and a FoidAction is queued on the shared DelayActionHandler. Its background step handles
 * every queued action in one batch: it writes whitelist rows, posts a summary to the caller's
 * Handler and enables the apps' components through a shell command.
 */
package com.mo8.autoboot.adapter;

import android.content.Context;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReStartAdapter extends BaseAdapter {

    private Context context;
    /**
     * Backing list for the rows; getmDataList hands out this same instance.
     */
    private List<AutobootPackageInfo> mDataList;

    private LayoutInflater mLayoutInflater;

    /**
     * Receives the summary message that FoidAction builds after a batch.
     */
    private Handler mhandle;

    /**
     * Told the new item count after every change to the list.
     */
    private FindCounter findCounter;

    /**
     * Empty-state layout, made visible when a removal leaves no rows.
     */
    private RelativeLayout rl_null_msg;

    private BitmapUtils iconHelper;
    /**
     * Collects FoidActions so that one background pass can handle several allow taps.
     */
    private DelayActionHandler autoactionHandler;

    private DbUtils du;

    /**
     * Read only in the constructor, to build disableDescriptionMap.
     */
    private List<PkgInfo> pkgInfoList;

    // 禁止自启动建议说明
    private Map<String, String> disableDescriptionMap;

    /**
     * Builds the package-name to description map from every stored PkgInfo. If the query throws,
     * pkgInfoList stays null and the map stays empty, so every row falls back to the default
     * warning text.
     */
    public ReStartAdapter(Context context, Handler mhandle,
                          FindCounter findCounter, RelativeLayout rl_null_msg) {
        mDataList = new ArrayList<AutobootPackageInfo>();
        this.context = context;
        this.mhandle = mhandle;
        this.findCounter = findCounter;
        this.rl_null_msg = rl_null_msg;

        mLayoutInflater = LayoutInflater.from(context);
        iconHelper = IconHelper.getInstance(context);
        autoactionHandler = new DelayActionHandler();

        du = DbHelper.getDbUtils(context);
        try {
            pkgInfoList = du.findAll(PkgInfo.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        disableDescriptionMap = new HashMap<String, String>();
        if (pkgInfoList != null) {
            for (PkgInfo info : pkgInfoList) {

                String disableDescription = info.getDisableDescription();
                // Only non-null descriptions are kept, so a null lookup later means the default
                // text is used.
                if (disableDescription != null) {
                    disableDescriptionMap.put(info.getPkgName(),
                            disableDescription);
                }

            }

        }
    }

    /**
     * Copies the given items into the adapter's own list instead of keeping the caller's list,
     * then reports the new count.
     */
    public void setmDataList(List<AutobootPackageInfo> mDataList) {
        this.mDataList.clear();
        this.mDataList.addAll(mDataList);
        findCounter.onFindFoidAutoboot(mDataList.size());
        notifyDataSetChanged();
    }

    /**
     * Returns the live backing list, so changes made through it skip the counter update and
     * notifyDataSetChanged.
     */
    public List<AutobootPackageInfo> getmDataList() {
        return mDataList;
    }

    public void add(AutobootPackageInfo appInfo) {
        mDataList.add(appInfo);
        findCounter.onFindFoidAutoboot(mDataList.size());
        notifyDataSetChanged();
    }

    /**
     * Keeps AutobootGetAction's lists in step before dropping the row: the item leaves
     * disabledList and is appended to enabledList unless it is already there. The lookups by
     * position must run before mDataList.remove, which shifts later items down.
     */
    public void remove(int position) {

        if (AutobootGetAction.getData() != null) {
            AutobootGetAction.getData().disabledList.remove(mDataList
                    .get(position));
            if (!AutobootGetAction.getData().enabledList.contains(mDataList
                    .get(position))) {
                AutobootGetAction.getData().enabledList.add(mDataList
                        .get(position));
            }
        }

        mDataList.remove(position);
        findCounter.onFindFoidAutoboot(mDataList.size());
        // Shows the empty-state layout once the last row is gone.
        if (mDataList.size() == 0)
            rl_null_msg.setVisibility(View.VISIBLE);

        notifyDataSetChanged();

    }

    /**
     * Same bookkeeping as the positional remove, except the item is inserted at the front of
     * enabledList. This is the path the allow animation takes.
     */
    public void remove(AutobootPackageInfo appInfo) {

        if (AutobootGetAction.getData() != null) {
            AutobootGetAction.getData().disabledList.remove(appInfo);
            if (!AutobootGetAction.getData().enabledList.contains(appInfo)) {
                AutobootGetAction.getData().enabledList.add(0, appInfo);
            }
        }

        mDataList.remove(appInfo);
        findCounter.onFindFoidAutoboot(mDataList.size());
        if (mDataList.size() == 0)
            rl_null_msg.setVisibility(View.VISIBLE);
        notifyDataSetChanged();

    }

    /**
     * Bulk variant: every item goes to enabledList through addAll with no contains check, and the
     * empty-state layout is not touched.
     */
    public void removeList(List<AutobootPackageInfo> list) {
        if (AutobootGetAction.getData() != null) {
            AutobootGetAction.getData().disabledList.removeAll(list);
            AutobootGetAction.getData().enabledList.addAll(list);
        }

        mDataList.removeAll(list);
        findCounter.onFindFoidAutoboot(mDataList.size());
        notifyDataSetChanged();

    }

    public void clean() {
        mDataList.clear();
        findCounter.onFindFoidAutoboot(mDataList.size());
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
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        final AutobootPackageInfo appInfo = (AutobootPackageInfo) getItem(position);
        ViewHolder holder;
        // Inflates only when no recycled row is offered; the holder is stored on the view's tag.
        if (view == null) {
            holder = new ViewHolder();
            view = mLayoutInflater.inflate(R.layout.list_item, null);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Injection runs on every call, recycled row or not, so the holder's fields and click
        // handlers are bound to this view before initView fills it.
        ViewUtils.inject(holder, view);
        holder.initView(appInfo);

        return view;
    }

    /**
     * One holder per row view, reused across items as the list recycles. initView must therefore
     * reset each widget it touches, and info always points at the item now shown.
     */
    private class ViewHolder {
        @ViewInject(R.id.btn_allow)
        Button btn_allow;

        @ViewInject(R.id.ll_list_item)
        LinearLayout ll_list_item;

        @ViewInject(R.id.tv_msg)
        TextView tv_msg;
        @ViewInject(R.id.tv_date)
        TextView tv_date;
        AutobootPackageInfo info;

        @ViewInject(R.id.app_icon)
        ImageView icon;

        @ViewInject(R.id.app_name)
        TextView appname;

        @ViewInject(R.id.tv_kj_start)
        TextView starton;// 开机启动线

        @ViewInject(R.id.tv_ht_start)
        TextView htstart;// 后台启动

        @ViewInject(R.id.ll_spared)
        LinearLayout ll_spared;

        @ViewInject(R.id.ll_call_tips_text)
        TextView ll_call_tips_text;


        public void initView(AutobootPackageInfo appInfo) {
            this.info = appInfo;

            iconHelper.display(icon, appInfo.getPackageName());

            // A time of 0 means there is no blocked date. The text is cleared so that a recycled
            // row does not keep the previous app's date.
            if (appInfo.getTime() != 0)
                tv_date.setText("禁止时间："
                        + FormatUtils.formatDate(appInfo.getTime(), "yyyy-MM-dd"));
            else
                tv_date.setText("");

            String appnames = appInfo.getLabel();
            btn_allow.setText("允许");
            appname.setText(appnames);
            starton.setTextColor(context.getResources().getColor(
                    R.color.trans_red));
            htstart.setTextColor(context.getResources().getColor(
                    R.color.trans_red));
            // setFlags replaces the whole flag set, leaving strike-through plus anti-aliasing;
            // together with the red colour this marks both start kinds as blocked.
            starton.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            htstart.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            // Each start kind is shown only when the app has that kind of start.
            if (appInfo.isHasHTup())
                htstart.setVisibility(View.VISIBLE);
            else
                htstart.setVisibility(View.GONE);

            if (appInfo.isHasKJup())
                starton.setVisibility(View.VISIBLE);
            else
                starton.setVisibility(View.GONE);

            String msg = disableDescriptionMap.get(appInfo.getPackageName());
            tv_msg.setText(msg == null ? "禁止可能会对应用的正常使用有一定的影响" : msg);



            // Values 0 to 3 clear the tip and 4 shows the obstinate-autoboot string; any other
            // value leaves the text as it was.
            switch (appInfo.getSuggestDisableAutoBoot()) {
                case 0:
                    ll_call_tips_text.setText("");
                    break;
                case 1:
                    ll_call_tips_text.setText("");
                    break;
                case 2:
                    ll_call_tips_text.setText("");
                    break;
                case 3:
                    ll_call_tips_text.setText("");
                    break;
                case 4:
                    ll_call_tips_text.setText(context.getString(R.string.obstinate_autoboot));
                    break;
            }

            // Collapses the detail area that a date tap may have opened on a recycled row.
            ll_spared.setVisibility(View.GONE);
        }


        /**
         * Tapping the date toggles the detail area between shown and gone.
         */
        @OnClick(R.id.tv_date)
        public void click(View view) {
            if(ll_spared.getVisibility()==View.GONE){
                ll_spared.setVisibility(View.VISIBLE);
            }else{
                ll_spared.setVisibility(View.GONE);
            }
        }

        /**
         * Time of the last accepted allow tap on this row view, used to ignore repeats within one
         * second.
         */
        private long lastClickTime;

        @OnClick(R.id.btn_allow)
        public void clickAllow(View view) {
            long time = System.currentTimeMillis();
            // Example: a tap at 10500 ms after one accepted at 10000 ms is 500 ms apart and is
            // dropped. Because the field starts at 0, the first tap always passes.
            if(time-lastClickTime>=1000){
                lastClickTime = System.currentTimeMillis();
                // Enabling components needs root, so without it only a toast is shown and the row
                // stays.
                if(!ShellUtils.hasRooted()){
                    ToastUtils.showShortToast(context,"无root权限");
                }else{
                    // The removal and the queued enable happen when the animation ends, not here.
                    onScaleAnimation(ll_list_item, info);
                    // Loads the app's details for the analytics event; the same map is sent to
                    // both Flurry and Umeng under the event name allow.
                    AppInfo appInfo = AppUtils.loadAppInfo(context,info.getPackageName());
                    HashMap<String, String> flurry = new HashMap<String, String>();
                    flurry.put("channel_id",
                            "3002");
                    flurry.put("current_time",
                            System.currentTimeMillis() + "");
                    flurry.put("app_name", appInfo.getLabel());
                    flurry.put("package_name",
                            appInfo.getPkgName());
                    flurry.put("version_code", appInfo
                            .getVersionCode()
                            + "");
                    flurry.put("version_name",
                            appInfo.getVersionName());
                    flurry.put("current_date", FormatUtils
                            .formatDateSecond(System
                                    .currentTimeMillis()));
                    FlurryAgent.logEvent("allow",
                            flurry);

                    MobclickAgent.onEvent(context, "allow",flurry);
                }
            }

        }
    }

    /**
     * Loads the slide-out animation and defers the item's removal and queuing to onAnimationEnd,
     * so the row stays on screen while it moves. v is the row's root layout.
     */
    public void onScaleAnimation(View v, final AutobootPackageInfo appInfo) {
        Animation openAnimation;
        openAnimation = AnimationUtils.loadAnimation(context, R.anim.tips_left);
        openAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // remove updates the lists and the counter first, then the action joins the
                // handler's queue.
                remove(appInfo);
                autoactionHandler.addDelayAction(new FoidAction(appInfo));
            }
        });
        v.startAnimation(openAnimation);

    }

    /**
     * 操作队列
     */
    private class FoidAction extends DelayAction {

        private AutobootPackageInfo appInfo;

        public FoidAction(AutobootPackageInfo appInfo) {
            this.appInfo = appInfo;
        }

        public AutobootPackageInfo getAppInfo() {
            return appInfo;
        }

        @Override
        public int getDelayTime() {
            return 0;
        }

        @Override
        public boolean autoPoll() {
            return false;
        }

        /**
         * Left empty, so all the work of this action happens in doBackground.
         */
        @Override
        public void doAction() {
        }

        /**
         * Processes every action queued so far, not just this one. It walks a snapshot of
         * backgroundQueue once and at the end removes only the snapshotted actions, so actions
         * added meanwhile stay queued for a later pass.
         */
        @Override
        public void doBackground() {

            List<String> names = new ArrayList<>();

            StringBuffer sb = new StringBuffer();
            List<WhiteAutoBoot> entityList = new ArrayList<>();
            List<DelayAction> actionList = new ArrayList<>();
            // The worker's handler guards the queue, which the UI thread adds to while this runs.
            List<DelayAction> queued;
            synchronized (autoactionHandler) {
                queued = new ArrayList<>(backgroundQueue);
            }
            for (DelayAction action : queued) {
                actionList.add(action);
                AutobootPackageInfo app = ((FoidAction) action).getAppInfo();
                // Component names are collected before the database step, so an app whose lookup
                // throws still gets its components enabled but gets no whitelist row.
                for (AutobootComponentInfo autobootComponentInfo : app.getComponentInfos()) {
                    names.add(autobootComponentInfo.getComponentName());
                }
                WhiteAutoBoot entity = new WhiteAutoBoot();
                PkgInfo pkgInfo;
                try {
                    // If a PkgInfo exists, its DisabledAutoBoot rows are deleted by its id.
                    // Otherwise a new, unsaved PkgInfo is built from the label and package name.
                    pkgInfo = du.findFirst(Selector.from(PkgInfo.class)
                            .where("pkgName", "=", app.getPackageName()));
                    if (pkgInfo != null)
                        du.delete(DisabledAutoBoot.class,
                                WhereBuilder.b("pkgInfoId", "=",
                                        pkgInfo.getId()));
                    else {

                        pkgInfo = new PkgInfo();
                        pkgInfo.setLabel(app.getLabel());
                        pkgInfo.setPkgName(app.getPackageName());

                    }
                    entity.setPkgInfo(pkgInfo);
                    // Both the stored timestamp and the in-memory blocked time are reset to 0.
                    entity.setUpdateTimeStamp(0);
                    app.setTime(0);
                    entityList.add(entity);

                } catch (DbException e) {
                    e.printStackTrace();
                }
            }
            try {
                // All whitelist rows are written in one saveAll call; a failure is only printed.
                if (entityList != null&&entityList.size()>0)
                    du.saveAll(entityList);
            } catch (DbException e) {
                e.printStackTrace();
            }
            // Builds the summary text. With fewer than three actions, every label is joined with
            // commas, the trailing comma is dropped, and anything past 9 characters is cut to the
            // first 8 plus an ellipsis: labels Alpha and Browser give Alpha,Browser (13 chars) and
            // then Alpha,Br...
            if (actionList.size() < 3) {
                for (DelayAction action : actionList) {
                    sb.append(((FoidAction) action).getAppInfo().getLabel()
                            + ",");
                }
                sb.deleteCharAt(sb.length() - 1);
                if (sb.length() > 9)
                    sb.replace(8, sb.length(), "...");

            } else {
                // With three or more actions, only the first two labels are joined and trimmed the
                // same way, then the count is appended: five apps give the trimmed text followed
                // by ...等5个软件.
                for (int i = 0; i < 2; i++) {
                    sb.append(((FoidAction) actionList.get(i)).getAppInfo()
                            .getLabel()
                            + ",");
                }
                sb.deleteCharAt(sb.length() - 1);
                if (sb.length() > 9)
                    sb.replace(8, sb.length(), "...");
                sb.append("...等" + actionList.size() + "个软件");
            }
            synchronized (autoactionHandler) {
                backgroundQueue.removeAll(actionList);
            }

            AutobootGetAction.changeBySelf = true;
            // The message carries the StringBuffer itself as obj, under FOID_AUTO_BOOT_INDEX.
            Message msg = Message.obtain();
            msg.what = SamplePagerAdapter.FOID_AUTO_BOOT_INDEX;
            msg.obj = sb;
            mhandle.sendMessage(msg);

            StringBuffer quotedArgs = new StringBuffer();
            // Each name is quoted and followed by a space, so the command gets one argument per
            // component.
            for (int i = 0; i < names.size(); i++) {
                quotedArgs.append(shellQuote(names.get(i)) + " ");
            }

            // All components go in one call, and the boolean from runCmdWithoutResult decides
            // whether the fallback below runs.
            boolean result = ShellUtils.runCmdWithoutResult("andashi_service enable " + quotedArgs
                    .toString());

            // 服务不可用时逐个用 pm 启用组件
            if (!result) {
                for (String name : names) {
                    // Each pm call handles a single quoted component name.
                    ShellUtils.runCmdWithoutResult("pm enable " + shellQuote(name));
                }
            }

        }

    }

    /**
     * Wraps a value in single quotes so the shell passes it as one literal word. An embedded quote
     * becomes close-quote, escaped quote, reopen: a'b turns into 'a'\''b'.
     */
    private static String shellQuote(String value) {
        return "'" + value.replace("'", "'\\''") + "'";
    }
}
