/*
 * Record of a path treated as trash, one row per unique path, with a label, description, category
 * and an optional link to the owning PkgInfo. Count, size and checked are marked transient, so
 * they live only in memory and are never written to the table. Equality uses the inherited id plus
 * the path.
 */
package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.annotation.Unique;

@Table(name = "TrashFile")
public class TrashFile extends EntityBase {
	@Column(column = "path")
	@Unique
	private String path;

	@Column(column = "label")
	private String label;

	@Column(column = "description")
	private String description;

	/**
	 * TrashType's value() and valueOf(int) map each category to and from a number from 1 to 7.
	 */
	@Column(column = "type")
	private TrashType type;

	/**
	 * Foreign key on pkgInfoId to PkgInfo.id; without a unique constraint, many trash paths can
	 * point at the same package version.
	 */
	@Foreign(column = "pkgInfoId", foreign = "id")
	private PkgInfo pkgInfo;

	@Transient
	private int count;

	@Transient
	private long size;

	@Transient
	private boolean checked;

	public TrashType getType() {
		return type;
	}

	public void setType(TrashType type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public PkgInfo getPkgInfo() {
		return pkgInfo;
	}

	public void setPkgInfo(PkgInfo pkgInfo) {
		this.pkgInfo = pkgInfo;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		if (!super.equals(o))
			return false;

		TrashFile trashFile = (TrashFile) o;

		// Two null paths count as equal; one null and one set do not.
		if (path != null ? !path.equals(trashFile.path) : trashFile.path != null)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		result = 31 * result + (path != null ? path.hashCode() : 0);
		return result;
	}

	public static enum TrashType {
		SYSTEM(1), APP(2), RESIDUAL(3), OTHER(4), IM(5), MEDIA(6), SPECIAL(7);

		/**
		 * Each constant's constructor overwrites the 0, giving it its own number from 1 to 7.
		 */
		private int value = 0;

		private TrashType(int value) {
			this.value = value;
		}

		/**
		 * Numbers outside 1 to 7 return null instead of throwing, e.g. valueOf(3) gives RESIDUAL
		 * while valueOf(0) or valueOf(8) gives null, so callers must check.
		 */
		public static TrashType valueOf(int value) { // 手写的从int到enum的转换函数
			switch (value) {
			case 1:
				return SYSTEM;
			case 2:
				return APP;
			case 3:
				return RESIDUAL;
			case 4:
				return OTHER;
			case 5:
				return IM;
			case 6:
				return MEDIA;
			case 7:
				return SPECIAL;
			default:
				return null;
			}
		}

		public int value() {
			return this.value;
		}
	}
}
