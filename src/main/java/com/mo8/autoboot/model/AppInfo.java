/*
 * Holds one app's data for listing and sorting: label, version, store details such as download URL
 * and count, UI flags for checked, expanded and icon visibility, and file locations. setApkPath
 * works out the APK size and checks the disk for a matching odex file and dalvik-cache entry, so
 * those getters are only filled after it runs. defaultOrder starts at the creation time and
 * setPkgInfo moves it by one minute. Equality and hashing use only pkgName.
 */
package com.mo8.autoboot.model;

import android.text.TextUtils;

import com.mo8.autoboot.entities.PkgInfo;

import java.io.File;

public class AppInfo {

	private String label;

	private String pkgName;

	private String versionName;

	private int versionCode;

	private boolean checked;
	// 是否显示图标
	private boolean isNotShow;

	private boolean canUpdate;

	private boolean expanded;

	private String search;
	private String appSize;

	public boolean isNotShow() {
		return isNotShow;
	}

	public void setNotShow(boolean isNotShow) {
		this.isNotShow = isNotShow;
	}

	public String getSearch() {
		return search;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public String getAppSize() {
		return appSize;
	}

	public void setAppSize(String appSize) {
		this.appSize = appSize;
	}

	public String getAppID() {
		return appID;
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public String getBrief() {
		return brief;
	}

	public void setBrief(String brief) {
		this.brief = brief;
	}

	public String getDownloadURL() {
		return downloadURL;
	}

	public void setDownloadURL(String downloadURL) {
		this.downloadURL = downloadURL;
	}

	public String getIconURL() {
		return iconURL;
	}

	public void setIconURL(String iconURL) {
		this.iconURL = iconURL;
	}

	private String appID;
	private String brief;
	private String downloadURL;
	private String iconURL;
	private PkgInfo pkgInfo;

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	/**
	 * Moves defaultOrder by 60 * 1000 ms: an isSuggestUninstall value of 1 moves it one minute
	 * earlier and 2 moves it one minute later; any other value, or a null pkgInfo, leaves it as
	 * is. Each call applies the shift again.
	 */
	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
		if (pkgInfo != null && pkgInfo.isSuggestUninstall() == 1) {
			this.defaultOrder -= 60 * 1000L;
		} else if (pkgInfo != null && pkgInfo.isSuggestUninstall() == 2) {
			this.defaultOrder += 60 * 1000L;
		}
	}

	public String getLabel() {
		// An unset label reads as an empty string, so callers never get null here.
		return label == null ? "" : label;
	}

	public void setLabel(String label) {
		if (null != label) {
			// Trims leading and trailing whitespace, so "  Maps " becomes "Maps"; a null argument
			// is ignored and the previous label stays.
			this.label = label.replaceAll("(^\\s{1,})|(\\s{1,}$)", "");
		}
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	};

	private String apkPath;

	public String getApkPath() {
		return apkPath;
	}

	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
		if (!TextUtils.isEmpty(apkPath)) {
			// File.length gives 0 for a missing file, so the size reads 0 rather than failing.
			apkSize = new File(apkPath).length();
			// Builds the odex path next to the APK: /system/app/Foo.apk becomes
			// /system/app/Foo.odex. Every ".apk" is replaced, and any ".hk" is removed afterwards.
			String val = apkPath.replace(".apk", ".odex");
			val = val.replace(".hk", "");
			// dexPath and dalvikCachePath are set only when the file exists; otherwise they keep
			// their earlier value, which starts as null.
			if (new File(val).exists()) {
				dexPath = val;
			}
			File f = new File(apkPath);
			if (apkPath.startsWith("/system/app/")) {
				val = "/data/dalvik-cache/system@app@" + f.getName() + "@classes.dex";
				if (new File(val).exists()) {
					dalvikCachePath = val;
				}
			} else {
				val = "/data/dalvik-cache/data@app@" + f.getName() + "@classes.dex";
				if (new File(val).exists()) {
					dalvikCachePath = val;
				}
			}
		}
	}

	private long apkSize;

	public long getApkSize() {
		return apkSize;
	}

	private String dexPath;

	public String getDexPath() {
		return dexPath;
	}

	private String dalvikCachePath;

	public String getDalvikCachePath() {
		return dalvikCachePath;
	}

	private String dataPath;

	public String getDataPath() {
		return dataPath;
	}

	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}

	private String libPath;

	public String getLibPath() {
		return libPath;
	}

	public void setLibPath(String libPath) {
		this.libPath = libPath;
	}

	private long firstInstallTime;

	public long getFirstInstallTime() {
		return firstInstallTime;
	}

	public void setFirstInstallTime(long firstInstallTime) {
		this.firstInstallTime = firstInstallTime;
	}

	private long lastLaunchTime;

	public long getLastLaunchTime() {
		return lastLaunchTime;
	}

	public void setLastLaunchTime(long lastLaunchTime) {
		this.lastLaunchTime = lastLaunchTime;
	}

	/**
	 * Public sort key in milliseconds; apart from its starting value, only setPkgInfo changes it
	 * here.
	 */
	public long defaultOrder = System.currentTimeMillis();

	public boolean isCanUpdate() {
		return canUpdate;
	}

	public void setCanUpdate(boolean canUpdate) {
		this.canUpdate = canUpdate;
	}

	private long downloadCount;

	public void setDownloadCount(long downloadCount) {
		this.downloadCount = downloadCount;
	}

	public long getDownloadCount() {
		return downloadCount;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		AppInfo appInfo = (AppInfo) o;

		// Only the package name is compared, so two entries for the same package with different
		// labels or versions are equal and collapse into one in sets and maps, as hashCode
		// matches.
		if (!pkgName.equals(appInfo.pkgName)) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return pkgName.hashCode();
	}

	@Override
	public String toString() {
		return label + ',' + versionCode;
	}
}
