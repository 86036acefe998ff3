/*
 * Adapts a list of app entries for a ListView, with a search filter and a per-row button that
 * opens, installs, downloads, pauses, resumes or retries each app. getCount rebuilds the filtered
 * list when a search has marked it dirty, and getItem, getView and the checked-item queries read
 * whichever list the current search state selects. getView records each row's position under its
 * download URL and package name. The download manager posts messages to the adapter's Handler, and
 * updateUI uses those positions to redraw only the matching visible row. Search changes clear the
 * position maps because the positions shift.
 */
package com.mo8.autoboot.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.BitmapUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.andashi.utils.Mo8DownloadManager;
import com.mo8.autoboot.R;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.IconHelper;
import com.mo8.autoboot.utils.NetworkUtils;
import com.mo8.autoboot.view.ToastUtils;
import com.mo8.download.DownloadTask;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * @description 应用适配器
 */
public class AppListAdapter extends BaseAdapter {

    /**
     * Full list of entries; addItem only accepts entries with a non-null package name.
     */
    private final List<AppInfo> appInfoList = new LinkedList<AppInfo>();
    /**
     * Filtered view used whenever searchLabel is non-null; it is filled lazily by getCount and
     * directly by addSearchItem.
     */
    private final List<AppInfo> searchResult = new LinkedList<AppInfo>();
    /**
     * Upper-cased search text; null means no search is active, and every list-selecting method
     * then reads appInfoList.
     */
    private String searchLabel = null;
    /**
     * Set whenever the list or the search text changes so the next getCount rescans appInfoList
     * for matches.
     */
    private boolean searchResultDirty = true;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private BitmapUtils iconHelper;
    private ListView listView;
    /**
     * Download URL to the last list position drawn for it, so updateUI(DownloadTask) can find the
     * row a progress message belongs to.
     */
    private Map<String, Integer> urlPositionMap;
    private PackageManager pm;
    /**
     * Package name to last drawn position, used by updateUI(String) when a package event arrives.
     */
    private Map<String, Integer> pkgNamePositionMap;

    /**
     * The ListView is kept so updates can reach the visible child views directly instead of
     * calling notifyDataSetChanged for every progress tick.
     */
    public AppListAdapter(Context context, ListView listView) {
        this.mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        iconHelper = IconHelper.getInstance(this.mContext);
        // 创建下载管理类
        Mo8DownloadManager.createInstance(context);
        // The handler field initializer runs before this constructor body, so the manager receives
        // a non-null Handler here; the no-argument Handler binds to the constructing thread's
        // Looper, so the adapter must be built on such a thread.
        Mo8DownloadManager.getInstance().setAppListHandler(handler);
        Mo8DownloadManager.getInstance().setNotificationVisable(true);
        urlPositionMap = new HashMap<String, Integer>();
        pkgNamePositionMap = new HashMap<String, Integer>();
        pm = mContext.getPackageManager();
        this.listView = listView;
    }

    /**
     * Upper-cases the query so getCount can match without regard to case, then empties the old
     * results and position maps before redrawing.
     */
    public void search(String label) {
        this.searchLabel = label.toUpperCase();
        this.searchResult.clear();
        this.searchResultDirty = true;
        clearPositionMap();
        notifyDataSetChanged();
    }

    /**
     * Returns to showing the full list; the result list is emptied and marked dirty so a later
     * search starts fresh.
     */
    public void clearSearch() {
        this.searchLabel = null;
        this.searchResult.clear();
        this.searchResultDirty = true;
        clearPositionMap();
        notifyDataSetChanged();
    }

    /**
     * Null entries and entries without a package name are silently dropped.
     */
    public void addItem(AppInfo appInfo) {
        if (appInfo != null && appInfo.getPkgName() != null)
            this.appInfoList.add(appInfo);
    }

    /**
     * The entry always joins the search results, but it joins the full list only when it is not
     * marked as hidden.
     */
    public void addSearchItem(AppInfo appInfo) {
        this.searchResult.add(appInfo);
        if (!appInfo.isNotShow())
            addItem(appInfo);
    }

    /**
     * Removes the entry from both lists; position maps are left as they are until the next redraw
     * or search.
     */
    public void removeItem(AppInfo appInfo) {
        this.appInfoList.remove(appInfo);
        this.searchResult.remove(appInfo);
    }

