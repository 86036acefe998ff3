package com.mo8.autoboot;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;

import com.mo8.autoboot.utils.DelayActionHandler;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Test helpers: other installed apps (APKs built from stubs/apps), the pm stand-in's record, the
 * stat client kept on this machine, and the app's process-wide singletons cleared between tests.
 */
public class Apps {

	/** Registers target/apps/name.apk as an installed package and returns its PackageInfo. */
	public static PackageInfo install(String name) {
		String apk = new File(System.getProperty("apps.dir"), name + ".apk").getPath();
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		PackageInfo pi = pm.getPackageArchiveInfo(apk, PackageManager.GET_RECEIVERS | PackageManager.GET_ACTIVITIES);
		pi.applicationInfo.sourceDir = apk;
		pi.applicationInfo.publicSourceDir = apk;
		shadowOf(pm).installPackage(pi);
		return pi;
	}

	/** Gives the installed package pkg a launcher activity, pkg.Main, and takes the phone offline. */
	public static void addLauncherAndGoOffline(String pkg) {
		Context context = RuntimeEnvironment.getApplication();
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = pkg + ".Main";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The calls the pm stand-in recorded (one line each, its arguments) since the last reset. */
	public static List<String> pmCalls() throws Exception {
		File log = new File(System.getenv("PM_LOG"));
		return log.exists() ? Files.readAllLines(log.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>();
	}

	/** Points the stat client (preferences "userinfo") at a closed port on 127.0.0.1. */
	public static void statOffline(Context context) throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		context.getSharedPreferences("userinfo", Context.MODE_PRIVATE).edit()
				.putString("id_server", "127.0.0.1").putString("id_port", "" + port)
				.putString("info_server", "127.0.0.1").putString("info_port", "" + port).commit();
	}

	/**
	 * Clears the app's singletons and flags, which outlive a test in Robolectric's class loader,
	 * and the pm record. Call it in @After.
	 */
	public static void reset() throws Exception {
		// the workers of the test's screens would go on scanning and forbidding into the next test
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().equals("com.mo8.autoboot.utils.DelayActionHandler$DelayThread")) {
				Field handler = t.getClass().getDeclaredField("this$0");
				handler.setAccessible(true);
				((DelayActionHandler) handler.get(t)).stop();
				t.join(10000);
			}
		}
		Object[][] fields = {
				{ "com.mo8.autoboot.utils.DbHelper", "instance", null },
				{ "com.mo8.autoboot.utils.DbHelper", "inited", false },
				{ "com.mo8.autoboot.utils.SharedPrefreUtils", "sp", null },
				{ "com.mo8.autoboot.utils.IconHelper", "instance", null },
				{ "com.mo8.autoboot.utils.NetworkUtils", "isInit", false },
				{ "com.mo8.autoboot.utils.AppUtils", "PackageInfoListDirty", true },
				{ "com.mo8.autoboot.utils.AppUtils", "launchers", null },
				{ "com.mo8.autoboot.utils.action.AutobootUtils", "instance", null },
				{ "com.mo8.autoboot.utils.action.AutobootGetAction", "data", null },
				{ "com.mo8.autoboot.utils.action.AutobootGetAction", "dirty", true },
				{ "com.mo8.autoboot.utils.action.AutobootGetAction", "changeBySelf", false },
				{ "com.mo8.autoboot.view.DialogUtils", "lastDialogRef", null },
				{ "com.mo8.autoboot.view.PushLinearLayout", "menuDrawer", null },
				{ "com.mo8.autoboot.MainActivity", "isRunning", false },
				{ "com.mo8.autoboot.MainActivity", "isExit", false },
				{ "com.mo8.stat.StasticManager", "stasticManager", null },
				{ "com.mo8.stat.StasticManager", "userID", 0L },
				{ "com.mo8.stat.DeviceInfo", "isInited", false },
				{ "com.mo8.andashi.utils.Mo8DownloadManager", "sInstance", null },
				{ "com.mo8.download.DownloadManager", "downloadManager", null },
				{ "com.mo8.download.db.DBUtil", "instance", null } };
		for (Object[] f : fields) {
			Field field = Class.forName((String) f[0]).getDeclaredField((String) f[1]);
			field.setAccessible(true);
			field.set(null, f[2]);
		}
		Field cache = Class.forName("com.mo8.autoboot.utils.AppUtils").getDeclaredField("cache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
		com.mo8.andashi.utils.Cache.appIdSet.clear();
		new File(System.getenv("PM_LOG")).delete();
	}
}
