/*
 * Stand-in for ActiveAndroid's Model (com.activeandroid): a row of the table named by the
 * subclass's @Table, its @Column fields the columns, "Id" the key.
 */
package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

public abstract class Model {
	Long mId;

	public Model() {
	}

	public final Long getId() {
		return mId;
	}

	/**
	 * Inserts the row, or updates it when it already has an id. Returns the id.
	 */
	public final Long save() {
		SQLiteDatabase db = ActiveAndroid.getDatabase(getClass());
		String table = ActiveAndroid.getTableName(getClass());
		if (mId == null) {
			mId = db.insertOrThrow(table, null, ActiveAndroid.getValues(this));
		} else {
			db.update(table, ActiveAndroid.getValues(this), "Id = ?", new String[] { mId.toString() });
		}
		return mId;
	}

	public final void delete() {
		ActiveAndroid.getDatabase(getClass()).delete(ActiveAndroid.getTableName(getClass()), "Id = ?",
				new String[] { String.valueOf(mId) });
	}
}
