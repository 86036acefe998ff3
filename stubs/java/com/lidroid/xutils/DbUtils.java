/*
 * Replacement of xUtils 2 (com.lidroid.xutils) for this project, written from the app's calls:
 * keeps annotated entities in one SQLite file through Android's own SQLiteDatabase. The fields
 * with @Column or @Foreign are stored; a table is created from its entity's annotations on first
 * use; the column "id" is the auto-increment key; values are read through the entity's getters
 * where it has them; a boolean is stored as 1 / 0; a @Foreign field stores the referenced
 * entity's key and is loaded again from it. Every write is one transaction. All values go in as
 * parameters.
 */
package com.lidroid.xutils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Column;
import com.lidroid.xutils.db.annotation.Foreign;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.annotation.Unique;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DbUtils {
	public interface DbUpgradeListener {
		void onUpgrade(DbUtils db, int oldVersion, int newVersion);
	}

	private interface Work {
		void run() throws Exception;
	}

	private final SQLiteDatabase db;
	/** Entities whose table is known to exist. */
	private final Set<Class<?>> tables = new HashSet<Class<?>>();
	private final Map<Class<?>, List<Field>> columns = new HashMap<Class<?>, List<Field>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	/**
	 * Opens or creates the file dir/name. The app has one schema version (1) and an empty upgrade
	 * listener, so neither is used.
	 */
	public static DbUtils create(Context context, String dir, String name, int version, DbUpgradeListener listener) {
		return new DbUtils(SQLiteDatabase.openOrCreateDatabase(new File(dir, name), null));
	}

	/** The app turns transactions on, and here every write is one anyway. */
	public void configAllowTransaction(boolean allowTransaction) {
	}

	public synchronized <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	public synchronized <T> List<T> findAll(Selector selector) throws DbException {
		try {
			return query(selector, selector.limit);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public synchronized <T> T findFirst(Selector selector) throws DbException {
		try {
			List<T> list = query(selector, "1");
			return list.isEmpty() ? null : list.get(0);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** Inserts the entity and sets its id. */
	public synchronized void save(final Object entity) throws DbException {
		write(() -> insert(entity));
	}

	public synchronized void saveAll(final List<?> entities) throws DbException {
		write(() -> {
			for (Object entity : entities) {
				insert(entity);
			}
		});
	}

	/** Writes the named columns to the row with the entity's id. */
	public synchronized void update(final Object entity, final String... updateColumns) throws DbException {
		write(() -> db.update(table(entity.getClass()), values(entity, Arrays.asList(updateColumns)), "\"id\" = ?",
				new String[] { String.valueOf(key(entity.getClass(), "id").get(entity)) }));
	}

	public synchronized void delete(final Object entity) throws DbException {
		write(() -> db.delete(table(entity.getClass()), "\"id\" = ?",
				new String[] { String.valueOf(key(entity.getClass(), "id").get(entity)) }));
	}

	public synchronized void delete(final Class<?> entityType, final WhereBuilder where) throws DbException {
		write(() -> db.delete(table(entityType), where.sql, where.args));
	}

	private void write(Work work) throws DbException {
		db.beginTransaction();
		try {
			work.run();
			db.setTransactionSuccessful();
		} catch (Exception e) {
			// a CREATE TABLE rolled back with the rest is checked again on next use
			tables.clear();
			throw new DbException(e);
		} finally {
			db.endTransaction();
		}
	}

	private void insert(Object entity) throws Exception {
		ContentValues values = values(entity, Collections.<String> emptyList());
		key(entity.getClass(), "id").setLong(entity, db.insertOrThrow(table(entity.getClass()), null, values));
	}

	/** The entity's columns but the id, limited to the named ones when there are any. */
	private ContentValues values(Object entity, List<String> only) throws Exception {
		ContentValues values = new ContentValues();
		for (Field field : columns(entity.getClass())) {
			String column = column(field);
			if ("id".equals(column) || (!only.isEmpty() && !only.contains(column))) {
				continue;
			}
			Object value = read(field, entity);
			Foreign foreign = field.getAnnotation(Foreign.class);
			if (foreign != null && value != null) {
				// the referenced entity is saved first when it has no key yet
				Field key = key(value.getClass(), foreign.foreign());
				if (key.getLong(value) == 0) {
					insert(value);
				}
				value = key.get(value);
			}
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Boolean) {
				values.put(column, (Boolean) value ? 1 : 0);
			} else if (value instanceof Number) {
				values.put(column, ((Number) value).longValue());
			} else {
				values.put(column, value.toString());
			}
		}
		return values;
	}

	/** A field is read through its getter getX when the entity has one, as EntityBase's stamp needs. */
	private static Object read(Field field, Object entity) throws Exception {
		String getter = "get" + Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
		try {
			Method method = entity.getClass().getMethod(getter);
			if (method.getReturnType() == field.getType()) {
				return method.invoke(entity);
			}
		} catch (NoSuchMethodException e) {
		}
		return field.get(entity);
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws Exception {
		Class<?> type = selector.entityType;
		WhereBuilder where = selector.where;
		Cursor cursor = db.query(table(type), null, where == null ? null : where.sql, where == null ? null : where.args,
				null, null, selector.orderBy, limit);
		List<T> list = new ArrayList<T>();
		try {
			while (cursor.moveToNext()) {
				list.add((T) load(type, cursor));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	private Object load(Class<?> type, Cursor cursor) throws Exception {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object entity = constructor.newInstance();
		for (Field field : columns(type)) {
			int i = cursor.getColumnIndex(column(field));
			if (i < 0 || cursor.isNull(i)) {
				continue;
			}
			Class<?> t = field.getType();
			Foreign foreign = field.getAnnotation(Foreign.class);
			Object value;
			if (foreign != null) {
				List<Object> found = query(Selector.from(t).where(foreign.foreign(), "=", cursor.getLong(i)), "1");
				value = found.isEmpty() ? null : found.get(0);
			} else if (t == int.class) {
				value = cursor.getInt(i);
			} else if (t == long.class) {
				value = cursor.getLong(i);
			} else if (t == boolean.class) {
				value = cursor.getInt(i) != 0;
			} else {
				value = cursor.getString(i);
			}
			field.set(entity, value);
		}
		return entity;
	}

	/** The entity's table name, after creating the table if it is not there yet. */
	private String table(Class<?> type) {
		Table table = type.getAnnotation(Table.class);
		String name = table != null ? table.name() : type.getSimpleName();
		if (tables.contains(type)) {
			return name;
		}
		Cursor cursor = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type = 'table' AND name = ?",
				new String[] { name });
		boolean exists;
		try {
			exists = cursor.moveToFirst();
		} finally {
			cursor.close();
		}
		if (!exists) {
			StringBuilder sql = new StringBuilder("CREATE TABLE \"").append(name).append("\" (");
			for (Field field : columns(type)) {
				String column = column(field);
				sql.append('"').append(column).append('"');
				if ("id".equals(column)) {
					sql.append(" INTEGER PRIMARY KEY AUTOINCREMENT");
				} else {
					sql.append(sqlType(field));
					if (field.isAnnotationPresent(Unique.class)) {
						sql.append(" UNIQUE");
					}
					Column c = field.getAnnotation(Column.class);
					if (c != null && c.defaultValue().length() > 0) {
						sql.append(" DEFAULT ").append(DatabaseUtils.sqlEscapeString(c.defaultValue()));
					}
				}
				sql.append(", ");
			}
			sql.setLength(sql.length() - 2);
			db.execSQL(sql.append(')').toString());
			if (table != null && table.execAfterTableCreated().length() > 0) {
				db.execSQL(table.execAfterTableCreated());
			}
		}
		tables.add(type);
		return name;
	}

	/** Stored fields, the superclasses' first: those with @Column or @Foreign. */
	private List<Field> columns(Class<?> type) {
		List<Field> list = columns.get(type);
		if (list == null) {
			list = new ArrayList<Field>();
			for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
				List<Field> own = new ArrayList<Field>();
				for (Field field : c.getDeclaredFields()) {
					if (field.isAnnotationPresent(Column.class) || field.isAnnotationPresent(Foreign.class)) {
						field.setAccessible(true);
						own.add(field);
					}
				}
				list.addAll(0, own);
			}
			columns.put(type, list);
		}
		return list;
	}

	private Field key(Class<?> type, String column) {
		for (Field field : columns(type)) {
			if (column(field).equals(column)) {
				return field;
			}
		}
		throw new IllegalArgumentException(type.getName() + " has no column " + column);
	}

	private static String column(Field field) {
		Column column = field.getAnnotation(Column.class);
		Foreign foreign = field.getAnnotation(Foreign.class);
		return column != null ? column.column() : foreign != null ? foreign.column() : field.getName();
	}

	private static String sqlType(Field field) {
		return field.getType() == String.class ? " TEXT" : " INTEGER";
	}
}
