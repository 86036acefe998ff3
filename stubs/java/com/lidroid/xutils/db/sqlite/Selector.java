/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * a query on one entity's table for DbUtils.findAll / findFirst.
 */
package com.lidroid.xutils.db.sqlite;

public class Selector {
	/** Read by DbUtils. */
	public final Class<?> entityType;
	public WhereBuilder where;
	public String orderBy;
	public String limit;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy = "\"" + column + "\"" + (desc ? " DESC" : "");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = String.valueOf(limit);
		return this;
	}
}
