/*
 * Maps an app record to the CoreApp table, keyed by the inherited id and a unique package name,
 * with a label and three description texts. Equality and hashing combine the base id with pkgName,
 * and PkgInfo extends both with its version code.
 */
package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;

@Table(name = "CoreApp")
public class CoreApp extends EntityBase {
	/**
	 * Defaults to 0 in the table when no value is written.
	 */
	@Column(column = "serverId", defaultValue = "0")
	protected long serverId;

	@Column(column = "label")
	protected String label;

	@Column(column = "pkgName")
	@Unique
	protected String pkgName;

	@Column(column = "description")
	protected String description;

	@Column(column = "disableDescription")
	protected String disableDescription;

	@Column(column = "deleteDescription")
	protected String deleteDescription;

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDisableDescription() {
		return disableDescription;
	}

	public void setDisableDescription(String disableDescription) {
		this.disableDescription = disableDescription;
	}

	public String getDeleteDescription() {
		return deleteDescription;
	}

	public void setDeleteDescription(String deleteDescription) {
		this.deleteDescription = deleteDescription;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		// The exact class and the inherited id must both match before pkgName is compared, so two
		// records for one package with different ids are unequal.
		if (!super.equals(o))
			return false;

		CoreApp coreApp = (CoreApp) o;

		// Two null package names count as equal; one null and one set do not.
		if (pkgName != null ? !pkgName.equals(coreApp.pkgName)
				: coreApp.pkgName != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Adds pkgName to the id-based hash in step with equals, with null contributing 0.
		result = 31 * result + (pkgName != null ? pkgName.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		// Shows only the package name, so a record without one prints as null.
		return this.pkgName;
	}
}
