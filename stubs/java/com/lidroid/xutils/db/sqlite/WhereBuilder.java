/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * one "column op ?" condition; the value goes in as a parameter.
 */
package com.lidroid.xutils.db.sqlite;

public class WhereBuilder {
	/** The condition and its arguments, as DbUtils passes them to SQLite. */
	public final String sql;
	public final String[] args;

	private WhereBuilder(String sql, String[] args) {
		this.sql = sql;
		this.args = args;
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder("\"" + column + "\" " + op + " ?", new String[] { String.valueOf(value) });
	}
}
