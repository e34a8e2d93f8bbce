/*
 * Creates and versions the SQLite file that holds stored News, deriving the table from the News
 * class by reflection so the table name is the class's simple name and the columns follow its
 * fields.
 */
package com.obsatec.tabnews.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obsatec.tabnews.model.News;

import java.lang.reflect.Field;

public class DataBaseHelper extends SQLiteOpenHelper {
	private static final String dbName = "360newsplugintab.db";
	private static final int version = 1;

	public DataBaseHelper(Context context) {
		super(context, dbName, null, version);
	}

	public void onCreate(SQLiteDatabase db) {
		createTable(db, News.class);
	}

	// One text column per declared field of the class
	private void createTable(SQLiteDatabase db, Class clazz) {
		String tabelName = clazz.getSimpleName();
		// Declared fields include private and static ones but not inherited ones, so each field
		// declared in News gets a column.
		Field[] fs = clazz.getDeclaredFields();
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE TABLE ");
		sb.append(tabelName);
		sb.append(" (");
		sb.append(" _id integer primary key autoincrement ");
		if (fs != null) {
			for (Field f : fs) {
				String fName = f.getName();
				sb.append(" ," + fName + " text ");
			}
		}
		sb.append(")");
		String sql = sb.toString();
		db.execSQL(sql);
	}

	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// A version change discards all stored rows; a failing drop, such as a missing table,
			// is printed and creation still proceeds.
			db.execSQL("DROP TABLE " + News.class.getSimpleName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		onCreate(db);
	}
}
