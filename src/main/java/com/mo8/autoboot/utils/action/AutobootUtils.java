/*
 * Reads another package's binary AndroidManifest.xml and collects the broadcast receivers whose
 * intent filters list one of a fixed set of boot, unlock, dialog-close and network actions.
 * parsePackage drops this app's own packages and those sharing the platform's first signature,
 * then opens the manifest through a package context. It walks the manifest with a small state
 * machine whose start and end handlers share the mCurrent fields. It then adds a description and
 * suggestion from a PkgInfo map that the singleton's constructor loads once from the database.
 * Because all parsing state lives in the one shared instance, parsePackage calls must not overlap.
 */
package com.mo8.autoboot.utils.action;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.exception.DbException;
import com.mo8.autoboot.db.AutobootComponentInfo;
import com.mo8.autoboot.db.AutobootPackageInfo;
import com.mo8.autoboot.entities.PkgInfo;
import com.mo8.autoboot.utils.DbHelper;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AutobootUtils {

	/**
	 * Created on the first getAutobootUtils call and then reused; later calls ignore their Context
	 * argument.
	 */
	private static AutobootUtils instance;
	private Context mContext;
	private PackageManager pm;
	private DbUtils du;
	// Fields used during parsing
	private static final String SDK_NS_RESOURCES = "http://schemas.android.com/apk/res/android";
	/**
	 * mPackageName through mCurrentComponent hold state for one parse, written by parsePackage and
	 * the tag handlers; the finally block clears mCurrentXML and mCurrentResources after each
	 * parse.
	 */
	private String mPackageName = null;
	private AutobootPackageInfo mCurrentPackage = null;
	private XmlResourceParser mCurrentXML;
	private Resources mCurrentResources;
	private String mCurrentApplicationLabel = null;
	private ParserState mCurrentState = ParserState.Unknown;
	private AutobootComponentInfo mCurrentComponent = null;
	/**
	 * Created empty by the later static block and filled by the constructor; static initialisers
	 * finish before any constructor runs, so the sets exist by then.
	 */
	private static final Set<String> actions;
	private static final Set<String> actionIgnore;

	// 本APP的PkgName集合
	public static final HashSet<String> selfAppSet = new HashSet<String>(7);
	static {
		selfAppSet.add("com.test.root");
		selfAppSet.add("com.main.apps");
		selfAppSet.add("com.mycheering.apps");
		selfAppSet.add("com.mo8.andashi");
		selfAppSet.add("com.mo8.appremove");
		selfAppSet.add("com.mo8.phonespeedup");
		selfAppSet.add("com.mo8.autoboot");
	}

	// Enum for parser state machine
	private enum ParserState {
		Unknown, InManifest, InApplication, InReceiver, InIntentFilter, InAction
	}

	public static AutobootUtils getAutobootUtils(Context context) {
		if (instance != null) {
			return instance;
		}
		instance = new AutobootUtils(context);
		return instance;
	}
	/**
	 * PkgInfo rows keyed by package name, filled only in the constructor, so rows added later are
	 * not seen by parsePackage.
	 */
	private HashMap<String, PkgInfo> map = new HashMap<String, PkgInfo>();

	private AutobootUtils(Context context) {
		this.mContext = context;
		pm = mContext.getPackageManager();
		actions.add("android.intent.action.PRE_BOOT_COMPLETED");
		actions.add("android.intent.action.BOOT_COMPLETED");
		actions.add("android.intent.action.USER_PRESENT");
		actions.add("android.intent.action.CLOSE_SYSTEM_DIALOGS");

		actions.add("android.net.conn.CONNECTIVITY_CHANGE");
		actions.add("android.net.wifi.WIFI_STATE_CHANGED");
		actions.add("android.net.wifi.STATE_CHANGE");

		actionIgnore.add("android.appwidget.action.APPWIDGET_UPDATE");

		// If findAll fails or returns null, the map stays empty and parsePackage adds no
		// description or suggestion.
		if (map == null || map.size() == 0) {
			du = DbHelper.getDbUtils(mContext);
			List<PkgInfo> pkgInfoList = new ArrayList<PkgInfo>();
			try {
				pkgInfoList = du.findAll(PkgInfo.class);
			} catch (DbException e1) {
				e1.printStackTrace();
			}
			if (pkgInfoList != null) {
				for (PkgInfo info : pkgInfoList) {
					map.put(info.getPkgName(), info);
				}
			}
		}
	}

	static {
		actions = new HashSet<String>();
		actionIgnore = new HashSet<String>();
	}

	public AutobootPackageInfo parsePackage(String pkgName) {
		if (selfAppSet.contains(pkgName)) {
			return null;
		}

		if (isThisASystemPackage(mContext, pkgName)) {
			return null;
		}

		XmlResourceParser xml = null;
		Resources res = null;

		try {

			// Flags 0 give read access to the other package's assets; a missing package, an IO
			// failure or a NullPointerException leaves xml null, and the method returns null.
			Context ctxt = mContext.createPackageContext(pkgName, 0);
			AssetManager assets = ctxt.getAssets();
			xml = openManifest(ctxt, assets);
			// Resources built over the target's assets let @-references, such as the application
			// label, resolve to the target's own strings.
			res = new Resources(assets, mContext.getResources().getDisplayMetrics(), null);

		} catch (IOException x) {
		} catch (PackageManager.NameNotFoundException x) {
		} catch (NullPointerException x) {
		}
		if (xml == null) {
			return null;
		}

		// Resetting mCurrentPackage is required because startReceiver creates it lazily; a
		// leftover value would attach this package's receivers to the previous package.
		mPackageName = pkgName;
		mCurrentPackage = null;
		mCurrentXML = xml;
		mCurrentResources = res;

		{
			try {
				// Start parsing
				mCurrentState = ParserState.Unknown;
				// nextToken also reports text, comments and whitespace; only START_TAG and END_TAG
				// are handled, and the loop stops at END_DOCUMENT.
				for (int eventType = xml.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = xml.nextToken()) {
					{
						switch (eventType) {
						case XmlPullParser.START_TAG: {
							String tag = xml.getName();
							if (tag.equals("manifest")) {
								startManifest();
							} else if (tag.equals("application")) {
								startApplication();
							} else if (tag.equals("receiver")) {
								startReceiver();
							} else if (tag.equals("intent-filter")) {
								startIntentFilter();
							} else if (tag.equals("action")) {
								startAction();
							}
							break;
						}

						case XmlPullParser.END_TAG: {
							String tag = xml.getName();
							if (tag.equals("manifest")) {
								endManifest();
							} else if (tag.equals("application")) {
								endApplication();
							} else if (tag.equals("receiver")) {
								endReceiver();
							} else if (tag.equals("intent-filter")) {
								endIntentFilter();
							} else if (tag.equals("action")) {
								endAction();
							}
							break;
						}

						}// switch
					}
				}// for

			} catch (XmlPullParserException x) {
				// A parse error ends the walk early but keeps the receivers already collected in
				// mCurrentPackage, which is still returned below.
				mCurrentXML = null;
				mCurrentResources = null;
			} catch (IOException y) {
				mCurrentXML = null;
				mCurrentResources = null;
			} catch (Exception e) {
				mCurrentXML = null;
				mCurrentResources = null;
			} finally {
				// close the parser, release the reference to it and the resources
				xml.close();
				mCurrentXML = null;
				mCurrentResources = null;
			}
		}

		// A package is returned only if at least one receiver survived endReceiver's filtering.
		if (mCurrentPackage != null && mCurrentPackage.getComponentInfos().size() != 0) {
			PkgInfo info = map.get(pkgName);
			if (info != null) {
				mCurrentPackage.setDescription(info.getDisableDescription());
				mCurrentPackage.setSuggestDisableAutoBoot(info.isSuggestDisableAutoBoot());
			}
			return mCurrentPackage;
		}

		return null;
	}

	/**
	 * Uses reflection to try asset cookies 1 to 19 and picks the one whose name equals the
	 * package's resource path, so the manifest comes from the target's own APK. Any reflection
	 * failure, a null path or no match falls back to openXmlResourceParser without a cookie.
	 */
	private XmlResourceParser openManifest(Context ctxt, AssetManager assets) throws IOException {
		try {
			Method mGetPackageResourcePath = Context.class.getMethod("getPackageResourcePath");
			String packageResourcePath = (String) mGetPackageResourcePath.invoke(ctxt);

			Method mGetCookieName = AssetManager.class.getMethod("getCookieName", new Class[] { Integer.TYPE });
			// For the android package with no resource path, the framework resource APK path is
			// used instead.
			if (packageResourcePath == null && ctxt.getPackageName().equals("android")) {
				packageResourcePath = "/system/framework/framework-res.apk";
			}

			for (int i = 1; i < 20; i++) {
				String cookieName = (String) mGetCookieName.invoke(assets, new Object[] { Integer.valueOf(i) });
				if (packageResourcePath.equals(cookieName)) {
					return assets.openXmlResourceParser(i, "AndroidManifest.xml");
				}
			}
		} catch (Exception e) {
		}
		return assets.openXmlResourceParser("AndroidManifest.xml");
	}

	void startManifest() throws Exception {
		if (mCurrentState == ParserState.Unknown) {
			mCurrentState = ParserState.InManifest;
			return;
		}
	}

	void endManifest() throws Exception {
		if (mCurrentState == ParserState.InManifest) {
			mCurrentState = ParserState.Unknown;
			return;
		}
	}

	void startApplication() throws Exception {
		if (mCurrentState == ParserState.InManifest) {
			mCurrentState = ParserState.InApplication;
			// The label is copied to the package when its first receiver is created and is cleared
			// at the end of the application tag.
			mCurrentApplicationLabel = getAttr("label");
		}
	}

	void endApplication() throws Exception {
		if (mCurrentState == ParserState.InApplication) {
			mCurrentState = ParserState.InManifest;
			mCurrentApplicationLabel = null;
			return;
		}
	}

	/**
	 * Expands short receiver names: with package com.a, .Boot and Boot both become com.a.Boot, and
	 * a dotted name stays as written. The component is added at once, with its enabled state read
	 * from the manifest and from PackageManager; endReceiver removes it later if it records no
	 * tracked action.
	 */
	void startReceiver() throws Exception {
		if (mCurrentState == ParserState.InApplication) {
			mCurrentState = ParserState.InReceiver;
			String receiver = getAttr("name");
			if (receiver != null) {
				if (receiver.startsWith(".")) {
					receiver = mPackageName + receiver;
				} else if (!receiver.contains(".")) {
					receiver = mPackageName + "." + receiver;
				}
				if (mCurrentPackage == null) {
					mCurrentPackage = new AutobootPackageInfo();
					mCurrentPackage.setPackageName(mPackageName);
					mCurrentPackage.setLabel(mCurrentApplicationLabel);
				}
				ComponentName mComponentName = new ComponentName(mCurrentPackage.getPackageName(), receiver);
				mCurrentComponent = new AutobootComponentInfo();
				mCurrentComponent.setComponentName(mComponentName.flattenToShortString());
				mCurrentComponent.setDefaultEnabled(!"false".equals(getAttr("enabled")));
				mCurrentComponent.setCurrentEnabledState(pm.getComponentEnabledSetting(mComponentName));
				mCurrentPackage.addComponentInfo(mCurrentComponent);
			}
			return;
		}
	}

	void endReceiver() throws Exception {
		if (mCurrentComponent != null) {
			// Drops a receiver marked ignored, such as one with APPWIDGET_UPDATE, or one with none
			// of the tracked actions; setHasKJup or setHasHTup already set on the package by its
			// actions stay set.
			if (mCurrentComponent.isIgnore() || mCurrentComponent.getActions().size() == 0) {
				mCurrentPackage.removeComponentInfo(mCurrentComponent);
			}
		}
		if (mCurrentState == ParserState.InReceiver) {
			mCurrentComponent = null;
			mCurrentState = ParserState.InApplication;
			return;
		}
	}

	void startIntentFilter() throws Exception {
		if (mCurrentState == ParserState.InReceiver) {
			mCurrentState = ParserState.InIntentFilter;
			return;
		}
	}

	void endIntentFilter() throws Exception {
		if (mCurrentState == ParserState.InIntentFilter) {
			mCurrentState = ParserState.InReceiver;
			return;
		}
	}

	void startAction() throws Exception {
		if (mCurrentState == ParserState.InIntentFilter) {
			mCurrentState = ParserState.InAction;
			// The state still advances without a current receiver, so endAction can step back
			// correctly.
			if (mCurrentComponent == null) {
				return;
			}
			String action = getAttr("name");
			if (action != null) {
				// Only actions in the actions and actionIgnore sets are recorded. BOOT_COMPLETED
				// calls setHasKJup, an ignored action marks the receiver ignored, and the other
				// listed actions call setHasHTup.
				if (!action.equals("") && (actions.contains(action) || actionIgnore.contains(action))) {

					if (action.equals("android.intent.action.BOOT_COMPLETED")) {
						mCurrentPackage.setHasKJup(true);
					} else if (actionIgnore.contains(action)) {
						mCurrentComponent.setIgnore(true);
					} else {
						mCurrentPackage.setHasHTup(true);
					}

					mCurrentComponent.addAction(action);
				}
			}
			return;
		}
	}

	void endAction() throws Exception {
		if (mCurrentState == ParserState.InAction) {
			mCurrentState = ParserState.InIntentFilter;
			return;
		}
	}

	private String getAttr(String attributeName) throws Exception {
		// Valid only while parsePackage is walking a manifest, because mCurrentXML is null at any
		// other time.
		String s = mCurrentXML.getAttributeValue(SDK_NS_RESOURCES, attributeName);
		// apply resource fixup
		return resolveValue(s, mCurrentResources);
	}

	/**
	 * Binary manifests store references as @ followed by a decimal resource id, which is looked up
	 * as a string. A non-numeric suffix, a missing resource or null Resources returns the input
	 * unchanged, as does any value without @.
	 */
	private String resolveValue(String in, Resources r) {
		if (in != null // String is there
				&& in.startsWith("@") // string is indirect reference to
										// resource
				&& r != null) // resources are available for doing reference
								// resolution
		{
			try {
				int num = Integer.parseInt(in.substring(1));
				return r.getString(num);
			} catch (NumberFormatException x) {
				// declare not a number -- ignore
			} catch (Resources.NotFoundException y) {
				// resource not found. should throw an exception ?
			}
		}
		return in; // Default: return the argument string without any fix-up
	}

	/**
	 * Return true if the package is signed by the android platform cert
	 * 
	 * @param context
	 * @param appURI
	 * @return true if the package is the part of android system
	 */
	public static boolean isThisASystemPackage(Context context, String appURI) {

		// Compares only the first signature of each package; a failed lookup of appURI, or of the
		// android package, gives false.
		PackageManager mPm = context.getPackageManager();
		PackageInfo mPackageInfo = null;
		try {
			mPackageInfo = mPm.getPackageInfo(appURI, PackageManager.GET_UNINSTALLED_PACKAGES | PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_SIGNATURES);
		} catch (Exception e) {
			mPackageInfo = null;
		}

		try {
			PackageInfo sys = mPm.getPackageInfo("android", PackageManager.GET_SIGNATURES);
			return mPackageInfo != null && mPackageInfo.signatures != null && sys.signatures[0].equals(mPackageInfo.signatures[0]);
		} catch (PackageManager.NameNotFoundException e) {
		}
		return false;
	}
	
}
