/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * one "column op ?" condition; the value goes in as a parameter.
 */
package com.lidroid.xutils.db.sqlite;

import java.util.Date;

public class WhereBuilder {
	/** The condition and its arguments, as DbUtils passes them to SQLite. */
	public final String sql;
	public final String[] args;

	private WhereBuilder(String sql, String[] args) {
		this.sql = sql;
		this.args = args;
	}

	/** A null value asks for "IS NULL" (or "IS NOT NULL" with the op "!=" or "<>"). */
	public static WhereBuilder b(String column, String op, Object value) {
		if (value == null) {
			boolean not = "!=".equals(op) || "<>".equals(op);
			return new WhereBuilder("\"" + column + "\"" + (not ? " IS NOT NULL" : " IS NULL"), new String[0]);
		}
		// booleans and dates as they are stored: 1/0 and milliseconds
		String arg = value instanceof Boolean ? ((Boolean) value ? "1" : "0")
				: value instanceof Date ? String.valueOf(((Date) value).getTime()) : String.valueOf(value);
		return new WhereBuilder("\"" + column + "\" " + op + " ?", new String[] { arg });
	}
}
