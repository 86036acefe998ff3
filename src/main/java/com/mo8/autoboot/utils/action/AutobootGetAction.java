/*
 * Scans installed packages for broadcast receivers tied to boot and similar system events, sorts
 * each package into an enabled or a disabled list, and reports progress to a Handler. doBackground
 * either reposts the static cached result or runs a rescan. A rescan asks
 * AutobootUtils.parsePackage about each eligible package and checks the database for known, core,
 * disabled and whitelisted packages. On rooted devices it also queues receivers to disable. After
 * the loop it posts the full result, disables the queued receivers through the shell, logs one
 * Flurry event per newly handled package and force-stops those packages. The static flags dirty
 * and changeBySelf choose which branch the next call takes.
 */
package com.mo8.autoboot.utils.action;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.adapter.SamplePagerAdapter;
import com.mo8.autoboot.db.AutobootComponentInfo;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.entities.CoreApp;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.entities.WhiteAutoBoot;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.model.AutoBootNewBean;
import com.mo8.autoboot.utils.AppUtils;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.FormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AutobootGetAction extends FindActionBase {

	private Handler mHandler;
	private Context mContext;
	private PackageManager pm;
	private DbUtils du;
	private AutoBootNewBean autoBootBean;
	/**
	 * Last finished scan result, shared by every instance; getData returns it and both no-rescan
	 * branches post it unchanged.
	 */
	private static AutoBootNewBean data;
	private AutobootUtils autobootUtils;
	/**
	 * Starts true so the first call rescans; both the self-change branch and the rescan branch
	 * clear it.
	 */
	private static boolean dirty = true;
	private HashSet<String> ignoreSet;
	private List<CoreApp> coreAppList;
	/**
	 * When true and data exists, the next doBackground posts the cached data once, resets both
	 * flags and skips the rescan.
	 */
	public static boolean changeBySelf = false;
	
	/**
	 * Space-separated, shell-quoted receiver names passed to one disable command; the local
	 * disableNames holds the same names for the per-receiver fallback.
	 */
	private StringBuffer disablePkgs;
	/**
	 * Packages whose receivers this scan newly queued, excluding those already recorded as
	 * disabled; its size is posted as a count, and each member is logged and force-stopped.
	 */
	private Set<String> foidSet; 

	public AutobootGetAction(Context mContext, Handler mHandler) {
		this.mHandler = mHandler;
		this.mContext = mContext;
		this.pm = this.mContext.getPackageManager();
		// Filled only by this instance's scan and published as the shared data once the loop ends.
		this.autoBootBean = new AutoBootNewBean();
		this.du = DbHelper.getDbUtils(mContext);
	}

	public static void setDirty(boolean isDirty) {
		dirty = isDirty;
	}

	
	public static AutoBootNewBean getData() {
		return data;
	}

	/**
	 * Wraps s in single quotes for the shell and turns each embedded quote into '\'' (close,
	 * escaped quote, reopen); for example a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	@Override
	public void doAction() {

	}

	@Override
	public void doBackground() {
		autobootUtils = AutobootUtils.getAutobootUtils(mContext);
		// Three branches: a change made by this app reposts the cache, a missing or dirty cache
		// triggers a full rescan, and otherwise the cache is reposted as is.
		if ( changeBySelf && data != null ) {
			Log.v("AutoBootProcess", "自己没查");
			changeBySelf = false;
			dirty = false;
			Message msg = Message.obtain();
			msg.what = SamplePagerAdapter.AUTO_BOOT_ALL;
			msg.obj = data;
			mHandler.sendMessage(msg);
		} else if (data == null || dirty) {
			Log.v("AutoBootProcess", "查了");
			dirty = false;
			// AUTO_BOOT_START goes out before any database or package work; per-package
			// AUTO_BOOT_DOING or FOID_AUTO_BOOT_DOING messages follow, and AUTO_BOOT_ALL ends the
			// scan.
			mHandler.sendEmptyMessage(SamplePagerAdapter.AUTO_BOOT_START);
			try {
				coreAppList = du.findAll(CoreApp.class);
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			// If the CoreApp query fails or returns null, the ignore set stays empty; parsePackage
			// still drops this app's own packages through selfAppSet.
			ignoreSet = new HashSet<String>();
			if(coreAppList != null){
				for (CoreApp app : coreAppList) {
					ignoreSet.add(app.getPkgName());
				}
				ignoreSet.add("com.mo8.autoboot");
			}
			
			
			disablePkgs = new StringBuffer();
			List<String> disableNames = new ArrayList<String>();
			foidSet = new HashSet<String>();
			ArrayList<PackageInfo> packageInfoList = new ArrayList<PackageInfo>(
					AppUtils.getAllPackageInfo(mContext));
			for (PackageInfo packageInfo : packageInfoList) {
				if(ignoreSet.contains(packageInfo.packageName)){
					continue;
				}
				
				// Skips packages whose enabled setting is DISABLED or a higher state (disabled by
				// user, disabled until used); DEFAULT and ENABLED pass.
				int settings = pm.getApplicationEnabledSetting(packageInfo.packageName);
				if(settings >= PackageManager.COMPONENT_ENABLED_STATE_DISABLED){
					continue;
				}
				
				// null covers this app's own packages, platform-signed packages, unreadable
				// manifests and packages with no receiver left after filtering.
				AutobootPackageInfo autobootPackageInfo = autobootUtils.parsePackage(packageInfo.packageName);
				if (autobootPackageInfo != null) {
					boolean send = false;
					// send limits each package to one message and one list, so the first receiver
					// that reaches an add decides the package's list.
					for (AutobootComponentInfo autobootComponentInfo : autobootPackageInfo.getComponentInfos()) {
						// A receiver already disabled in PackageManager puts the package in the
						// disabled list. It also saves a DisabledAutoBoot with a new PkgInfo when
						// no PkgInfo or CoreApp row exists, or with the existing PkgInfo when no
						// DisabledAutoBoot row exists yet.
						if (!autobootComponentInfo.isCurrentlyEnabled()) {
							if (!autoBootBean.disabledList.contains(autobootPackageInfo) && !send) {
								autoBootBean.disabledList.add(autobootPackageInfo);
								Message msg = Message.obtain();
								msg.what = SamplePagerAdapter.FOID_AUTO_BOOT_DOING;
								msg.obj = autobootPackageInfo;
								mHandler.sendMessage(msg);
								send = true;
								
								try{
									PkgInfo pkgInfo = du.findFirst(Selector.from(PkgInfo.class).where("pkgName","=",autobootPackageInfo.getPackageName()));
									if(pkgInfo == null){
										CoreApp coreApp = du.findFirst(Selector.from(CoreApp.class).where("pkgName","=",autobootPackageInfo.getPackageName()));
										if(coreApp == null){
											// No row is saved for this one fixed package name,
											// though the package is still listed as disabled.
											if(!packageInfo.packageName.equals("com.mo8.andashi")){
												PkgInfo newPkgInfo = new PkgInfo();
												newPkgInfo.setPkgName(autobootPackageInfo.getPackageName());
												newPkgInfo.setLabel(autobootPackageInfo.getLabel());
												DisabledAutoBoot disabledAutoBoot = new DisabledAutoBoot();
												disabledAutoBoot.setPkgInfo(newPkgInfo);
												disabledAutoBoot.setUpdateTimeStamp(System.currentTimeMillis());
												du.save(disabledAutoBoot);
											}
										}
									}else{
										DisabledAutoBoot disabledAutoBoot = du.findFirst(Selector.from(DisabledAutoBoot.class).where("pkgInfoId","=",pkgInfo.getId()));
										if(disabledAutoBoot == null){
											disabledAutoBoot = new DisabledAutoBoot();
											disabledAutoBoot.setPkgInfo(pkgInfo);
											disabledAutoBoot.setUpdateTimeStamp(System.currentTimeMillis());
											du.save(disabledAutoBoot);
										}
									}
								}catch(DbException e){
									e.printStackTrace();
								}
							}
						} else {
							// Without root nothing is queued, so every enabled receiver puts its
							// package in the enabled list.
							boolean disabled = false;
							if(ShellUtils.hasRooted()) {
								try {
									// Unknown packages (no PkgInfo and not core) are always
									// queued. A known package is queued if it already has a
									// DisabledAutoBoot row, or if its suggestion is AOTO_FORBID or
									// AOTO_OBSTINATE and it has no WhiteAutoBoot row.
									PkgInfo pkgInfo = du.findFirst(Selector.from(PkgInfo.class).where("pkgName","=",autobootPackageInfo.getPackageName()));
									if(pkgInfo == null){
										CoreApp coreApp = du.findFirst(Selector.from(CoreApp.class).where("pkgName","=",autobootPackageInfo.getPackageName()));
										if(coreApp == null){
											if(!packageInfo.packageName.equals("com.mo8.andashi")){
												String quotedName = shellQuote(autobootComponentInfo.getComponentName());
												disablePkgs.append(quotedName + " ");
												disableNames.add(quotedName);
												foidSet.add(autobootPackageInfo.getPackageName());
												PkgInfo newPkgInfo = new PkgInfo();
												newPkgInfo.setPkgName(autobootPackageInfo.getPackageName());
												newPkgInfo.setLabel(autobootPackageInfo.getLabel());
												DisabledAutoBoot disabledAutoBoot = new DisabledAutoBoot();
												disabledAutoBoot.setPkgInfo(newPkgInfo);
												disabledAutoBoot.setUpdateTimeStamp(System.currentTimeMillis());
												// Set before the save: the receiver is queued for disabling even if the save fails.
												disabled = true;
												du.save(disabledAutoBoot);
											}
										}
									}else{
										// Already recorded as disabled: the receiver is queued
										// again, but the package is not added to foidSet, so it is
										// not counted, logged or force-stopped.
										DisabledAutoBoot disabledAutoBoot = du.findFirst(Selector.from(DisabledAutoBoot.class).where("pkgInfoId","=",pkgInfo.getId()));
										if(disabledAutoBoot != null){
											String quotedName = shellQuote(autobootComponentInfo.getComponentName());
											disablePkgs.append(quotedName + " ");
											disableNames.add(quotedName);
											disabled = true;
										}else{
											if(pkgInfo.isSuggestDisableAutoBoot() == AutobootPackageInfo.AOTO_FORBID || pkgInfo.isSuggestDisableAutoBoot() == AutobootPackageInfo.AOTO_OBSTINATE){
												
												WhiteAutoBoot whiteAutoBoot = du.findFirst(Selector.from(WhiteAutoBoot.class).where("pkgInfoId","=",pkgInfo.getId()));
												if(whiteAutoBoot == null){
													String quotedName = shellQuote(autobootComponentInfo.getComponentName());
													disablePkgs.append(quotedName + " ");
													disableNames.add(quotedName);
													foidSet.add(autobootPackageInfo.getPackageName());
													
													disabledAutoBoot = new DisabledAutoBoot();
													disabledAutoBoot.setPkgInfo(pkgInfo);
													disabledAutoBoot.setUpdateTimeStamp(System.currentTimeMillis());
													disabled = true;
													du.save(disabledAutoBoot);
												}
												
											}
										}
									}

								} catch (Throwable e) {
									e.printStackTrace();
								}
							}

							// Classification is per receiver, but the package keeps its first
							// list. For example, if the first receiver stays enabled and the
							// second is queued, the package is listed as enabled while the shell
							// command still disables the second receiver.
							if (!disabled) {
								if (!autoBootBean.enabledList.contains(autobootPackageInfo) && !send) {
									autoBootBean.enabledList.add(autobootPackageInfo);
									Message msg = Message.obtain();
									msg.what = SamplePagerAdapter.AUTO_BOOT_DOING;
									msg.obj = autobootPackageInfo;
									mHandler.sendMessage(msg);
									send = true;
								}
							} else {
								if (!autoBootBean.disabledList.contains(autobootPackageInfo) && !send) {
									autoBootBean.disabledList.add(autobootPackageInfo);
									Message msg = Message.obtain();
									msg.what = SamplePagerAdapter.FOID_AUTO_BOOT_DOING;
									msg.obj = autobootPackageInfo;
									mHandler.sendMessage(msg);
									send = true;
								}
							}

						}
					}

				}
			}
			// Published only after the loop, so getData keeps returning the previous result for
			// the whole rescan.
			data = autoBootBean;
			
			Message msg = Message.obtain();
			msg.what = SamplePagerAdapter.AUTO_BOOT_ALL;
			msg.obj = data;
			mHandler.sendMessage(msg);
			// disablePkgs was created above, so this block runs after every rescan.
			if(disablePkgs != null ){
				
				if(foidSet.size() > 0){
					msg = Message.obtain();
					msg.what = SamplePagerAdapter.AUTO_BOOT_INDEX;
					// Posted as text: the number of packages in foidSet followed by a fixed
					// suffix.
					msg.obj = foidSet.size() + "款应用";
					mHandler.sendMessage(msg);
				}

				
				// One command disables every queued receiver; if runCmdWithoutResult reports
				// failure, each name is retried alone with pm disable. The names are already
				// quoted, so each reaches the shell as one word.
				if(!ShellUtils.runCmdWithoutResult("andashi_service disable " + disablePkgs.toString())){
					for(String name : disableNames){
						ShellUtils.runCmdWithoutResult("pm disable "+name);
					}
				}
				
				// Collects space-separated package names for one force-stop call; when foidSet is
				// empty the string stays empty and no call is made.
				String forceStopName = "";
				for (String pkgName : foidSet) {
					forceStopName += pkgName + " ";
					AppInfo appInfo = AppUtils.loadAppInfo(mContext, pkgName);
					HashMap<String, String> map = new HashMap<String, String>();
					// Each event carries a fixed channel id, the app's label, package and version,
					// and the current time in milliseconds and as formatted text.
					map.put("channel_id", "3002");
					map.put("current_time",String.valueOf(System.currentTimeMillis()));
					map.put("app_name", appInfo.getLabel());
					map.put("package_name", appInfo.getPkgName());
					map.put("version_code", String.valueOf(appInfo.getVersionCode()));
					map.put("version_name", appInfo.getVersionName());
					map.put("current_date", FormatUtils.formatDateSecond(System.currentTimeMillis()));
					FlurryAgent.logEvent("forbid_auto", map);
				}
				
				if(!forceStopName.equals("")){
					AppUtils.forceStopPackage(forceStopName);
				}
			}
		} else {
			Log.v("AutoBootProcess", "没查");
			Message msg = Message.obtain();
			msg.what = SamplePagerAdapter.AUTO_BOOT_ALL;
			msg.obj = data;
			mHandler.sendMessage(msg);
		}
	}

}
