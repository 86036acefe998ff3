/*
 * Row in the DisabledAutoBoot table pointing through pkgInfoId at a PkgInfo id, unique so each
 * PkgInfo row appears at most once.
 */
package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

@Table(name = "DisabledAutoBoot")
public class DisabledAutoBoot extends EntityBase {
	@Foreign(column = "pkgInfoId", foreign = "id")
	@Unique
	private PkgInfo pkgInfo;

	public PkgInfo getPkgInfo() {
		return pkgInfo;

	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

}
