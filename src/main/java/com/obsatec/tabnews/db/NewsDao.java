/*
 * Reflection-based persistence for plain objects, using the class's simple name as the table and
 * its declared field names as columns, which matches the schema DataBaseHelper creates. insert and
 * update turn fields into string ContentValues through setFieldValues; query composes SQL with
 * buildQueryString, runs it and fills fresh instances through setValueByReflect. update, delete
 * and query borrow the shared connection from BaseDao and hand it back, whereas insert works on a
 * database the caller already opened so a batch can share one connection. insert, update, delete
 * and query print exceptions instead of throwing, so failures surface as no change or an empty
 * list.
 */
package com.obsatec.tabnews.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class NewsDao<T> {
	private Context context;
	/**
	 * Accepts a LIMIT of one count or offset,count, digits only with optional spaces: "0,20"
	 * passes, while "-1,20" from a negative startId fails, making buildQueryString throw and query
	 * return an empty list.
	 */
	private static final Pattern sLimitPattern = Pattern
			.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");

	public NewsDao(Context context) {
		this.context = context;
	}

	/**
	 * Expects an open database from the caller and does not close it; a null or closed database
	 * makes the call return without writing.
	 */
	protected void insert(T t, SQLiteDatabase db) {
		try {
			Field[] fs = t.getClass().getDeclaredFields();
			if (db == null || !db.isOpen()) {
				return;
			}
			if (fs != null) {
				ContentValues cv = new ContentValues();
				for (Field f : fs) {
					try {
						setFieldValues(t, cv, f);
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
				}
				// Fields of types setFieldValues does not handle never reach cv, so those columns
				// stay NULL in the new row.
				db.insert(t.getClass().getSimpleName(), null, cv);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Rewrites rows matching every given column: names {"nid","channelID"} build "nid = ? and
	 * channelID = ? ", bound in order to columeValues. With null names the where clause is empty
	 * and SQLiteDatabase.update applies the values to all rows of the table.
	 */
	public void update(T t, String[] columeNames, String[] columeValues) {
		try {
			if (t == null || t.getClass() == null
					|| t.getClass().getDeclaredFields() == null) {
				return;
			}
			BaseDao dao = BaseDao.newInstance(context);
			SQLiteDatabase db = dao.openDatabase();
			Field[] fs = t.getClass().getDeclaredFields();
			ContentValues cv = new ContentValues();
			for (Field f : fs) {
				try {
					setFieldValues(t, cv, f);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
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
			db.update(t.getClass().getSimpleName(), cv, where, columeValues);
			dao.closeDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setFieldValues(Object objBean, ContentValues contentValues,
			Field field) throws IllegalAccessException {
		field.setAccessible(true);
		// Every supported type is stored as its string form; a null field stays NULL.
		Object value = field.get(objBean);
		String fValue = value == null ? null : "" + value;
		Class<?> type = field.getType();
		String key = field.getName();
		// Only String and the boxed and primitive int, long, double, float, short and boolean
		// types are written; a field of any other type leaves its key out of contentValues.
		if (String.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (Integer.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (int.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (Long.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (long.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (Double.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (double.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (Float.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (float.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (Short.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (short.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (Boolean.class.equals(type)) {
			contentValues.put(key, fValue);
		} else if (boolean.class.equals(type)) {
			contentValues.put(key, fValue);
		}
	}

	/**
	 * The filter column is channelID whatever class is passed, and the connection is returned in
	 * finally even when the delete fails.
	 */
	public void delete(Class<T> clazz, String cetegory) {
		BaseDao dao = BaseDao.newInstance(context);
		try {
			SQLiteDatabase db = dao.openDatabase();
			if (db != null) {
				if (db.isOpen()) {
					db.delete(clazz.getSimpleName(), "channelID = ?",
							new String[] { cetegory });
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			dao.closeDatabase();
		}
	}

	/**
	 * Returns rows whose channelID equals term, sorted descending by orderBy, as new instances of
	 * clazz. A positive orderMaxValue or orderMinValue adds a strict bound on the orderBy column,
	 * while zero or less leaves that side open: orderBy "showTime", orderMaxValue 5000 and
	 * orderMinValue 0 give "channelID = ? and showTime<5000".
	 */
	public List<T> query(Class<T> clazz, String term, int startId, int count,
			String orderBy, long orderMaxValue, long orderMinValue) {
		List<T> results = new ArrayList<T>();
		try {
			BaseDao dao = BaseDao.newInstance(context);
			SQLiteDatabase db = dao.openDatabase();
			if (db == null || !db.isOpen()) {
				dao.closeDatabase();
				return results;
			}
			// SQLite reads "a,b" as offset a and row count b, so startId 20 and count 10 skip 20
			// rows and return at most 10.
			String limit = startId + "," + count;
			String where = null;
			StringBuilder sbSearch = new StringBuilder();
			sbSearch.append("channelID = ?");
			if (orderMaxValue > 0) {
				sbSearch.append(" and " + orderBy + "<" + orderMaxValue);
			}
			if (orderMinValue > 0) {
				sbSearch.append(" and " + orderBy + ">" + orderMinValue);
			}
			where = sbSearch.toString();
			String[] selectionArgs = new String[] { term };
			String sql = buildQueryString(true, clazz.getSimpleName(), null, where,
					null, null, orderBy, true, limit);
			Cursor c = db.rawQuery(sql, selectionArgs);
			Field[] fs = clazz.getDeclaredFields();
			if (c != null && fs != null) {
				while (c.moveToNext()) {
					Object t = null;
					try {
						// clazz needs a no-argument constructor that reflection can call; rows
						// that cannot be instantiated are skipped.
						t = clazz.newInstance();
					} catch (InstantiationException e) {
						e.printStackTrace();
					} catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					if (t == null) {
						continue;
					}
					for (Field f : fs) {
						// Fields with no matching column in the result keep the defaults of the
						// new instance.
						int keyIndex = c.getColumnIndex(f.getName());
						if (keyIndex != -1) {
							String value = c.getString(keyIndex);
							try {
								// A value that fails to parse, such as "abc" for an int field, is
								// printed and that field stays at its default while the row is
								// still returned.
								setValueByReflect(t, f, value);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					results.add((T) t);
				}
			}
			if (c != null && !c.isClosed()) {
				c.close();
			}
			dao.closeDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return results;
	}

	private void setValueByReflect(Object objBean, Field field, String value)
			throws Exception {
		// A NULL column leaves the field as constructed. Only String and the int, long, float and
		// double families are converted; fields of other types, boolean and short included, are
		// not set here.
		if (value == null) {
			return;
		}
		field.setAccessible(true);
		if (String.class.equals(field.getType())) {
			field.set(objBean, value);
		} else if (Integer.class.equals(field.getType())) {
			field.set(objBean, Integer.valueOf(value));
		} else if (int.class.equals(field.getType())) {
			field.set(objBean, Integer.parseInt(value));
		} else if (Long.class.equals(field.getType())) {
			field.set(objBean, Long.valueOf(value));
		} else if (long.class.equals(field.getType())) {
			field.set(objBean, Long.parseLong(value));
		} else if (Float.class.equals(field.getType())) {
			field.set(objBean, Float.valueOf(value));
		} else if (float.class.equals(field.getType())) {
			field.set(objBean, Float.parseFloat(value));
		} else if (Double.class.equals(field.getType())) {
			field.set(objBean, Double.valueOf(value));
		} else if (double.class.equals(field.getType())) {
			field.set(objBean, Double.parseDouble(value));
		}
	}

	/**
	 * Builds the clauses in SELECT order, with isDesc appending " desc " after ORDER BY. For table
	 * News, where "channelID = ?", orderBy "showTime" and limit "0,20" with distinct and isDesc
	 * set, the result is "SELECT DISTINCT * FROM News WHERE channelID = ? ORDER BY showTime desc
	 * LIMIT 0,20".
	 */
	protected String buildQueryString(boolean distinct, String tables,
			String[] columns, String where, String groupBy, String having,
			String orderBy, boolean isDesc, String limit) {
		if ((TextUtils.isEmpty(groupBy)) && (!TextUtils.isEmpty(having))) {
			throw new IllegalArgumentException(
					"HAVING clauses are only permitted when using a groupBy clause");
		}
		if ((!TextUtils.isEmpty(limit))
				&& (!sLimitPattern.matcher(limit).matches())) {
			throw new IllegalArgumentException("invalid LIMIT clauses:" + limit);
		}
		StringBuilder query = new StringBuilder(120);
		query.append("SELECT ");
		if (distinct) {
			query.append("DISTINCT ");
		}
		if ((columns != null) && (columns.length != 0)) {
			appendColumns(query, columns);
		} else {
			query.append("* ");
		}
		query.append("FROM ");
		query.append(tables);
		appendClause(query, " WHERE ", where);
		if (!TextUtils.isEmpty(groupBy)) {
			appendClause(query, " GROUP BY ", groupBy);
		}
		if (!TextUtils.isEmpty(having)) {
			appendClause(query, " HAVING ", having);
		}
		if (!TextUtils.isEmpty(orderBy)) {
			appendClause(query, " ORDER BY ", orderBy);
		}
		// Appended whether or not orderBy was given, so a caller setting isDesc also needs a
		// non-empty orderBy to form valid SQL.
		if (isDesc) {
			query.append(" desc ");
		}
		appendClause(query, " LIMIT ", limit);
		return query.toString();
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so either one drops the keyword along with the
	 * clause.
	 */
	private void appendClause(StringBuilder s, String name, String clause) {
		if (!TextUtils.isEmpty(clause)) {
			s.append(name);
			s.append(clause);
		}
	}

	private void appendColumns(StringBuilder s, String[] columns) {
		int n = columns.length;
		for (int i = 0; i < n; ++i) {
			String column = columns[i];
			if (column != null) {
				if (i > 0) {
					s.append(", ");
				}
				s.append(column);
			}
		}
		s.append(' ');
	}
}
