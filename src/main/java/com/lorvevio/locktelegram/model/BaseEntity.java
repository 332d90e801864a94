package com.lorvevio.locktelegram.model;

import android.content.ContentValues;

/**
 * A row of a {@link BaseTable}: its "_id" and the values of its other columns.
 */
public abstract class BaseEntity {

	/**
	 * The row id; 0 until BaseTable.save inserts the row.
	 */
	protected long id;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public abstract ContentValues getContentValues();
}
