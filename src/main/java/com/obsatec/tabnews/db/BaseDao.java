/*
 * Shares one SQLiteDatabase across callers with a use counter: openDatabase reopens it when
 * missing or closed and counts a user, and closeDatabase decrements and closes the connection once
 * the count reaches zero, so each open should be paired with a close.
 */
package com.obsatec.tabnews.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BaseDao {
	private static BaseDao baseDao = null;
	private Context context;
	private SQLiteDatabase db;
	private int dbCount;

	private BaseDao(Context context) {
		this.context = context;
	}

	protected synchronized SQLiteDatabase openDatabase() {
		if (db == null || !db.isOpen()) {
			db = new DataBaseHelper(this.context).getWritableDatabase();
			dbCount = 1;
		}
		dbCount++;
		return db;
	}

	protected synchronized void closeDatabase() {
		if (db == null) {
			return;
		}
		if (db.isOpen()) {
			dbCount--;
			if (dbCount <= 0) {
				dbCount = 0;
				db.close();
			}
		}
	}

	/**
	 * Only the first caller's context is kept; contexts passed later are ignored.
	 */
	public static BaseDao newInstance(Context context) {
		if (baseDao == null) {
			baseDao = new BaseDao(context);
		}
		return baseDao;
	}
}
