/*
 * Extends CoreApp with a version name and code plus integer suggestions about disabling autoboot
 * and uninstalling, stored in the PkgInfo table. A unique index on pkgName and versionCode,
 * created right after the table, limits rows to one per package version, and equals and hashCode
 * add versionCode to the inherited id and pkgName checks.
 */
package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.mo8.autoboot.db.AutobootPackageInfo;

@Table(name = "PkgInfo", execAfterTableCreated = "CREATE UNIQUE INDEX index_pkg_name_vsn ON PkgInfo(pkgName,versionCode)")
public class PkgInfo extends CoreApp {


	@Column(column = "versionName")
	private String versionName;

	@Column(column = "versionCode")
	private int versionCode;

	@Column(column = "suggestDisableAutoBoot")
	private int suggestDisableAutoBoot = AutobootPackageInfo.AOTO_NONE;

	@Column(column = "suggestUninstall")
	private int suggestUninstall;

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

	/**
	 * Despite the is prefix, returns the stored int rather than a boolean.
	 */
	public int isSuggestUninstall() {
		return suggestUninstall;
	}

	public void setSuggestUninstall(int suggestUninstall) {
		this.suggestUninstall = suggestUninstall;
	}

	public int isSuggestDisableAutoBoot() {
		return suggestDisableAutoBoot;
	}

	public void setSuggestDisableAutoBoot(int suggestDisableAutoBoot) {
		this.suggestDisableAutoBoot = suggestDisableAutoBoot;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		PkgInfo pkgInfo = (PkgInfo) o;

		// Checked first, so the same id and package at versions 1 and 2 are unequal.
		if (versionCode != pkgInfo.versionCode)
			return false;
		if (pkgName != null ? !pkgName.equals(pkgInfo.pkgName)
				: pkgInfo.pkgName != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
		// versionCode enters the hash last, keeping it consistent with equals.
		result = 31 * result + versionCode;
		return result;
	}

}
