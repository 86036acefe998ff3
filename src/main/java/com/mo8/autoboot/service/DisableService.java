/*
 * Runs on the IntentService worker thread and, for a type 0 intent, disables every component of
 * each package stored as a DisabledAutoBoot record. It does this only when the main activity is
 * not running and ShellUtils reports root. onCreate must set the context and DbUtils before
 * onHandleIntent reads them. Shell-quoted component names are joined into one andashi_service
 * command, and if that returns false each is sent to pm disable on its own.
 */
package com.mo8.autoboot.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.lidroid.xutils.DbUtils;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.MainActivity;
import com.mo8.autoboot.db.AutobootComponentInfo;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.entities.DisabledAutoBoot;
import com.mo8.autoboot.utils.DbHelper;
import com.mo8.autoboot.utils.action.AutobootUtils;
import com.mo8.stat.AnLog;

import java.util.ArrayList;
import java.util.List;

public class DisableService extends IntentService {

	private Context mContext;
	private DbUtils du;

	public DisableService() {
		super("DisableService");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.mContext = this;
		// The same DbUtils handle serves every intent this service handles.
		this.du = DbHelper.getDbUtils(this.mContext);
		AnLog.e(getClass(),
				"DisableService ========================= onCreate");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		AnLog.e(getClass(),
				"DisableService ========================= onDestroy");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		//type 0: disable
		int type = intent.getIntExtra("type", 0);
		AnLog.e(getClass(),
				"DisableService ========================= onHandleIntent");
		// A missing "type" extra reads as 0, so a plain start intent triggers the disable pass,
		// and any other type does nothing.
		switch (type) {
		// Skipped entirely while MainActivity.isRunning is true.
		case 0:
			//disable
			if(!MainActivity.isRunning){
				if (ShellUtils.hasRooted()) {
					try {
						final List<DisabledAutoBoot> list = du
								.findAll(DisabledAutoBoot.class);
						final AutobootUtils autobootUtils = AutobootUtils
								.getAutobootUtils(this.mContext);
						// disablePkgs holds all quoted names space-separated for a single command,
						// while params keeps them apart for the per-component fallback.
						final StringBuffer disablePkgs = new StringBuffer();
						final List<String> params = new ArrayList<String>();
						for (DisabledAutoBoot disabledAutoBoot : list) {
							AnLog.e(getClass(),
									"DisableService ========================= "+disabledAutoBoot.getPkgInfo().getLabel());
							final AutobootPackageInfo autobootPackageInfo = autobootUtils
									.parsePackage(disabledAutoBoot.getPkgInfo()
											.getPkgName());
							// A package that parsePackage returns null for adds no components.
							if (autobootPackageInfo != null) {
								for (AutobootComponentInfo autobootComponentInfo : autobootPackageInfo
										.getComponentInfos()) {
									final String param = shellQuote(autobootComponentInfo
											.getComponentName());
									params.add(param);
									disablePkgs.append(param + " ");
								}
							}

						}
						// disablePkgs is never null here, so only the length check matters: with
						// no components found no command is run.
						if (disablePkgs != null
								&& disablePkgs.length() > 0) {
							boolean result = ShellUtils.runCmdWithoutResult("andashi_service disable " + disablePkgs.toString());
							// A false result makes each component go through its own pm disable
							// call, one after another.
							if(!result){
								// fall back to disabling each component through pm
								for (String param: params) {
									ShellUtils.runCmdWithoutResult("pm disable "+param);
									AnLog.e(getClass(),
											param);
								}
							}else{
								AnLog.e(getClass(),
										disablePkgs.toString());
							}
						}
					} catch (Exception e) {
						// Any failure, including a database read error, is printed and stops the
						// pass for this intent.
						e.printStackTrace();
					}
				}else{
					AnLog.e(getClass(),
							"DisableService ========================= no root");
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * Wraps the name in single quotes so the shell passes it literally, turning each embedded
	 * quote into quote, escaped quote, quote: a'b becomes 'a'\''b'.
	 */
	private static String shellQuote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

}
