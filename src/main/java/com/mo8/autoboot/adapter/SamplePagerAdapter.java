/*
 * Drives a three-page ViewPager: allowed-autostart apps, disabled-autostart apps, and an app store
 * list with paging and keyword search. Each page is inflated once in instantiateItem, cached in
 * pageViewArray, and given a PageHolder whose fields and click methods are bound by xUtils before
 * init creates that page's list adapter. Background actions queued on the two DelayActionHandler
 * instances post results to the inner handler, which routes each message by its what code to the
 * adapters and holders. Disabled times read from the database by queryData feed sortDisabledtList,
 * which stamps and orders the disabled list before it reaches the second page. Handler cases
 * dereference the holders and both autostart adapters, so pages 0 and 1 must be instantiated
 * before their messages arrive.
 */
package com.mo8.autoboot.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.exception.DbException;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.mo8.autoboot.FindCounter;
import com.mo8.autoboot.R;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.db.DefaultforbidComparator;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.model.AutoBootNewBean;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.DelayActionHandler;
import com.mo8.autoboot.utils.FormatUtils;
import com.mo8.autoboot.utils.NetworkUtils;
import com.mo8.autoboot.utils.action.AutobootGetAction;
import com.mo8.autoboot.utils.action.ShowAppStoreAction;
import com.mo8.autoboot.view.PushLinearLayout;
import com.mo8.autoboot.view.PushListView;
import com.mo8.autoboot.view.ToastUtils;
import com.mo8.stat.StasticManager;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 容器下的三个界面的封装。
 * 分别引用三个界面新建对应的ListAdapter
 */
public class SamplePagerAdapter extends PagerAdapter {
    private Context mContext;
    /**
     * The three page indices 0, 1 and 2 also serve as handler message codes: 0 follows a package
     * being disabled, 1 follows one being enabled, 2 carries one app store item.
     */
    public static final int AUTO_BOOT_INDEX = 0; // 主页第一页
    public static final int FOID_AUTO_BOOT_INDEX = 1; // 主页第二页
    public static final int PAGE_APP_STORE_INDEX = 2; // 主页第三页
    public static final int AUTO_BOOT_DOING = 3;// AutoBoot 页 正在处理事情包括标志为不可自启

    public static final int FOID_AUTO_BOOT_DOING = 4;// FoidAutoBoot 页正在处理的事情，包括标志为可自启
    public static final int AUTO_BOOT_START = 5;// 开始读取，清空两个列表
    public static final int AUTO_BOOT_ALL=6;// 全部读取完成
    /**
     * Message codes for an app store load result (the obj holds a numeric state) and for a single
     * search hit.
     */
    public static final int MSG_REFRESH_PAGE_APP_STORE = 103;
    public static final int MSG_REFRESH_PAGE_APP_STORE_SEARCH = 104;
    private LayoutInflater mLayoutInflater;
    private FindCounter findCounter;
    /**
     * Fixed at three, and getCount returns this length, so the pager always has exactly three
     * pages; slots stay null until instantiateItem first builds that page.
     */
    private View[] pageViewArray = new View[3];
    private PageHolder[] pageHolderArray = new PageHolder[3];
    //自启管理页面的ListView管理器
    private AutoBootAdapter autoBootAdapter;
    //禁防启动页面管理器
    private ReStartAdapter reStartAdapter;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that creates this
     * adapter, so every handleMessage case runs there. The field shares its name with the inner
     * class.
     */
    private final mHandler mHandler = new mHandler();
    /**
     * Store requests and autostart queries each get their own delay handler, so queuing one kind
     * does not go through the other's queue.
     */
    private final DelayActionHandler appStoreHandler = new DelayActionHandler();
    private final DelayActionHandler getAutobootHandler = new DelayActionHandler();
    private List<DisabledAutoBoot> disabledList;
    /**
     * Package name to the update timestamp of its DisabledAutoBoot row. queryData only adds or
     * overwrites entries, and sortDisabledtList reads them.
     */
    private Map<String, Long> disabledTimeMap;
    private DbUtils du;
    private View topView;

