/*
 * xUtils database entity for the PkgLaunchInfo table. It records when a package was last launched
 * and when it last exited, as Date columns, and links to the package's PkgInfo row. Shared fields
 * come from EntityBase.
 */
package com.mo8.autoboot.model;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.mo8.autoboot.entities.EntityBase;
import com.mo8.autoboot.entities.PkgInfo;

import java.util.Date;

@Table(name = "PkgLaunchInfo")
public class PkgLaunchInfo extends EntityBase {

	@Column(column = "lastLaunchTime")
	private Date lastLaunchTime;

	public Date getLastLaunchTime() {
		return lastLaunchTime;
	}

	public void setLastLaunchTime(Date lastLaunchTime) {
		this.lastLaunchTime = lastLaunchTime;
	}

	@Column(column = "lastExitTime")
	private Date lastExitTime;

	public Date getLastExitTime() {
		return lastExitTime;
	}

	public void setLastExitTime(Date lastExitTime) {
		this.lastExitTime = lastExitTime;
	}

	/**
	 * Stored as a pkgInfoId column that refers to the id of the PkgInfo row.
	 */
	@Foreign(column = "pkgInfoId", foreign = "id")
	private PkgInfo pkgInfo;

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

}