    public List<AppInfo> getAllItems() {
        return appInfoList;
    }

    /**
     * Marks the results dirty so the next getCount rescans the now-empty list.
     */
    public void clearAllItem() {
        this.searchResultDirty = true;
        this.appInfoList.clear();
        this.searchResult.clear();
    }

    /**
     * Collects checked entries from the list currently shown, so during a search only checked
     * matches are returned.
     */
    public List<AppInfo> getAllCheckedItems() {
        List<AppInfo> result = new ArrayList<AppInfo>();
        List<AppInfo> appInfos = this.searchLabel != null ? this.searchResult
                : this.appInfoList;
        for (AppInfo appInfo : appInfos) {
            if (appInfo.isChecked())
                result.add(appInfo);
        }
        return result;
    }

    public int getCheckedItemsCount() {
        int result = 0;
        List<AppInfo> appInfos = this.searchLabel != null ? this.searchResult
                : this.appInfoList;
        for (AppInfo appInfo : appInfos) {
            if (appInfo.isChecked())
                result++;
        }
        return result;
    }

    /**
     * Unlike getCheckedItemsCount, this always counts over the full list, whatever the search
     * state.
     */
    public int getSuggestUninstallCount() {
        int result = 0;
        for (AppInfo appInfo : this.appInfoList) {
            if (appInfo.isChecked())
                result++;
        }
        return result;
    }

    @Override
    public int getCount() {
        // With a search active, matches are appended only when dirty, so repeated getCount calls
        // between changes return the same size without rescanning.
        if (this.searchLabel != null) {
            if (this.searchResultDirty) {
                for (AppInfo appInfo : this.appInfoList) {
                    // Substring match on the upper-cased label; for example a query "ma" becomes
                    // "MA" and matches the label "Maps".
                    if (appInfo.getLabel().toUpperCase()
                            .indexOf(this.searchLabel) != -1) {
                        this.searchResult.add(appInfo);
                    }
                }
                // Clearing the flag here is what stops each later getCount from appending the same
                // matches again.
                this.searchResultDirty = false;
            }
            return this.searchResult.size();
        } else {
            return this.appInfoList.size();
        }
    }

