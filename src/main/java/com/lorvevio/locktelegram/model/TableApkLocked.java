/*
 * Keeps a single instance that reads and writes the apk_locked table through the db field
 * inherited from BaseTable. getApksLocked turns every row into a locked RunningAppInfo, and
 * lockPackage updates one column of a row by id.
 */
package com.lorvevio.locktelegram.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;

import com.lorvevio.locktelegram.preferences.SystemConfiguration;

import java.util.ArrayList;

public class TableApkLocked extends BaseTable {
	
	private static TableApkLocked instance;
	
	public static final String TABLE_NAME = "apk_locked";
	
	public static final String FIELD_PACKAGE = "package";
	public static final String FIELD_LOCK_TIME = "lock_time";
	
	public static TableApkLocked getInstance(Context context) {
		if (instance == null) {
			instance = new TableApkLocked(context);
		}
		return instance;
	}

	private TableApkLocked(Context context) {
		super(context);
	}
	
	/**
	 * Every row yields an app marked locked, with its id and package. A stored unlock time is kept
	 * only while its window is open: stored 1000 with a 5000 ms window gives 0 from 6000 on. On an
	 * error the message is logged and the rows read so far are returned, and the cursor is always
	 * closed.
	 */
	public ArrayList<RunningAppInfo> getApksLocked() {
		ArrayList<RunningAppInfo> result = new ArrayList<RunningAppInfo>();
		
		SQLiteDatabase wdb = db.getWritableDatabase();
		
		// The cursor indexes below follow this order: 0 package, 1 _id, 2 lock_time.
		final String[] COLUMNS = {FIELD_PACKAGE, BaseColumns._ID, FIELD_LOCK_TIME};
				
		Cursor cursor = null;
    	try {
    		cursor = wdb.query(getTable(), COLUMNS, null, null, null, null, null);
	        while (cursor.moveToNext()) {
	        	RunningAppInfo app = new RunningAppInfo();
	        	app.setId(cursor.getLong(1));
	        	app.setPackageName(cursor.getString(0));
	        	long appUnlockTime = cursor.getLong(2);
	        	long unlockTime = SystemConfiguration.getInstance(context).getUnlockTime();
	        	if (appUnlockTime != 0) {
	        		if (appUnlockTime + unlockTime <= System.currentTimeMillis()) {
	        			app.setUnlockTime(0);
	        		} else {
	        			app.setUnlockTime(appUnlockTime);
	        		}
	        	}
	        	app.setLocked(true);
	        	result.add(app);
	        }
    	} catch (Exception e) {
    		String s = (e.getMessage() == null ? "Error loading locked apks" : e.getMessage());
    		Log.e(getTag(), s);
    	} finally {
    		if (cursor != null) {
    			cursor.close();
    		}
    	}
		return result;
	}

	/**
	 * Writes lock into the named column of the row with this id; returns true only when exactly
	 * one row changed, so an unknown id gives false.
	 */
	public boolean lockPackage(long id, String field, boolean lock) {
		SQLiteDatabase wdb = db.getWritableDatabase();
		
		ContentValues cv = new ContentValues();
		cv.put(field, lock);
		int affected = wdb.update(getTable(), cv, BaseColumns._ID + " = ?", new String[]{String.valueOf(id)});
		return (affected == 1);
	}

	@Override
	protected String getTable() {
		return TABLE_NAME;
	}
}
