// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils.db.sqlite;

/** A query of one entity class: where, orderBy, limit and offset. DbUtils runs it. */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private String orderBy = "";
	private int limit = -1;
	private int offset = 0;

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
		orderBy = " ORDER BY \"" + column + "\"" + (desc ? " DESC" : "");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public WhereBuilder getWhere() {
		return where;
	}

	/** The ORDER BY, LIMIT and OFFSET part of the query. */
	public String getClauses() {
		return orderBy + (limit >= 0 || offset > 0 ? " LIMIT " + limit + " OFFSET " + offset : "");
	}
}
