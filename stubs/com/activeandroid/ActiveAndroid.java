/*
 * Stand-in for ActiveAndroid (com.activeandroid), the active-record library the app keeps its
 * beacon tables with: a small working replacement over android.database.sqlite. One database;
 * a Model class's table (an "Id" INTEGER PRIMARY KEY AUTOINCREMENT column plus one per @Column
 * field: String as TEXT; int, long, boolean and Date (epoch ms) as INTEGER) is created when
 * first needed.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class ActiveAndroid {
	private static final String TAG = ActiveAndroid.class.getSimpleName();
	/**
	 * The database name is fixed in this stub, whereas ActiveAndroid reads it from the AA_DB_NAME
	 * manifest meta-data and uses "Application.db" only as its default.
	 */
	private static final String DATABASE_NAME = "Application.db";

	private static SQLiteDatabase sDatabase;

	private ActiveAndroid() {
	}

	/**
	 * Opens the database in the given context's files (closing one opened before).
	 */
	public static synchronized void initialize(Context context) {
		// A second initialize closes and reopens the database in this stub, whereas ActiveAndroid
		// logs that it is already initialized and returns without reopening.
		dispose();
		sDatabase = context.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
		Log.d(TAG, "initialize " + sDatabase.getPath());
	}

	public static synchronized void dispose() {
		if (sDatabase != null) {
			sDatabase.close();
			sDatabase = null;
		}
	}

	/**
	 * Rows of type's table matching where (null: all), args bound as parameters, in orderBy order
	 * (null: none). Used by query.From.
	 */
	public static synchronized List<Model> query(Class<? extends Model> type, String where, Object[] args, String orderBy) {
		String[] selectionArgs = null;
		if (args != null) {
			selectionArgs = new String[args.length];
			for (int i = 0; i < args.length; i++) {
				selectionArgs[i] = String.valueOf(args[i]);
			}
		}
		List<Model> rows = new ArrayList<Model>();
		Cursor cursor = getDatabase(type).query(getTableName(type), null, where, selectionArgs, null, null, orderBy);
		try {
			while (cursor.moveToNext()) {
				Model row = type.getDeclaredConstructor().newInstance();
				row.mId = cursor.getLong(cursor.getColumnIndexOrThrow("Id"));
				for (Field field : getColumns(type)) {
					setField(row, field, cursor, cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name()));
				}
				rows.add(row);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		} finally {
			cursor.close();
		}
		return rows;
	}

	static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
		if (sDatabase == null) {
			throw new IllegalStateException("ActiveAndroid.initialize was not called");
		}
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(getTableName(type))
				.append(" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field field : getColumns(type)) {
			// This stub gives every field that is not a String an INTEGER column, and getValues
			// stores any Number as a long, whereas ActiveAndroid maps float and double fields to
			// REAL columns.
			sql.append(", ").append(field.getAnnotation(Column.class).name())
					.append(field.getType() == String.class ? " TEXT" : " INTEGER");
		}
		sDatabase.execSQL(sql.append(")").toString());
		return sDatabase;
	}

	static String getTableName(Class<? extends Model> type) {
		return type.getAnnotation(Table.class).name();
	}

	static ContentValues getValues(Model model) {
		ContentValues values = new ContentValues();
		try {
			for (Field field : getColumns(model.getClass())) {
				String name = field.getAnnotation(Column.class).name();
				Object value = field.get(model);
				if (value == null) {
					values.putNull(name);
				} else if (value instanceof Date) {
					values.put(name, ((Date) value).getTime());
				} else if (value instanceof Boolean) {
					values.put(name, ((Boolean) value) ? 1 : 0);
				} else if (value instanceof Number) {
					values.put(name, ((Number) value).longValue());
				} else {
					values.put(name, value.toString());
				}
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
		return values;
	}

	private static void setField(Model row, Field field, Cursor cursor, int index) throws IllegalAccessException {
		Class<?> type = field.getType();
		if (cursor.isNull(index)) {
			if (!type.isPrimitive()) {
				field.set(row, null);
			}
		} else if (type == int.class || type == Integer.class) {
			field.set(row, cursor.getInt(index));
		} else if (type == long.class || type == Long.class) {
			field.set(row, cursor.getLong(index));
		} else if (type == boolean.class || type == Boolean.class) {
			field.set(row, cursor.getInt(index) != 0);
		} else if (type == Date.class) {
			field.set(row, new Date(cursor.getLong(index)));
		} else {
			field.set(row, cursor.getString(index));
		}
	}

	private static List<Field> getColumns(Class<?> type) {
		List<Field> columns = new ArrayList<Field>();
		for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.isAnnotationPresent(Column.class)) {
					field.setAccessible(true);
					columns.add(field);
				}
			}
		}
		return columns;
	}
}
