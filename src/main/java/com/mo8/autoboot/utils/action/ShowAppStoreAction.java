/*
 * Fetches a JSON array of app-store entries with a blocking HTTP GET in doBackground, builds an
 * AppInfo for each entry, and posts each one to the handler for the store page. preAction resets
 * the shared app-id cache and the adapter only when isClearOldData is set, so a later call can
 * append to what is already listed. Each entry with a package name is checked against installed
 * packages: a newer version code marks it updatable, while an equal or older one is marked
 * not-shown and, outside a search, skipped. Cache.appIdSet holds the ids already posted so none is
 * sent twice, and Cache.pkgIdSet maps package to id. Each kind of failure posts
 * MSG_REFRESH_PAGE_APP_STORE with its own code.
 */
package com.mo8.autoboot.utils.action;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.client.HttpRequest;
import com.mo8.andashi.utils.Cache;
import com.mo8.autoboot.adapter.AppListAdapter;
import com.mo8.autoboot.adapter.SamplePagerAdapter;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.utils.AppUtils;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowAppStoreAction extends FindActionBase {
	HttpUtils httpUtils = new HttpUtils();
	private Context mContext;
	private Handler mHandler;
	private PackageManager pm;
	private String AppStoreURL;
	/**
	 * When false, preAction clears neither the id cache nor the adapter, so new results are added
	 * to those already shown.
	 */
	private boolean isClearOldData;
	/**
	 * Non-null marks a search request: it is stored on each AppInfo, selects the search message
	 * code, keeps already-installed entries, and turns the JSON error code from 1 into 4.
	 */
	private String from;
	
	public ShowAppStoreAction(Context mContext,
			Handler mHandler, AppListAdapter adapter, String AppStoreURL,boolean isClearOldData,String from) {
		this.mContext = mContext;
		this.mHandler = mHandler;
		this.adapter = adapter;
		this.AppStoreURL = AppStoreURL;
		this.isClearOldData = isClearOldData;
		this.from = from;
		pm = mContext.getPackageManager();
	}

	@Override
	public void doAction() {
	}

	@Override
	public void preAction() {
		if(isClearOldData){
			Cache.appIdSet.clear();
			// super.preAction empties the adapter, so the list is cleared only together with the
			// id cache.
			super.preAction();
		}
	}
	
	@Override
	public void doBackground() {
		try {
			// Synchronous call, so this method blocks until the response arrives and the whole
			// body has been read as a string.
			ResponseStream responseStream = httpUtils.sendSync(HttpRequest.HttpMethod.GET,AppStoreURL);
			String jsonStream = 
			responseStream.readString();
			JSONArray jsonArray  = new JSONArray(jsonStream);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jsonObject = jsonArray.getJSONObject(i);
				AppInfo appInfo = new AppInfo();
				// id, icon, dl, size, dcount, brief and app_name are required; if one is missing,
				// a JSONException ends the whole loop and posts an error code, even when earlier
				// entries were already posted.
				String appid = jsonObject.getString("id");
				appInfo.setAppID(appid);
				appInfo.setIconURL(jsonObject.getString("icon"));
				appInfo.setDownloadURL(jsonObject.getString("dl"));
				appInfo.setAppSize(jsonObject.getString("size"));
				appInfo.setDownloadCount(jsonObject.getLong("dcount"));
				if(jsonObject.has("pkg_name")){
					appInfo.setPkgName(jsonObject.getString("pkg_name"));
				}else{
					// An absent package name is stored as the text "null", which the package test
					// below treats as no package, so the installed check is skipped.
					appInfo.setPkgName("null");
				}
				//获取应用简介
				appInfo.setBrief(jsonObject.getString("brief"));
				appInfo.setLabel(jsonObject.getString("app_name"));
				//获取应用版本号
				if(jsonObject.has("version")){
					appInfo.setVersionName(jsonObject.getString("version"));
				}else{
					appInfo.setVersionName("最新");
				}
				if(jsonObject.has("version_code")){
					appInfo.setVersionCode(jsonObject.getInt("version_code"));
				}else{
					// -1 stands for unknown; it is never greater than an installed version code of
					// 0 or more, so an installed app whose entry lacks version_code counts as not
					// newer.
					appInfo.setVersionCode(-1);
				}
				String pkgName = appInfo.getPkgName();
				int versionCode = appInfo.getVersionCode();
				if(pkgName!="null"){
					if(AppUtils.isPkgInstalled(pm, pkgName)){
						AppInfo installedApp = AppUtils.loadAppInfo(mContext,pkgName);
						// Example: feed version 12 against installed 10 marks it updatable; 10
						// against 10 marks it not-shown and, outside a search, skips it without
						// posting it or caching its id.
						if(versionCode>installedApp.getVersionCode()){
							appInfo.setCanUpdate(true);
						}else{
							appInfo.setNotShow(true);
							if(from==null)continue;
						}
					}
				}
				if(from!=null){
					appInfo.setSearch(from);
					// appInfo cannot be null at this point; the id check stops an app that was
					// already posted since the last cache clear from being sent again.
					if(mHandler!=null && appInfo!=null && !Cache.appIdSet.contains(appid)){
						mHandler.sendMessage(ActionMessage.obtain(
								SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE_SEARCH,appInfo));
					}
				}else{
					if (mHandler != null && appInfo!=null && !Cache.appIdSet.contains(appid) ) {
						mHandler.sendMessage(ActionMessage.obtain(
								SamplePagerAdapter.PAGE_APP_STORE_INDEX,appInfo));
					}
				}
				// The id is recorded after posting, so a repeated id later in the same array is
				// not posted a second time.
				Cache.appIdSet.add(appid);
				Cache.pkgIdSet.put(pkgName, appid);
			}
		} catch (HttpException e) {
			// Request failures post code 2, read failures code 3, and JSON failures code 1 or 4.
			e.printStackTrace();
			if(mHandler!=null){
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE,2));
			}
		} catch (IOException e) {
			if(mHandler!=null){
				mHandler.sendMessage(ActionMessage.obtain(
						SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE,3));
			}
		}catch (JSONException e) {
			if(from!=null){
				if(mHandler!=null){
					mHandler.sendMessage(ActionMessage.obtain(
							SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE,4));
				}
			}else{
				if(mHandler!=null){
					mHandler.sendMessage(ActionMessage.obtain(
							SamplePagerAdapter.MSG_REFRESH_PAGE_APP_STORE,1));
				}
			}
		}
	}
}
