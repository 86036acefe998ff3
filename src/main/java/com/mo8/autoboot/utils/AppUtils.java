/*
 * Gathers package helpers: a cache of installed PackageInfo keyed by package name, a cache of
 * AppInfo built from PackageManager data plus database rows, shell commands that stop and install
 * packages, and checks for enabled, valid, installed and home-screen packages. The PackageInfo
 * cache reloads when it is empty or PackageInfoListDirty is set, and addPackageInfoCache and
 * removePackageInfoCache patch it between reloads. AppInfo entries are filled once per key and
 * never refreshed here.
 */
package com.mo8.autoboot.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.mo8.andashi.utils.ShellUtils;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.model.AppInfo;
import com.mo8.autoboot.model.PkgLaunchInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public class AppUtils
{
	/**
	 * Starts true so the first getAllPackageInfo call loads the list; setting it true forces a
	 * reload.
	 */
	public static boolean PackageInfoListDirty = true;
	private final static HashMap<String, PackageInfo> packageInfoMap = new HashMap<String, PackageInfo>(200);

	public synchronized static Collection<PackageInfo> getAllPackageInfo(Context context)
	{
		if (packageInfoMap.size() == 0 || PackageInfoListDirty)
		{
			try
			{
				// Cleared before the query, so a failing getInstalledPackages leaves the map empty
				// and the flag set, and the next call retries.
				packageInfoMap.clear();
				List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
				for (PackageInfo p : packageInfoList)
				{
					packageInfoMap.put(p.packageName, p);
				}
				PackageInfoListDirty = false;
			}
			catch (Throwable e)
			{
			}
		}
		// Returns the map's live values view, so later cache changes show through it.
		return packageInfoMap.values();
	}

	public static void addPackageInfoCache(PackageInfo packageInfo)
	{
		packageInfoMap.put(packageInfo.packageName, packageInfo);
	}

	public static void removePackageInfoCache(String pkgName)
	{
		packageInfoMap.remove(pkgName);
	}

	private final static Hashtable<String, AppInfo> cache = new Hashtable<String, AppInfo>(200);

	public static AppInfo loadAppInfo(Context context, String pkgName)
	{
		AppInfo apkInfo = null;
		// A hit returns the cached object as is, even if the package has since been updated.
		if (cache.containsKey(pkgName))
		{
			apkInfo = cache.get(pkgName);
		}
		else
		{
			apkInfo = new AppInfo();
			apkInfo.setPkgName(pkgName);
			// If the PackageManager lookup fails, the package name stays as the label.
			apkInfo.setLabel(pkgName);
			try
			{
				PackageManager pm = context.getPackageManager();
				PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
				if (pkgInfo != null && pkgInfo.applicationInfo != null)
				{
					ApplicationInfo appInfo = pkgInfo.applicationInfo;
					apkInfo.setFirstInstallTime(pkgInfo.firstInstallTime);
					apkInfo.setApkPath(appInfo.sourceDir);
					apkInfo.setDataPath(appInfo.dataDir);
					apkInfo.setLibPath(appInfo.nativeLibraryDir);
					apkInfo.setVersionName(pkgInfo.versionName);
					apkInfo.setVersionCode(pkgInfo.versionCode);
					CharSequence label = pkgInfo.applicationInfo.loadLabel(pm);
					apkInfo.setLabel(label == null ? "" : label.toString());
				}
			}
			catch (Throwable e)
			{
			}

			try
			{
				DbUtils du = DbHelper.getDbUtils(context);
				// Finds the stored PkgInfo row by package name, then its launch record by the row
				// id, to set the last launch time.
				PkgInfo pkg = du.findFirst(Selector.from(PkgInfo.class).where("pkgName", "=", pkgName));
				if (pkg != null)
				{
					apkInfo.setPkgInfo(pkg);
					PkgLaunchInfo pkgLaunchInfo = du.findFirst(Selector.from(PkgLaunchInfo.class).where("pkgInfoId", "=", pkg.getId()));
					if (pkgLaunchInfo != null)
					{
						apkInfo.setLastLaunchTime(pkgLaunchInfo.getLastLaunchTime().getTime());
					}
				}
				// Cached only when the database step does not throw; otherwise an uncached AppInfo
				// is returned and the next call retries.
				cache.put(pkgName, apkInfo);
			}
			catch (Throwable e)
			{
			}
		}
		return apkInfo;
	}

	public static boolean isPkgInstalled(PackageManager pm, String pkgName)
	{
		try
		{
			PackageInfo pkgInfo = pm.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			if (pkgInfo != null)
			{
				return true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// An unknown package throws NameNotFoundException and gives false.
			return false;
		}
		return false;
	}

	public static void forceStopPackage(String pkgName)
	{
		ShellUtils.runCmdWithoutResult("andashi_service force-stop " + shellQuote(pkgName));
	}

	private static String shellQuote(String arg)
	{
		// Wraps the argument in single quotes and turns each inner quote into '\'' so the shell
		// sees one literal word; for example it's becomes 'it'\''s'. A null becomes the text null.
		return "'" + String.valueOf(arg).replace("'", "'\\''") + "'";
	}

	public static void forceInstallAndashi(String path)
	{
		// The commands are joined with &&, so the install runs only if the stop succeeds and the
		// service starts only if the install succeeds.
		ShellUtils.runCmdWithoutResult("andashi_service force-stop com.mo8.andashi && pm install -r " + shellQuote(path) + " && am startservice -n com.mo8.andashi/com.mo8.andashi.service.Mo8MemoryService");
	}

	public static void forceInstall(String path, String pkgName)
	{
		ShellUtils.runCmdWithoutResult("andashi_service force-stop " + shellQuote(pkgName) + " && pm install -r " + shellQuote(path));
	}

	public static void install(String path)
	{
		ShellUtils.runCmdWithoutResult("pm install -r " + shellQuote(path));
	}

	public static boolean isEnabledPackage(Context context, String pkgName)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			// Only the default (0) and enabled (1) settings are below
			// COMPONENT_ENABLED_STATE_DISABLED (2) and give true; disabled states and lookup
			// errors give false.
			return ((pm.getApplicationEnabledSetting(pkgName)) < PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	public static boolean isValidApk(Context context, String apkFile)
	{
		try
		{
			PackageManager pm = context.getPackageManager();
			PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
			if (pkgInfo != null)
			{
				return true;
			}
		}
		catch (Throwable e)
		{
		}
		return false;
	}

	private static HashSet<String> launchers;

	public static boolean isLauncher(PackageManager pm, String pkgName)
	{
		// The set of home-screen packages is built on the first call only, so home apps installed
		// later are not seen, and a failed query leaves it empty for good.
		if (launchers == null)
		{
			launchers = new HashSet<String>();
			try
			{
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_HOME);
				List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (ResolveInfo ri : resolveInfo)
				{
					launchers.add(ri.activityInfo.packageName);
				}
			}
			catch (Throwable e)
			{
			}
		}
		return launchers.contains(pkgName);
	}
	public static AppInfo loadAppInfoFromApk(Context context, String apkFile)
	{
		try
		{
			AppInfo apkInfo = null;
			PackageManager pm = context.getPackageManager();
			PackageInfo pkgInfo = pm.getPackageArchiveInfo(apkFile, PackageManager.GET_ACTIVITIES);
			if (pkgInfo != null)
			{
				apkInfo = new AppInfo();
				ApplicationInfo appInfo = pkgInfo.applicationInfo;
				if (appInfo == null)
				{
					return null;
				}
				appInfo.sourceDir = apkFile;
				appInfo.publicSourceDir = apkFile;
				// The package name is a fallback label, replaced right after by the loaded label.
				apkInfo.setLabel(pkgInfo.packageName);
				apkInfo.setPkgName(pkgInfo.packageName);
				apkInfo.setVersionName(pkgInfo.versionName);
				apkInfo.setVersionCode(pkgInfo.versionCode);
				CharSequence label = pm.getApplicationLabel(appInfo);
				apkInfo.setLabel(label == null ? "" : label.toString());
			}
			// Cached under the file path in the same table as package names. When the archive
			// cannot be parsed, apkInfo is null, Hashtable rejects the null value with
			// NullPointerException, and the catch returns null.
			cache.put(apkFile, apkInfo);
			return apkInfo;
		}
		catch (Throwable e)
		{
			return null;
		}
	}
}
