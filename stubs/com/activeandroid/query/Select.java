/*
 * Stand-in for ActiveAndroid's query.Select (com.activeandroid.query): starts a query,
 * new Select().from(Model class).
 */
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
	public Select() {
	}

	public From from(Class<? extends Model> table) {
		return new From(table);
	}
}
