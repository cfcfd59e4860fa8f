// A small replacement of xUtils 2 (com.lidroid.xutils), written from this project's callers.
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores objects in one SQLite file, a table per class. Table name from @Table, else the class's
 * simple name; key from @Id, else the field "id" or "_id" (an int/long key of 0 is given by
 * SQLite); column from @Column, else the field name. Fields of superclasses count; static fields
 * and fields that are not String, number or boolean are no columns. Values are bound parameters.
 */
public class DbUtils {
	private static final Map<String, DbUtils> OPEN = new HashMap<String, DbUtils>();
	private static final List<Class<?>> COLUMN_TYPES = Arrays.<Class<?>> asList(String.class, int.class,
			Integer.class, long.class, Long.class, short.class, Short.class, byte.class, Byte.class,
			boolean.class, Boolean.class, float.class, Float.class, double.class, Double.class);

	private final String path;
	private final SQLiteDatabase db;

	private DbUtils(String path) {
		this.path = path;
		db = SQLiteDatabase.openOrCreateDatabase(new File(path), null);
	}

	/** One instance per file dir/dbName; the folder is made when missing. */
	public static synchronized DbUtils create(Context context, String dir, String dbName) {
		File folder = new File(dir);
		folder.mkdirs();
		String path = new File(folder, dbName).getAbsolutePath();
		DbUtils utils = OPEN.get(path);
		if (utils == null) {
			utils = new DbUtils(path);
			OPEN.put(path, utils);
		}
		return utils;
	}

	public void close() {
		synchronized (DbUtils.class) {
			OPEN.remove(path);
		}
		db.close();
	}

	/** How a class maps to its table: columns.get(i) is the column of fields.get(i). */
	private static class Mapping {
		String table;
		Field id;
		String idColumn;
		boolean autoId;
		final List<Field> fields = new ArrayList<Field>();
		final List<String> columns = new ArrayList<String>();
	}