    /**
     * queryData runs here so disabled times are already in the map before the first sort of the
     * disabled list.
     */
    public SamplePagerAdapter(Context context, FindCounter findCounter) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        this.findCounter = findCounter;
        du = DbHelper.getDbUtils(mContext);
        disabledTimeMap = new HashMap<String, Long>();
        queryData();
    }

    public View getTopView() {
        return topView;
    }

    public void setTopView(View topView) {
        this.topView = topView;
    }

    @Override
    public int getCount() {
        return pageViewArray.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return o == view;
    }

    /**
     * Counts are read from findCounter each time a title is requested; with 12 allowed apps the
     * first tab reads "已允许启动(12)". Out-of-range positions get an empty title.
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String title;
        switch (position) {
            case AUTO_BOOT_INDEX:
                title = "已允许启动(" + findCounter.getAutobootCount() + ")";
                break;
            case FOID_AUTO_BOOT_INDEX:
                title = "已禁止启动(" + findCounter.getFoidAutoCount() + ")";
                break;
            case PAGE_APP_STORE_INDEX:
                title = "安全装机";
                break;
            default:
                title = "";
        }
        return title;
    }

    /**
     * 返回对应位置的页面视图，首次创建时会缓存
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // A cached page is returned as is, so inflation, injection and the initial queries happen
        // only once per position.
        View pageView = pageViewArray[position];
        if (pageView == null) {
            if (position != PAGE_APP_STORE_INDEX) {
                pageView = mLayoutInflater.inflate(R.layout.pager_item, container,
                        false);
            } else {
                pageView = mLayoutInflater.inflate(R.layout.pager_item_app, container,
                        false);
            }
            // The view is attached to the container before injection, using the inflated layout
            // for this position.
            container.addView(pageView);

            PageHolder pageHolder = new PageHolder(position);
            // Injection fills the @ViewInject fields and binds the @OnClick methods; init must
            // come after it because it reads those fields.
            ViewUtils.inject(pageHolder, pageView);
            pageHolder.init();

            // Only the first page starts the autostart query. That single query fills both
            // autostart pages through messages 3 to 6, so page 1 starts no query of its own.
            if (position == AUTO_BOOT_INDEX) {
                query();
            } else if (position == PAGE_APP_STORE_INDEX) {
                AppListAdapter appListAdapter = pageHolder.getAppListAdapter();
                // The first store request asks for 10 items starting at 1.
                appStoreHandler.addDelayAction(new ShowAppStoreAction(mContext,
                        mHandler, appListAdapter, "http://apk.appstore.example/app?start=1&count=10&uid=" + StasticManager.userID
                        + "&cid=3002&aid=203&vid=3", true, null));
            }
            // Both arrays are filled only after init, so getPageHolder returns null for a page
            // until this point.
            pageViewArray[position] = pageView;
            pageHolderArray[position] = pageHolder;
        } else if (container.getChildAt(position) == null)
            container.addView(pageView);
        return pageView;
    }

    public void query() {
        getAutobootHandler.addDelayAction(new AutobootGetAction(mContext,
                mHandler));
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
        // The view is removed only when the page was never cached or the container has no child at
        // that index, so cached pages normally stay attached after the pager destroys them.
        if (pageViewArray[position] == null
                || container.getChildAt(position) == null)
            container.removeView((View) o);
    }

    public PageHolder getPageHolder(int position) {
        return pageHolderArray[position];
    }

    /**
     * Holds one page's views. The two layouts do not share every id, so et_search and btn_search
     * are checked for null before use.
     */
    public class PageHolder {

        private AppListAdapter appListAdapter;
        @ViewInject(R.id.ll_list)
        public ListView ll_list;

        @ViewInject(R.id.et_search)
        public EditText et_search;
        @ViewInject(R.id.iv_search_cancel)
        public ImageView iv_search_cancel;

        @ViewInject(R.id.rl_null_msg)
        public RelativeLayout rl_null_msg;

        @ViewInject(R.id.rl_progress)
        private RelativeLayout rl_progress;
        @ViewInject(R.id.ll_app_list)
        public PushListView ll_app_list;
        @ViewInject(R.id.btn_search)
        public Button btn_search;
        public final int position;

        public PageHolder(int position) {
            this.position = position;
        }

        /**
         * The autostart adapters are stored in the outer fields that the handler uses; the store
         * adapter is kept in this holder.
         */
        public void init() {
            switch (position) {
                case AUTO_BOOT_INDEX:
                    autoBootAdapter = new AutoBootAdapter(mContext, mHandler, findCounter, rl_null_msg);
                    ll_list.setAdapter(autoBootAdapter);
                    break;
                case FOID_AUTO_BOOT_INDEX:
                    reStartAdapter = new ReStartAdapter(mContext, mHandler, findCounter, rl_null_msg);
                    ll_list.setAdapter(reStartAdapter);
                    break;
                case PAGE_APP_STORE_INDEX:
                    appListAdapter = new AppListAdapter(mContext, ll_app_list);
                    ll_app_list.setAdapter(appListAdapter);
                    break;
            }

            if (position == PAGE_APP_STORE_INDEX) {
                ll_app_list.setPullLoadEnableFirst(true);
                ll_app_list.setFastScrollEnabled(true);
                ll_app_list.setXListViewListener(new PushListView.IXListViewListener() {
                    @Override
                    public void onLoadMore() {
                        // The adapter is fetched from the store page's holder, not from this
                        // closure's field.
                        AppListAdapter appListAdapter = getPageHolder(PAGE_APP_STORE_INDEX)
                                .getAppListAdapter();
                        // The next page starts one past the items already held. With 10 items
                        // loaded, the request is start=11&count=20.
                        int start = appListAdapter.getAllItems().size() + 1;
                        appStoreHandler.addDelayAction(new ShowAppStoreAction(
                                mContext, mHandler, appListAdapter,
                                "http://apk.appstore.example/app?start=" + start + "&count=20&uid=" + StasticManager.userID
                                + "&cid=3002&aid=203&vid=3", false, null));
                    }
                });
                if (btn_search != null) {
                    // The search button stays disabled until the box contains text.
                    btn_search.setEnabled(false);
                }
            }
            // Only pages whose layout has a search box get these listeners.
            if (et_search != null) {
                et_search.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PushLinearLayout.closeTopMenu();

                    }
                });
                et_search.addTextChangedListener(new TextWatcher() {

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // The cancel icon is hidden only while the box was empty. The event is
                        // logged on the change from empty to non-empty, not on every keystroke.
                        if (iv_search_cancel.getVisibility() == View.GONE) {
                            Map<String, String> logMap = new HashMap<String, String>();
                            logMap.put("channel_id", "3002");
                            logMap.put("current_time", System.currentTimeMillis() + "");
                            logMap.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
                            FlurryAgent.logEvent("safetyinstalled_searchbox", logMap);
                            MobclickAgent.onEvent(mContext, "safetyinstalled_searchbox", logMap);
                        }
                        // Non-empty text filters the list through appListAdapter.search and turns
                        // pull-to-load off while the filter is active. The empty branch clears the
                        // filter.
                        if (s.length() > 0) {
                            iv_search_cancel.setVisibility(View.VISIBLE);
                            // Uses this holder's appListAdapter, which init sets only on the store
                            // page.
                            appListAdapter.search(s.toString());
                            ll_app_list.setPullLoadEnable(false);
                            if (btn_search != null) {
                                btn_search.setEnabled(true);
                            }
                            appListAdapter.getCount();
                        } else {
                            iv_search_cancel.setVisibility(View.GONE);
                            appListAdapter.clearSearch();
                            // Paging is turned back on only for the store page.
                            if (position == PAGE_APP_STORE_INDEX) {
                                ll_app_list.setPullLoadEnable(true);
                            } else {
                                ll_app_list.setPullLoadEnable(false);
                            }
                            if (btn_search != null) {
                                btn_search.setEnabled(false);
                            }

                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                    }

                });

                // The keyboard action sends the same remote search as the search button. It
                // returns true only when the request was queued; offline it shows a toast and
                // returns false.
                et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                        if (!NetworkUtils.isConnected(mContext)) {
                            ToastUtils.showShortToast(mContext, "当前网络不可用，请检查网络设置。");
                        } else {
                            AppListAdapter appListAdapter = getPageHolder(PAGE_APP_STORE_INDEX)
                                    .getAppListAdapter();
                            appStoreHandler.addDelayAction(new ShowAppStoreAction(
                                    mContext, mHandler, appListAdapter,
                                    searchUrl(), false, et_search.getText().toString()));
                            return true;
                        }
                        return false;
                    }
                });
            }
        }

        /**
         * Clearing the text fires the watcher's empty branch, which hides this icon, clears the
         * filter and disables the button.
         */
        @OnClick({R.id.iv_search_cancel})
        public void cancel_search(View v) {
            et_search.setText("");
        }

        /** The store's search request for the typed keyword, URL-encoded. */
        private String searchUrl() {
            String keyword = et_search.getText().toString();
            try {
                keyword = URLEncoder.encode(keyword, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return "http://apk.appstore.example/app?s=" + keyword;
        }

        /**
         * Unlike the keyboard action, this also logs the keyword, but only when the box is
         * non-empty. An empty keyword is still sent.
         */
        @OnClick({R.id.btn_search})
        public void search(View v) {
            if (!NetworkUtils.isConnected(mContext)) {
                ToastUtils.showShortToast(mContext, "当前网络不可用，请检查网络设置。");
            } else {
                AppListAdapter appListAdapter = getPageHolder(PAGE_APP_STORE_INDEX)
                        .getAppListAdapter();
                appStoreHandler.addDelayAction(new ShowAppStoreAction(
                        mContext, mHandler, appListAdapter,
                        searchUrl(), false, et_search.getText().toString()));
                if (!et_search.getText().toString().equals("")) {
                    HashMap<String, String> logMap = new HashMap<String, String>();
                    logMap.put("channel_id", "3002");
                    logMap.put("current_time", System.currentTimeMillis() + "");
                    logMap.put("search_keyword", et_search.getText().toString());
                    logMap.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
                    FlurryAgent.logEvent("safetyinstalled_searchbutton", logMap);
                    MobclickAgent.onEvent(mContext, "safetyinstalled_searchbutton", logMap);
                }
            }
        }

        public AppListAdapter getAppListAdapter() {
            return appListAdapter;
        }

        /**
         * Toggles the empty-list message for this page; the handler calls it after loads and after
         * enable/disable changes.
         */
        public void setNullMsgShow(boolean flag) {
            if (flag) {
                rl_null_msg.setVisibility(View.VISIBLE);
            } else {
                rl_null_msg.setVisibility(View.GONE);
            }

        }

        public void setLoadingMsgShow(boolean flag) {
            if (flag) {
                rl_progress.setVisibility(View.VISIBLE);
            } else {
                rl_progress.setVisibility(View.GONE);
            }
        }

        /**
         * Resets only the page state: pull-load is re-armed and the spinner replaces the empty
         * message. No request is queued here directly.
         */
        @OnClick({R.id.btn_retry})
        public void reTry(View v) {
            ll_app_list.setPullLoadEnableFirst(true);
            setLoadingMsgShow(true);
            setNullMsgShow(false);

        }
    }

    /**
     * Dispatches results from the background actions by msg.what. The cast on msg.obj in each case
     * depends on the sender using the matching code.
     */
    class mHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Each enabled package arrives as its own message and is appended. The first
                // arrival hides the spinner on both autostart pages.
                case AUTO_BOOT_DOING:
                    PageHolder pageHolderAuto = getPageHolder(AUTO_BOOT_INDEX);
                    PageHolder pageHolderfoidAuto = getPageHolder(FOID_AUTO_BOOT_INDEX);
                    AutobootPackageInfo info = (AutobootPackageInfo) msg.obj;

                    autoBootAdapter.add(info);
                    pageHolderAuto.setLoadingMsgShow(false);
                    pageHolderfoidAuto.setLoadingMsgShow(false);
                    break;
                case FOID_AUTO_BOOT_DOING:
                    PageHolder foidPageHolder = getPageHolder(FOID_AUTO_BOOT_INDEX);
                    AutobootPackageInfo disabledApp = (AutobootPackageInfo) msg.obj;
                    // A disabled package found during the scan is appended to the second page's
                    // adapter.
                    reStartAdapter.add(disabledApp);
                    foidPageHolder.setLoadingMsgShow(false);
                    break;

                // A new scan clears both lists so that entries from a previous scan are not
                // duplicated.
                case AUTO_BOOT_START:
                    autoBootAdapter.clean();
                    reStartAdapter.clean();
                    break;
                // The final message carries the complete lists, which replace the incrementally
                // added entries. For example, 5 enabled and 0 disabled sets the total to 5 and
                // shows the second page's empty message.
                case AUTO_BOOT_ALL:
                    PageHolder autoBootPage = getPageHolder(AUTO_BOOT_INDEX);
                    PageHolder foidAutoBootPage = getPageHolder(FOID_AUTO_BOOT_INDEX);

                    autoBootPage.setLoadingMsgShow(false);
                    foidAutoBootPage.setLoadingMsgShow(false);
                    AutoBootNewBean autoBootData = (AutoBootNewBean) msg.obj;

                    int enabledCount = autoBootData.enabledList.size();
                    if (enabledCount == 0) {
                        autoBootPage.setNullMsgShow(true);
                    }
                    int disabledCount = autoBootData.disabledList.size();
                    if (disabledCount == 0) {
                        foidAutoBootPage.setNullMsgShow(true);
                    }
                    findCounter.setTvAppTotal(enabledCount + disabledCount);
                    autoBootAdapter.setmDataList(autoBootData.enabledList);
                    // The disabled list goes through sortDisabledtList, which reorders it in place
                    // and installs it in reStartAdapter.
                    sortDisabledtList(autoBootData.disabledList);


                    // Rechecks emptiness from the adapters after their lists were replaced.
                    if (reStartAdapter.getCount() <= 0) {
                        getPageHolder(FOID_AUTO_BOOT_INDEX).setNullMsgShow(true);
                    }
                    if (autoBootAdapter.getCount() <= 0) {
                        getPageHolder(AUTO_BOOT_INDEX).setNullMsgShow(true);
                    }
                    break;
                // Rereads disabled times from the database first, so a package that was just
                // disabled sorts by its new timestamp. It then re-sorts the cached scan data.
                // msg.obj, when present, is the name shown in the toast.
                case AUTO_BOOT_INDEX:
                    queryData();
                    if (AutobootGetAction.getData() != null) {
                        sortDisabledtList(AutobootGetAction.getData().disabledList);
                        if (AutobootGetAction.getData().disabledList.size() > 0) {
                            getPageHolder(FOID_AUTO_BOOT_INDEX).setNullMsgShow(false);
                        }
                    }
                    if (msg.obj != null) {
                        ToastUtils.showShort(mContext, "已禁止" + msg.obj.toString()
                                + "自启");
                    }
                    break;
                case FOID_AUTO_BOOT_INDEX:
                    // Re-installs the cached enabled list and hides the first page's empty message
                    // if it has entries.
                    if (AutobootGetAction.getData() != null) {
                        autoBootAdapter
                                .setmDataList(AutobootGetAction.getData().enabledList);
                        if (AutobootGetAction.getData().enabledList.size() > 0) {
                            getPageHolder(AUTO_BOOT_INDEX).setNullMsgShow(false);
                        }
                    }
                    if (msg.obj != null) {
                        ToastUtils.showShort(mContext, "已允许“" + msg.obj
                                + "”自启");
                    }
                    break;
                case MSG_REFRESH_PAGE_APP_STORE:
                    PageHolder pageHolderAppStore = getPageHolder(PAGE_APP_STORE_INDEX);
                    pageHolderAppStore.ll_app_list.stopLoadMore();
                    // The state is parsed from the object's string form, so an obj that is not
                    // numeric throws NumberFormatException. State 1 calls stopLoadFinish, state 4
                    // shows the not-found toast, and any other value calls stopLoadException.
                    int loadState = Integer.parseInt(String.valueOf(msg.obj));
                    if (loadState == 1) {
                        pageHolderAppStore.ll_app_list.stopLoadFinish();
                        // The empty message is shown only if nothing has loaded yet; items that
                        // are already listed stay visible.
                        if (pageHolderAppStore.getAppListAdapter().isEmpty()) {
                            pageHolderAppStore.setLoadingMsgShow(false);
                            pageHolderAppStore.setNullMsgShow(true);
                        }
                    } else if (loadState == 4) {
                        if (pageHolderAppStore.getAppListAdapter().isEmpty()) {
                            pageHolderAppStore.setLoadingMsgShow(false);
                            pageHolderAppStore.setNullMsgShow(false);
                        }
                        ToastUtils.showShortToast(mContext, "未找到相关内容！");
                    } else {
                        pageHolderAppStore.ll_app_list.stopLoadException();
                        if (pageHolderAppStore.getAppListAdapter().isEmpty()) {
                            pageHolderAppStore.setLoadingMsgShow(false);
                            pageHolderAppStore.setNullMsgShow(true);
                        }
                    }
                    break;
                // Store results arrive one AppInfo per message. Each one appends, refreshes the
                // list, and hides both the spinner and the empty message.
                case PAGE_APP_STORE_INDEX: {
                    AppListAdapter appListAdapter = getPageHolder(PAGE_APP_STORE_INDEX)
                            .getAppListAdapter();
                    AppInfo appInfo = (AppInfo) msg.obj;
                    appListAdapter.addItem(appInfo);
                    appListAdapter.notifyDataSetChanged();

                    getPageHolder(PAGE_APP_STORE_INDEX).ll_app_list
                            .stopLoadMore();
                    getPageHolder(PAGE_APP_STORE_INDEX)
                            .setNullMsgShow(false);
                    getPageHolder(PAGE_APP_STORE_INDEX)
                            .setLoadingMsgShow(false);
                }
                break;
                // Search hits go into the adapter's search results rather than the main list.
                case MSG_REFRESH_PAGE_APP_STORE_SEARCH: {
                    AppListAdapter appListAdapter = getPageHolder(PAGE_APP_STORE_INDEX)
                            .getAppListAdapter();
                    AppInfo appInfo = (AppInfo) msg.obj;
                    appListAdapter.addSearchItem(appInfo);
                    appListAdapter.notifyDataSetChanged();

                }
                break;
            }
        }
    }

    /**
     * Sets each entry's time to its stored disable timestamp, or 0 when the package has none, then
     * sorts the list in place and gives it to reStartAdapter. With a map holding {a:1000} and a
     * list [a, b], a gets 1000 and b gets 0. The caller's list object is reordered too.
     */
    private synchronized void sortDisabledtList(List<AutobootPackageInfo> datas) {
        for (int i = 0; i < datas.size(); i++) {
            AutobootPackageInfo appInfo = datas.get(i);
            Long disabledTime = disabledTimeMap.get(appInfo.getPackageName());
            if (disabledTime == null) {
                appInfo.setTime(0L);
            } else {
                appInfo.setTime(disabledTime);
            }
        }
        // Sets a process-wide property asking for the legacy merge sort, which, where it is
        // honored, does not throw on a comparator that breaks the ordering contract, as the newer
        // TimSort can.
        System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");//使用旧版归并排序
        java.util.Collections.sort(datas, new DefaultforbidComparator());
        reStartAdapter.setmDataList(datas);
    }

    /**
     * Loads every DisabledAutoBoot row into disabledTimeMap. When two rows share a package name,
     * the later row's timestamp wins.
     */
    private void queryData() {
        try {
            // If the query fails, the error is only printed and disabledList keeps its previous
            // value, which is null on the first call.
            disabledList = du.findAll(DisabledAutoBoot.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        if (disabledList != null) {
            for (DisabledAutoBoot disabledAutoBoot : disabledList) {
                if (disabledAutoBoot.getPkgInfo() != null) {
                    String pkgName = disabledAutoBoot.getPkgInfo().getPkgName();
                    long timestamp = disabledAutoBoot.getUpdateTimeStamp();
                    disabledTimeMap.put(pkgName, timestamp);
                } else {
                    try {
                        du.delete(disabledAutoBoot);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
