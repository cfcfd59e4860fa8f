// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** A WHERE clause of conditions joined by AND; the values are bound as "?" parameters. */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<String> args = new ArrayList<String>();

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().and(column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		if (sql.length() > 0)
			sql.append(" AND ");
		sql.append('"').append(column).append("\" ");
		if (value == null) {
			sql.append("=".equals(op) ? "IS NULL" : "IS NOT NULL");
		} else {
			// Every op takes one ? and one argument here, while xUtils 2 expands an array or
			// collection value for IN and BETWEEN.
			sql.append(op).append(" ?");
			args.add(toArg(value));
		}
		return this;
	}

	public String toSql() {
		return sql.toString();
	}

	public String[] getArgs() {
		return args.toArray(new String[args.size()]);
	}

	/** A value as SQLite stores it, for binding as a parameter (booleans are 1 and 0). */
	public static String toArg(Object value) {
		if (value instanceof Boolean)
			return (Boolean) value ? "1" : "0";
		return String.valueOf(value);
	}
}
