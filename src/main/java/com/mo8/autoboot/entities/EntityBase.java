/*
 * Base for the stored entities: an id column and an update timestamp, with equality by exact class
 * and id.
 */
package com.mo8.autoboot.entities;

import com.lidroid.xutils.db.annotation.Column;

public abstract class EntityBase {
	@Column(column = "id")
	protected long id;

	@Column(column = "updateTimeStamp")
	protected long updateTimeStamp;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setUpdateTimeStamp(long updateTimeStamp) {
		this.updateTimeStamp = updateTimeStamp;
	}

	public long getUpdateTimeStamp() {
		// Zero means unset: the first read stamps the current time, and later reads return that
		// same value.
		if (updateTimeStamp == 0) {
			updateTimeStamp = System.currentTimeMillis();
		}
		return updateTimeStamp;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		EntityBase that = (EntityBase) o;

		if (id != that.id)
			return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Folds the 64-bit id into an int by XORing its high and low halves, matching equals.
		return (int) (id ^ (id >>> 32));
	}

}
