/*
 * Stand-in for ActiveAndroid's query.From (com.activeandroid.query): a query on one Model class's
 * table with an optional where clause (arguments bound as parameters) and order.
 */
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.List;

public final class From {
	private final Class<? extends Model> mType;
	private String mWhere;
	private Object[] mArgs;
	private String mOrderBy;

	From(Class<? extends Model> type) {
		mType = type;
	}

	public From where(String clause, Object... args) {
		mWhere = clause;
		mArgs = args;
		return this;
	}

	public From orderBy(String orderBy) {
		mOrderBy = orderBy;
		return this;
	}

	/**
	 * All matching rows; an empty list when none.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Model> List<T> execute() {
		return (List<T>) ActiveAndroid.query(mType, mWhere, mArgs, mOrderBy);
	}

	/**
	 * The first matching row, or null.
	 */
	public <T extends Model> T executeSingle() {
		List<T> rows = execute();
		return rows.isEmpty() ? null : rows.get(0);
	}
}
