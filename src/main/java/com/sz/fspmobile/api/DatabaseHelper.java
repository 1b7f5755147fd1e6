/*
 * Wraps SQLiteOpenHelper without defining any schema, so tables exist only if callers create them
 * through exec. exec writes through getWritableDatabase, and query reads through
 * getReadableDatabase and converts a cursor page into JSON. Every call opens the database and
 * closes it in a finally block, so no connection outlives a call. The optional logger receives
 * debug and error lines; without it, errors go to android.util.Log.
 */
package com.sz.fspmobile.api;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sz.fspmobile.api.spec.FSPApiLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * File name used by the constructors that take no name.
	 */
	private static final String defaultDbName = "fsp_mobile_app.db";
	private static final int defaultDBVersion = 1;
	
	private FSPApiLogger logger = null;

	public DatabaseHelper(final Context context) {
		super(context, defaultDbName, null, defaultDBVersion);
	}

	public DatabaseHelper(final Context context, final String name) {
		super(context, name, null, defaultDBVersion);
	}

	public DatabaseHelper(final Context context, final int version) {
		// Versions below 1 are clamped to 1 because SQLiteOpenHelper rejects them; for example,
		// dbVersion 0 from an options object becomes 1.
		super(context, defaultDbName, null, version >= 1 ? version: 1);
	}

	public DatabaseHelper(final Context context, final String name, final int version) {
		super(context, name, null, version >= 1 ? version: 1);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// no op.
	}

	/**
	 * Raising the version only updates the stored version number; existing tables are left
	 * unchanged.
	 */
	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
		// no op.
	}

	public FSPApiLogger getLogger() {
		return logger;
	}

	public void setLogger(final FSPApiLogger logger) {
		this.logger = logger;
	}

	/**
	 * Logs a failure and rethrows it, so DatabaseApi can record false for this statement.
	 */
	public boolean exec(final String sql) throws SQLException {
		boolean result = false;
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		try {
			if (logger != null) {
				logger.write("DatabaseApi", Log.DEBUG, "execute sql:" + sql);
			}
			sqLiteDatabase.execSQL(sql);
			result = true;
		} catch (SQLException err) {
			if (logger != null) {
				logger.write("DatabaseApi", Log.ERROR, "It failed to execute sql :" + sql, err);
			} else {
				Log.e("fspmobile#DatabaseApi", "execute", err);
			}
			throw err;
		} finally {
			sqLiteDatabase.close();
		}
		return result;
	}

	/**
	 * Unlike the single-argument form, this one swallows SQLException and reports failure only
	 * through a false return.
	 */
	public boolean exec(final String sql, final Object[] bindArgs) {
		boolean result = false;
		SQLiteDatabase sqLiteDatabase = getWritableDatabase();
		try {
			if (logger != null) {
			logger.write("DatabaseApi", Log.DEBUG, "execute sql:" + sql);
			}
			sqLiteDatabase.execSQL(sql, bindArgs);
			result = true;
		} catch (SQLException e) {
			if (logger != null) {
				logger.write("DatabaseApi", Log.ERROR, "It failed to execute sql :" + sql, e);
			} else {
				Log.e("fspmobile#DatabaseApi", "execute", e);
			}
		} finally {
			sqLiteDatabase.close();
		}
		return result;
	}

	public JSONObject query(final String query) {
		// Start 0 and end 0 return every row.
		return query(query, 0, 0);
	}

	/**
	 * Returns {"count": total rows, "result": rows startIdx..endIdx-1}, with every column value
	 * read as a string. With 25 rows, start 10 and end 20 gives rows 10-19, end 0 gives rows
	 * 10-24, and start 30 is clamped to 25, giving an empty array.
	 */
	public JSONObject query(final String query, int startIdx, int endIdx) {
		final SQLiteDatabase sqLiteDatabase = getReadableDatabase();
		JSONObject result = new JSONObject();
		Cursor		cursor = null;
		if (startIdx < 0) {
			startIdx = 0;
		}
		if (endIdx < 0) {
			endIdx = 0;
		}
		try {
			if (logger != null) {
				logger.write("DatabaseApi", Log.DEBUG, "query sql:" + query);
			}
			cursor = sqLiteDatabase.rawQuery(query, null);
			final int resultCount = cursor.getCount();
			result.put("count", resultCount);
			if (resultCount < startIdx) {
				startIdx = resultCount;
			}
			// A non-positive end index means "up to the last row".
			if (resultCount < endIdx || endIdx <= 0) {
				endIdx = resultCount;
			}
			// When startIdx equals the count, the cursor sits past the last row and the loop below
			// does not run.
			cursor.moveToPosition(startIdx);
			JSONArray rows = new JSONArray();
			String[] colNames = new String[cursor.getColumnCount()];
			for (int i = 0; i < colNames.length; i++) {
				colNames[i] = cursor.getColumnName(i);
			}
			for (int i = startIdx; i < endIdx; i++) {
				JSONObject row = new JSONObject();
				for (int col = 0; col < colNames.length; col++) {
					// Values come from getString, so numbers arrive as text; if two columns share
					// a name, put keeps the later value.
					row.put(colNames[col], cursor.getString(col));
				}
				rows.put(row);
				cursor.moveToNext();
			}
			result.put("result", rows);
		} catch (Exception err) {
			if (logger != null) {
				logger.write("DatabaseApi", Log.ERROR, "It failed to query sql :" + query, err);
			} else {
				Log.e("fspmobile#DatabaseApi", "query", err);
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqLiteDatabase != null) {
				sqLiteDatabase.close();
			}
		}
		return result;
	}
}
