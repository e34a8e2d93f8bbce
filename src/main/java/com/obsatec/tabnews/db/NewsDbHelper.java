/*
 * Adds News-specific operations on top of NewsDao: a batch insert that skips rows already stored
 * for the same nid and channelID, and pruning of rows by showTime. Both borrow the shared
 * connection from BaseDao and release it in finally, even on failure.
 */
package com.obsatec.tabnews.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.obsatec.tabnews.model.News;

import java.util.List;

public class NewsDbHelper extends NewsDao<News> {
	private Context context;

	public NewsDbHelper(Context context) {
		super(context);
		this.context = context;
	}

	public void insertList(List<News> ts) {
		if (ts == null) {
			return;
		}
		BaseDao dao = BaseDao.newInstance(context);
		try {
			SQLiteDatabase db = dao.openDatabase();
			int len = ts.size();
			for (int i = 0; i < len; i++) {
				// Walks the list from its end, so for [A, B, C] the rows go in as C, B, A and A
				// receives the highest _id.
				News news = ts.get(len - i - 1);
				if (news == null) {
					continue;
				}
				// Rows inserted earlier in this loop are visible here, so a duplicate within the
				// same list is skipped too.
				boolean exist = isExist(db, new String[] { "nid", "channelID" },
						new String[] { news.getNid(), news.getChannelID() });
				if (exist) {
					continue;
				}
				insert(news, db);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.closeDatabase();
		}
	}

	/**
	 * Counts rows matching all given column values; a closed database or any error reports false,
	 * which lets insertList go ahead with the insert.
	 */
	private boolean isExist(SQLiteDatabase db, String[] columeNames,
			String[] columeValues) {
		boolean exist = false;
		try {
			if (db == null || !db.isOpen()) {
				return exist;
			}
			String where = "";
			if (columeNames != null) {
				int len = columeNames.length;
				for (int i = 0; i < len; i++) {
					String columeName = columeNames[i];
					if (i != 0) {
						where = where + " and ";
					}
					where = where + columeName + " = ? ";
				}
			}
			String sql = "SELECT COUNT(*) FROM "
					+ News.class.getSimpleName() + " WHERE " + where;
			Cursor c = db.rawQuery(sql, columeValues);
			if (c != null && c.moveToFirst()) {
				long num = c.getLong(0);
				if (num > 0) {
					exist = true;
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return exist;
	}

	// Removes news shown more than five days ago
	public void deleteOldNews() {
		// Five days is 432,000,000 ms, which fits in int arithmetic; showTime is compared against
		// this milliseconds-since-epoch cutoff, clamped at zero.
		long minTime = System.currentTimeMillis() - (1000 * 60 * 60 * 24 * 5);
		if (minTime < 0) {
			minTime = 0;
		}
		BaseDao dao = BaseDao.newInstance(context);
		try {
			SQLiteDatabase db = dao.openDatabase();
			db.execSQL("DELETE FROM " + News.class.getSimpleName()
					+ " WHERE showTime < " + minTime);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.closeDatabase();
		}
	}

}
