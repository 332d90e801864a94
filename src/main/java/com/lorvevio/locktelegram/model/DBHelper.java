/*
 * Opens apk_locker.db at version 1 and creates its single table, apk_locked, the first time the
 * database is created.
 */
package com.lorvevio.locktelegram.model;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "apk_locker.db";
	private static final int DATABASE_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTableApkLocked(db);
	}

	/**
	 * Each row has an autoincrement _id, the package name, and lock_time, which TableApkLocked
	 * reads as the temporary-unlock moment, with 0 meaning locked.
	 */
	private void createTableApkLocked(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TableApkLocked.TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "+  
				TableApkLocked.FIELD_LOCK_TIME + " INTEGER NOT NULL, " +
				TableApkLocked.FIELD_PACKAGE + " TEXT NOT NULL);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrades drop the table and recreate it
		db.execSQL("DROP TABLE IF EXISTS " + TableApkLocked.TABLE_NAME);
		createTableApkLocked(db);
	}

}
