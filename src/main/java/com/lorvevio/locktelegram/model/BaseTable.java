/*
 * Provides single-table SQLite access: a subclass names its table through getTable. Each write
 * method opens a writable database from this object's DBHelper, runs one statement and closes it
 * again.
 */
package com.lorvevio.locktelegram.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class BaseTable {
	
	protected Context context;
	protected DBHelper db;
	
	public BaseTable(Context context) {
		this.context=context;
		db = new DBHelper(context);
	}

	protected abstract String getTable();
	
	protected final String SORT_ORDER_ASC = "ASC";
	protected final String SORT_ORDER_DESC = "DESC";

	
	/**
	 * An id above 0 means an existing row, so id 5 runs an update WHERE _id = 5 and returns false
	 * if no row matched. Otherwise the entity is inserted and the new row id is stored in
	 * entity.id, so a later save updates that row.
	 */
	public boolean save(BaseEntity entity) {
		boolean saved = true;
		SQLiteDatabase sqldb = db.getWritableDatabase();
		ContentValues values = entity.getContentValues();
		
		if(entity.id > 0){
			String where = "_id = " + entity.id;
			if (sqldb.update(getTable(), values, where, null) <= 0){
				saved = false;
			}
		}else{
			entity.id = sqldb.insertOrThrow(getTable(), null, values);
			
			if (entity.id == -1) {
				saved = false;
			}
		}
		db.close();
		return saved;		
	}
	
	/**
	 * Inserts regardless of entity.id, leaves the id unchanged and returns nothing.
	 */
	public void saveInsert(BaseEntity entity) {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		ContentValues values = entity.getContentValues();
		sqldb.insertOrThrow(getTable(), null, values);
		db.close();
	}
	
	public void deleteAllRows() {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		sqldb.delete(getTable(), null, null);
		db.close();
	}

	/**
	 * Returns true only when exactly one row with this id was removed.
	 */
	public boolean delete(BaseEntity entity) {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		String WHERE = "_id = " + entity.id;
		int affected = sqldb.delete(getTable(), WHERE, null);
		db.close();
		return (affected == 1);
	}
	
	public boolean delete(long id) {
		SQLiteDatabase sqldb = db.getWritableDatabase();
		String WHERE = "_id = " + id;
		int affected = sqldb.delete(getTable(), WHERE, null);
		db.close();
		return (affected == 1);
	}

	protected String getTag() {
		return "Database Table " + getTable();
	}
}