    @Override
    public Object getItem(int position) {
        // Relies on getCount having filled searchResult first, which the ListView does before
        // asking for items.
        return this.searchLabel != null ? this.searchResult.get(position)
                : this.appInfoList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder = null;
        // Recycled rows reuse their holder through the view tag, and only new rows inflate the
        // layout.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.list_item_app, null);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Injection runs on every call, recycled rows included, so the holder's view fields and
        // click binding always point at this convertView.
        ViewUtils.inject(viewHolder, convertView);

        AppInfo appInfo = this.searchLabel != null ? this.searchResult
                .get(position) : this.appInfoList.get(position);

        // A failure inside init, for example a non-numeric size string, is logged and skipped so
        // the row still gets its button state from update().
        try {
            viewHolder.init(appInfo);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        // Positions are recorded each time a row is drawn; a URL drawn at several positions keeps
        // only the latest.
        urlPositionMap.put(appInfo.getDownloadURL(), position);

        pkgNamePositionMap.put(appInfo.getPkgName(), position);
        viewHolder.update();
        return convertView;
    }

    /**
     * Redraws one row from a download progress message without rebinding the whole list.
     */
    public void updateUI(DownloadTask task) {
        try {
            int visiblePos = listView.getFirstVisiblePosition();
            ViewHolder viewHolder = null;
            View view = null;
            int offset = -1;
            if (urlPositionMap != null) {
                Integer possition = urlPositionMap.get(task.getUrl());
                if (possition != null) {
                    // Converts the adapter position to a child index; for example position 12 with
                    // first visible 10 gives child 2, and rows above the screen give a negative
                    // offset and are skipped.
                    offset = urlPositionMap.get(task.getUrl()) - visiblePos;
                    if (offset >= 0) {
                        // A position below the last visible row has no child, and the resulting
                        // exception is absorbed by the catch so the message is dropped.
                        view = listView.getChildAt(offset);
                        viewHolder = (ViewHolder) view.getTag();
                        viewHolder.refresh(task);
                    }
                }

            }

        } catch (Exception ex) {

        }
    }

    /**
     * Same lookup as the task variant but keyed by package name, and it only switches the row's
     * button text through refresh().
     */
    public void updateUI(String pkgName) {
        try {
            Log.e("", "pkgName ============ "+pkgName);
            int visiblePos = listView.getFirstVisiblePosition();
            ViewHolder viewHolder = null;
            View view = null;
            int offset = -1;
            if (pkgNamePositionMap != null) {
                Integer possition = pkgNamePositionMap.get(pkgName);
                if (possition != null) {
                    offset = pkgNamePositionMap.get(pkgName) - visiblePos;
                    if (offset >= 0) {
                        view = listView.getChildAt(offset);     
                        viewHolder = (ViewHolder) view.getTag();
                        viewHolder.refresh();
                    }
                }

            }

        } catch (Exception ex) {

        }
    }

    /**
     * Message code 1 carries a package name; any other code is treated as carrying a DownloadTask.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 1:
                String pkgName = (String) msg.obj;
                Log.v("MyHandle", pkgName);
                updateUI(pkgName);
                break;

            // The cast assumes every non-1 message holds a DownloadTask; any other object would
            // throw here, outside updateUI's catch.
            default:
                DownloadTask task = (DownloadTask) msg.obj;
                updateUI(task);
                break;
            }
        };
    };

    /**
     * Called when search state changes, since the same URL or package then sits at a different
     * position.
     */
    public void clearPositionMap() {
        urlPositionMap.clear();
        pkgNamePositionMap.clear();
    }

    /**
     * Holds one row's views and its AppInfo; fields are filled by ViewUtils injection from the ids
     * in the annotations.
     */
    private class ViewHolder {

        private AppInfo appInfo;
        @ViewInject(R.id.iv_icon)
        private ImageView iv_icon;
        @ViewInject(R.id.tv_label)
        private TextView tv_label;
        @ViewInject(R.id.tv_description)
        private TextView tv_description;
        @ViewInject(R.id.tv_size)
        private TextView tv_size;
        @ViewInject(R.id.btn_download)
        private Button download;
        @ViewInject(R.id.progressDownload)
        private ProgressBar progressDownload;

        @ViewInject(R.id.tv_speed)
        private TextView tv_speed;

        @ViewInject(R.id.tv_downloadCount)
        private TextView tv_downloadCount;

        @ViewInject(R.id.tv_tips)
        private TextView tv_tips;

        @ViewInject(R.id.tv_version)
        private TextView tv_version;
        @ViewInject(R.id.llDfaultText)
        private LinearLayout llDfaultText;
        @ViewInject(R.id.ll_content)
        private LinearLayout ll_content;
        @ViewInject(R.id.ll_detail)
        private LinearLayout ll_detail;

        /**
         * Binds the static parts of a row; the download button state is set separately by update()
         * so it can also change between full redraws.
         */
        public void init(AppInfo appInfo) {
            this.appInfo = appInfo;

            // A remote icon URL is preferred; otherwise the package name is passed to the bitmap
            // helper.
            if (!TextUtils.isEmpty(appInfo.getIconURL())) {
                iconHelper.display(iv_icon, appInfo.getIconURL());
            } else {
                iconHelper.display(iv_icon, appInfo.getPkgName());
            }
            tv_label.setText(appInfo.getLabel());

            if (!TextUtils.isEmpty(appInfo.getBrief())) {
                tv_description.setText(appInfo.getBrief());
            } else {
                tv_description.setText("");
            }
            // The size string is parsed as a long before formatting, and when it is empty the APK
            // size is shown instead.
            if (!TextUtils.isEmpty(appInfo.getAppSize())) {
                tv_size.setText(FormatUtils.formatFileSize(Long
                        .valueOf(appInfo.getAppSize())));
            } else {
                tv_size.setText(FormatUtils.formatFileSize(appInfo.getApkSize()));
            }
            tv_version.setText(appInfo.getVersionName());
            ll_detail.setVisibility(View.VISIBLE);

            if (tv_downloadCount != null) {
                long downloadCount = appInfo.getDownloadCount();
                // Above 100000 the count is shown as whole units of ten thousand; for example
                // 234567 becomes "23万".
                if (downloadCount > 100000L) {

                    tv_downloadCount.setText(downloadCount / 10000L + "万");

                } else if (downloadCount > 10000L) {

                    // Between 10001 and 100000 one decimal place is kept by truncation; for
                    // example 23456 gives 2, then (23456 - 20000) / 1000 = 3, so "2.3万", and
                    // exactly 100000 gives "10.0万".
                    tv_downloadCount.setText(downloadCount / 10000L + "." + ((downloadCount - (downloadCount/10000L)*10000L)/1000L) + "万");

                } else {
                    tv_downloadCount.setText(downloadCount + "");
                }
            }
        }

        /**
         * Button handler bound through the OnClick annotation; the action depends on install state
         * and on any download task for this URL.
         */
        @OnClick(R.id.btn_download)
        public void onAppDownload(View v) {
            if (!NetworkUtils.isConnected(mContext)){
            	 // Offline, only the install and open labels may proceed, because both act on
            	 // local files or packages; every other action shows a toast and stops.
            	 if(!download.getText().toString().equals("安装") && !download.getText().toString().equals("打开")){
            		 ToastUtils.showShortToast(mContext, "当前网络不可用，请检查网络设置。");
            		 return;
            	 }
            }
            // An installed copy whose version code is at least the listed one is opened instead of
            // downloaded; this branch does not call update(), so the label stays as it is.
            if (AppUtils.isPkgInstalled(pm, appInfo.getPkgName())
                    && AppUtils.loadAppInfo(mContext, appInfo.getPkgName())
                            .getVersionCode() >= this.appInfo.getVersionCode()) {
                Intent launch = pm.getLaunchIntentForPackage(appInfo
                        .getPkgName());
                if (launch != null) {
                    mContext.startActivity(launch);
                }
                HashMap<String, String> eventMap = new HashMap<String, String>();
                eventMap.put("channel_id", "3002");
                eventMap.put("current_time", System.currentTimeMillis() + "");
                eventMap.put("app_name", this.appInfo.getLabel());
                eventMap.put("package_name", this.appInfo.getPkgName());
                eventMap.put("version_code", this.appInfo.getVersionCode()
                        + "");
                eventMap.put("version_name", this.appInfo.getVersionName());
                eventMap.put("current_date",
                        FormatUtils.formatDateSecond(System.currentTimeMillis()));
                FlurryAgent.logEvent("safetyinstalled_open", eventMap);
                MobclickAgent.onEvent(mContext,"safetyinstalled_open",eventMap);
            } else {
                // A task with id -1 is treated the same as no task at all and leads to a fresh
                // download in the final else branch.
                DownloadTask task = Mo8DownloadManager.getInstance()
                        .queryDownloadTask(appInfo.getDownloadURL());
                if (task != null && task.getId() != -1) {
                    // 8: 下载完成
                    if (task.getStatus() == 8) {
                        // A finished download is installed only if the saved file passes the APK
                        // check; otherwise it is downloaded again.
                        if (AppUtils.isValidApk(mContext,
                                task.getSavepath())) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            // Opens the package installer on the saved file through a file URI;
                            // NEW_TASK is set because mContext need not be an Activity.
                            intent.setDataAndType(
                                    Uri.parse("file://" + task.getSavepath()),
                                    "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            mContext.startActivity(intent);
                        } else {
                            // Restarts the download with the same arguments as a first download
                            // and logs it as an update or a plain download.
                            Mo8DownloadManager.getInstance()
                                    .download(appInfo.getDownloadURL(),
                                            appInfo.getLabel(), false,
                                            appInfo.getIconURL(),
                                            appInfo.getVersionName(),
                                            appInfo.getPkgName());
                            HashMap<String, String> eventMap = new HashMap<String, String>();
                            eventMap.put("channel_id", "3002");
                            eventMap.put("current_time",
                                    System.currentTimeMillis() + "");
                            eventMap.put("app_name", this.appInfo.getLabel());
                            eventMap.put("package_name",
                                    this.appInfo.getPkgName());
                            eventMap.put("version_code",
                                    this.appInfo.getVersionCode() + "");
                            eventMap.put("version_name",
                                    this.appInfo.getVersionName());
                            eventMap.put(
                                    "current_date",
                                    FormatUtils.formatDateSecond(System
                                            .currentTimeMillis()));
                            // The event name separates upgrades of installed apps from first-time
                            // downloads, and each event goes to both analytics services.
                            if (appInfo.isCanUpdate()) {
                                FlurryAgent.logEvent("safetyinstalled_update",
                                        eventMap);
                                MobclickAgent.onEvent(mContext,"safetyinstalled_update",eventMap);
                            } else {
                                FlurryAgent.logEvent("safetyinstalled_download",eventMap);
                                MobclickAgent.onEvent(mContext,"safetyinstalled_download",eventMap);
                            }
                        }
                    } else if (task.getStatus() == 1) { // 下载中
                        // Clicking while downloading pauses, matching the pause label that update
                        // shows in that state.
                        Mo8DownloadManager.getInstance().pauseDownload(
                                appInfo.getDownloadURL());
                    } else if (task.getStatus() == 2) { // 已暂停
                        Mo8DownloadManager.getInstance().resumeDownload(
                                appInfo.getDownloadURL());
                    } else if (task.getStatus() == 5
                            || task.getStatus() == 6) { // 下载失败
                        Log.e("",
                                "appInfo.getDownloadURL()= "
                                        + appInfo.getDownloadURL());
                        // Failed tasks are resumed rather than restarted; a waiting task matches
                        // no branch here, so clicking it does nothing.
                        Mo8DownloadManager.getInstance().resumeDownload(
                                appInfo.getDownloadURL());
                    }
                } else {
                    // With no known task, a new download starts with the notification setting
                    // enabled in the constructor.
                    Mo8DownloadManager.getInstance().download(
                            appInfo.getDownloadURL(), appInfo.getLabel(),
                            false, appInfo.getIconURL(),
                            appInfo.getVersionName(), appInfo.getPkgName());
                    HashMap<String, String> eventMap = new HashMap<String, String>();
                    eventMap.put("channel_id", "3002");
                    eventMap.put("current_time",
                            System.currentTimeMillis() + "");
                    eventMap.put("app_name", this.appInfo.getLabel());
                    eventMap.put("package_name", this.appInfo.getPkgName());
                    eventMap.put("version_code", this.appInfo.getVersionCode()
                            + "");
                    eventMap.put("version_name", this.appInfo.getVersionName());
                    eventMap.put("current_date", FormatUtils
                            .formatDateSecond(System.currentTimeMillis()));
                    if (appInfo.isCanUpdate()) {
                        FlurryAgent.logEvent("safetyinstalled_update", eventMap);
                        MobclickAgent.onEvent(mContext,"safetyinstalled_update",eventMap);
                    } else {
                        FlurryAgent.logEvent("safetyinstalled_download",eventMap);
                        MobclickAgent.onEvent(mContext,"safetyinstalled_download",eventMap);
                    }
                }
                // Redraws this row's button right away so the label reflects the new task state
                // without waiting for a manager message.
                update();
            }
        }

        /**
         * Sets the button background from the update flag, then the label and progress views from
         * the current task state.
         */
        public void update() {
            if (appInfo.isCanUpdate()) {
                download.setBackgroundResource(R.drawable.list_button_to);
            } else {
                download.setBackgroundResource(R.drawable.button_down);
            }
            DownloadTask task = Mo8DownloadManager.getInstance()
                    .queryDownloadTask(appInfo.getDownloadURL());
            // Labels follow the task's state; speed is multiplied by 1024 before formatting, so 50
            // is formatted as 51200.
            if (task != null && task.getId() != -1) {

                switch (task.getStatus()) {
                case 2: // 已暂停
                    showDownloadDetails(
                            task.getProgress(),
                            "已暂停");
                    download.setText("继续");
                    break;
                case 0: // 等待中
                    showDownloadDetails(
                            task.getProgress(),
                            "等待中");
                    download.setText("等待");
                    break;
                case 1: // 下载中
                    showDownloadDetails(
                            task.getProgress(),
                            FormatUtils.formatFileSize(task
                                    .getSpeed() * 1024L) + "/s");
                    download.setText("暂停");
                    break;
                case 8: // 下载完成
                    hideDownloadDetails();
                    // After a download finishes, an installed copy at or above the listed version
                    // takes priority, then a valid APK file, then the update flag.
                    if (AppUtils.isPkgInstalled(pm,
                            appInfo.getPkgName())
                            && AppUtils.loadAppInfo(mContext,
                                    appInfo.getPkgName()).getVersionCode() >= appInfo
                                    .getVersionCode()) {
                        download.setText("打开");
                    } else {
                        if (AppUtils.isValidApk(mContext,
                                task.getSavepath())) {
                            download.setText("安装");
                        } else {
                            if (appInfo.isCanUpdate()) {
                                download.setText("升级");
                            } else {
                                download.setText("下载");
                            }
                        }
                    }
                    break;

                case 5:
                case 6: // 下载失败
                    showDownloadDetails(
                            task.getProgress(),
                            "网络异常");
                    download.setText("重试");
                    break;
                default:
                    hideDownloadDetails();
                    download.setText("下载");
                    break;
                }

            } else {
                // Without a task the update flag is checked before install state, so an updatable
                // entry shows the upgrade label even if it is installed.
                hideDownloadDetails();
                if (appInfo.isCanUpdate()) {
                    download.setText("升级");
                } else {
                    if (AppUtils.isPkgInstalled(pm, appInfo.getPkgName())
                            && AppUtils.loadAppInfo(mContext,
                                    appInfo.getPkgName()).getVersionCode() >= appInfo
                                    .getVersionCode()) {
                        download.setText("打开");
                    } else {
                        download.setText("下载");
                    }
                }
            }
        }

        /**
         * Restores the static text area and size, and hides the progress bar and speed text.
         */
        private void hideDownloadDetails() {
            llDfaultText.setVisibility(View.VISIBLE);
            tv_size.setVisibility(View.VISIBLE);
            progressDownload.setVisibility(View.GONE);
            tv_speed.setVisibility(View.GONE);
        }

        /**
         * Swaps the description and size for a progress bar and a status line; speedText carries
         * either a speed or a status word.
         */
        private void showDownloadDetails(int progress, String speedText) {
            llDfaultText.setVisibility(View.GONE);
            tv_size.setVisibility(View.GONE);
            progressDownload.setVisibility(View.VISIBLE);
            tv_speed.setVisibility(View.VISIBLE);
            tv_speed.setText(speedText);
            progressDownload.setProgress(progress);
        }

        /**
         * Same label rules as update but driven by a task from a handler message; it does not
         * reset the button background and expects a non-null task.
         */
        public void refresh(DownloadTask task) {
            switch (task.getStatus()) {
            case 2: // 已暂停
                showDownloadDetails(task.getProgress(),
                        "已暂停");
                this.download.setText("继续");
                break;
            case 0: // 等待中
                showDownloadDetails(
                        task.getProgress(),
                        "等待中");
                download.setText("等待");
                break;
            case 1: // 下载中
                showDownloadDetails(
                        task.getProgress(),
                        FormatUtils.formatFileSize(task
                                .getSpeed() * 1024L) + "/s");
                this.download.setText("暂停");
                break;
            case 8: // 下载完成
                hideDownloadDetails();
                if (AppUtils.isPkgInstalled(pm, appInfo.getPkgName())
                        && AppUtils.loadAppInfo(mContext,
                                appInfo.getPkgName()).getVersionCode() >= appInfo
                                .getVersionCode()) {
                    download.setText("打开");
                } else {
                    if (AppUtils.isValidApk(mContext,
                            task.getSavepath())) {
                        download.setText("安装");
                    } else {
                        if (appInfo.isCanUpdate()) {
                            download.setText("升级");
                        } else {
                            download.setText("下载");
                        }
                    }
                }
                break;

            case 5:
            case 6: // 下载失败
                showDownloadDetails(
                        task.getProgress(),
                        "网络异常");
                download.setText("重试");
                break;
            default:
                hideDownloadDetails();
                download.setText("下载");
                break;
            }
        }

        /**
         * Called for package messages; it only changes the label to open and leaves any progress
         * views as they were.
         */
        public void refresh() {
            download.setText("打开");

        }

    }

}