	private static Mapping mapping(Class<?> type) {
		Mapping m = new Mapping();
		Table table = type.getAnnotation(Table.class);
		m.table = table != null ? table.name() : type.getSimpleName();
		Field byName = null;
		String byNameColumn = null;
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) || !COLUMN_TYPES.contains(f.getType()))
					continue;
				Column column = f.getAnnotation(Column.class);
				String name = column != null ? column.column() : f.getName();
				f.setAccessible(true);
				m.fields.add(f);
				m.columns.add(name);
				if (f.isAnnotationPresent(Id.class) && m.id == null) {
					m.id = f;
					m.idColumn = name;
				} else if (byName == null && (f.getName().equals("id") || f.getName().equals("_id"))) {
					byName = f;
					byNameColumn = name;
				}
			}
		}
		if (m.id == null) {
			m.id = byName;
			m.idColumn = byNameColumn;
		}
		if (m.id != null) {
			Class<?> t = m.id.getType();
			m.autoId = t == int.class || t == Integer.class || t == long.class || t == Long.class;
		}
		return m;
	}

	private static String q(String name) {
		return "\"" + name + "\"";
	}

	private static DbException wrap(Exception e) {
		return e instanceof DbException ? (DbException) e : new DbException(e.toString(), e);
	}

	private static Field idField(Mapping m) throws DbException {
		if (m.id == null)
			throw new DbException("no id in " + m.table, null);
		return m.id;
	}

	private boolean tableExists(Mapping m) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table' AND name=?",
				new String[] { m.table });
		try {
			return c.moveToFirst() && c.getInt(0) > 0;
		} finally {
			c.close();
		}
	}

	public void createTableIfNotExist(Class<?> entityType) throws DbException {
		try {
			Mapping m = mapping(entityType);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(q(m.table)).append(" (");
			for (int i = 0; i < m.fields.size(); i++) {
				Class<?> t = m.fields.get(i).getType();
				sql.append(i > 0 ? ", " : "").append(q(m.columns.get(i))).append(t == String.class ? " TEXT"
						: t == float.class || t == Float.class || t == double.class || t == Double.class ? " REAL"
								: " INTEGER");
				if (m.fields.get(i) == m.id)
					sql.append(m.autoId ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
			}
			db.execSQL(sql.append(")").toString());
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	// ---- queries: null where the table does not exist yet ----

	@SuppressWarnings("unchecked")
	private <T> List<T> find(Class<?> type, WhereBuilder where, String clauses) throws DbException {
		try {
			Mapping m = mapping(type);
			if (!tableExists(m))
				return null;
			Cursor c = db.rawQuery("SELECT * FROM " + q(m.table) + (where == null ? "" : " WHERE " + where.toSql())
					+ clauses, where == null ? null : where.getArgs());
			try {
				Constructor<?> make = type.getDeclaredConstructor();
				make.setAccessible(true);
				ArrayList<T> list = new ArrayList<T>();
				while (c.moveToNext()) {
					Object o = make.newInstance();
					for (int i = 0; i < m.fields.size(); i++) {
						int col = c.getColumnIndex(m.columns.get(i));
						if (col >= 0 && !c.isNull(col))
							m.fields.get(i).set(o, read(c, col, m.fields.get(i).getType()));
					}
					list.add((T) o);
				}
				return list;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	private static Object read(Cursor c, int col, Class<?> t) {
		if (t == String.class)
			return c.getString(col);
		if (t == boolean.class || t == Boolean.class)
			return c.getInt(col) != 0;
		if (t == float.class || t == Float.class)
			return c.getFloat(col);
		if (t == double.class || t == Double.class)
			return c.getDouble(col);
		if (t == long.class || t == Long.class)
			return c.getLong(col);
		if (t == short.class || t == Short.class)
			return c.getShort(col);
		if (t == byte.class || t == Byte.class)
			return (byte) c.getInt(col);
		return c.getInt(col);
	}

	private static <T> T first(List<T> list) {
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return find(entityType, null, "");
	}

	public <T> List<T> findAll(Selector selector) throws DbException {
		return find(selector.getEntityType(), selector.getWhere(), selector.getClauses());
	}

	public <T> T findFirst(Class<T> entityType) throws DbException {
		return first(this.<T> find(entityType, null, " LIMIT 1"));
	}

	public <T> T findFirst(Selector selector) throws DbException {
		return first(this.<T> find(selector.getEntityType(), selector.getWhere(), selector.limit(1).getClauses()));
	}

	public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
		Mapping m = mapping(entityType);
		idField(m);
		return first(this.<T> find(entityType, WhereBuilder.b(m.idColumn, "=", idValue), ""));
	}

	public long count(Selector selector) throws DbException {
		try {
			Mapping m = mapping(selector.getEntityType());
			if (!tableExists(m))
				return 0;
			WhereBuilder where = selector.getWhere();
			Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + q(m.table)
					+ (where == null ? "" : " WHERE " + where.toSql()), where == null ? null : where.getArgs());
			try {
				return c.moveToFirst() ? c.getLong(0) : 0;
			} finally {
				c.close();
			}
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	// ---- writing ----

	/** The entity's columns as ContentValues (quoted keys), leaving out skip; only the named ones when given. */
	private static ContentValues values(Mapping m, Object entity, Field skip, String[] only) throws Exception {
		ContentValues cv = new ContentValues();
		for (int i = 0; i < m.fields.size(); i++) {
			Field f = m.fields.get(i);
			String column = m.columns.get(i);
			if (f == skip || (only != null && only.length > 0 && !contains(only, column)))
				continue;
			Object v = f.get(entity);
			String key = q(column);
			if (v == null)
				cv.putNull(key);
			else if (v instanceof String)
				cv.put(key, (String) v);
			else if (v instanceof Boolean)
				cv.put(key, (Boolean) v);
			else if (v instanceof Float || v instanceof Double)
				cv.put(key, ((Number) v).doubleValue());
			else
				cv.put(key, ((Number) v).longValue());
		}
		return cv;
	}

	private static boolean contains(String[] names, String column) {
		for (String name : names)
			if (name.equalsIgnoreCase(column))
				return true;
		return false;
	}

	/** Inserts one row, creating the table first; a zero int/long key is given by SQLite and set back. */
	private void insert(Object entity, boolean replace) throws DbException {
		createTableIfNotExist(entity.getClass());
		try {
			Mapping m = mapping(entity.getClass());
			Object idValue = m.id == null ? null : m.id.get(entity);
			boolean auto = m.autoId && (idValue == null || ((Number) idValue).longValue() == 0);
			ContentValues cv = values(m, entity, auto ? m.id : null, null);
			long rowId = db.insertWithOnConflict(q(m.table), null, cv,
					replace ? SQLiteDatabase.CONFLICT_REPLACE : SQLiteDatabase.CONFLICT_ABORT);
			if (auto)
				m.id.set(entity, m.id.getType() == int.class || m.id.getType() == Integer.class
						? (Object) Integer.valueOf((int) rowId) : (Object) Long.valueOf(rowId));
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void save(Object entity) throws DbException {
		insert(entity, false);
	}

	public void saveAll(List<?> entities) throws DbException {
		for (Object entity : entities)
			insert(entity, false);
	}

	/** Rows whose key exists are replaced, the rest inserted. */
	public void saveOrUpdateAll(List<?> entities) throws DbException {
		for (Object entity : entities)
			insert(entity, true);
	}

	/** Updates the row with the entity's key: the named columns, or all of them when none is named. */
	public void update(Object entity, String... columns) throws DbException {
		try {
			Mapping m = mapping(entity.getClass());
			Field id = idField(m);
			db.update(q(m.table), values(m, entity, id, columns), q(m.idColumn) + " = ?",
					new String[] { WhereBuilder.toArg(id.get(entity)) });
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	// ---- deleting: nothing happens where the table does not exist ----

	private void delete(Class<?> entityType, String where, String[] args) throws DbException {
		try {
			Mapping m = mapping(entityType);
			if (tableExists(m))
				db.delete(q(m.table), where, args);
		} catch (Exception e) {
			throw wrap(e);
		}
	}

	public void deleteById(Class<?> entityType, Object idValue) throws DbException {
		Mapping m = mapping(entityType);
		idField(m);
		delete(entityType, q(m.idColumn) + " = ?", new String[] { WhereBuilder.toArg(idValue) });
	}

	public void delete(Object entity) throws DbException {
		try {
			deleteById(entity.getClass(), idField(mapping(entity.getClass())).get(entity));
		} catch (IllegalAccessException e) {
			throw wrap(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder where) throws DbException {
		delete(entityType, where.toSql(), where.getArgs());
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		delete(entityType, null, null);
	}

	public void deleteAll(List<?> entities) throws DbException {
		for (Object entity : entities)
			delete(entity);
	}
}
