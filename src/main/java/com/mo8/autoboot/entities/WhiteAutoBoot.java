/*
 * Row in the WhiteAutoBoot table linking a PkgInfo through pkgInfoId, unique per PkgInfo row, plus
 * a userAdd flag column.
 */
package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

@Table(name = "WhiteAutoBoot")
public class WhiteAutoBoot extends EntityBase {
	@Foreign(column = "pkgInfoId", foreign = "id")
	@Unique
	private PkgInfo pkgInfo;

	/**
	 * Boolean column that stays false until setUserAdd is called.
	 */
	@Column(column = "userAdd")
	private boolean userAdd;

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public boolean isUserAdd() {
		return userAdd;
	}

	public void setUserAdd(boolean isUserAdd) {
		this.userAdd = isUserAdd;
	}

}
