/*
 * Opens a SQLite database by name and version and runs raw SQL against it, returning query rows as
 * JSON. onCreate and onUpgrade do nothing, so tables exist only through SQL the caller sends via
 * exec. Every exec and query call opens the database and closes it in finally, so no connection is
 * kept between calls. Logging goes to the optional FSPApiLogger, or to Log.e when none is set.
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

public class SyncDatabaseHelper extends SQLiteOpenHelper {

	private final static int defaultDBVersion = 1;
	private final static String defaultDbName = "fsp_mobile_sync.db";
	
	private FSPApiLogger logger = null;
	
	public SyncDatabaseHelper(Context context) {
		super(context, defaultDbName, null, defaultDBVersion);
	}
	
	public SyncDatabaseHelper(Context context, String dbName) {
		super(context, dbName, null, defaultDBVersion);
	}
	
	public SyncDatabaseHelper(Context context, int dbVersion) {
		// SQLiteOpenHelper rejects versions below 1, so they are clamped: 0 or -3 becomes 1.
		super(context, defaultDbName, null, (dbVersion < 1) ? 1 : dbVersion);
	}
	
	public SyncDatabaseHelper(Context context, String dbName, int dbVersion) {
		super(context, dbName, null, (dbVersion < 1) ? 1 : dbVersion);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	public FSPApiLogger getLogger() {
		return logger;
	}

	public void setLogger(FSPApiLogger logger) {
		this.logger = logger;
	}

	public boolean exec(String sql) throws SQLException {
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			if (logger != null)
				logger.write("SyncDatabaseApi", Log.DEBUG, "execute sql:"+ sql);
			db.execSQL(sql);
		} catch(SQLException e) {
			if (logger != null) {
				logger.write("SyncDatabaseApi", Log.ERROR, "It failed to execute sql :" + sql, e);
			}
			else Log.e("fspmobile#SyncDatabaseApi", "execute", e);
			// This overload rethrows after logging, while the params overload below returns false
			// instead.
			throw e;
		}
		finally {
			db.close();
		}
		return true;
	}
	
	public boolean exec(String sql, Object[] params) {
		SQLiteDatabase db = this.getWritableDatabase();
		
		try {
			if (logger != null)
				logger.write("SyncDatabaseApi", Log.DEBUG, "execute sql:"+ sql);
			// params bind to the ? placeholders in order.
			db.execSQL(sql, params);
		} catch(SQLException e) {
			if (logger != null) {
				logger.write("SyncDatabaseApi", Log.ERROR, "It failed to execute sql :" + sql, e);
			}
			else Log.e("fspmobile#SyncDatabaseApi", "execute", e);
			return false;
		}
		finally {
			db.close();
		}
		return true;
	}

	public JSONObject query(String sql) {
		SQLiteDatabase db = this.getReadableDatabase();
		JSONObject result = new JSONObject();
		Cursor cursor = null;
		
		try {
			if (logger != null)
				logger.write("SyncDatabaseApi", Log.DEBUG, "query sql:"+ sql);
			cursor = db.rawQuery(sql, null);
			// On an empty result moveToPosition fails, but getCount is 0, so the row loop is
			// skipped and "result" is an empty array.
			cursor.moveToPosition(0);
			
			JSONArray jsonArray = new JSONArray();
			String[] columnName = new String[cursor.getColumnCount()];

			for (int i = 0; i < columnName.length; i++) {
				columnName[i] = cursor.getColumnName(i);
			}
			
			for (int i = 0; i < cursor.getCount(); i++) {
				JSONObject object = new JSONObject();
				for (int ii = 0; ii < columnName.length; ii++) {
					// Every column is read with getString, so numbers come back as text: a row
					// with id 1 and name x becomes {"id":"1","name":"x"}.
					object.put(columnName[ii], cursor.getString(ii));
				}
				jsonArray.put(object);
				cursor.moveToNext();
			}
			result.put("result", jsonArray);
		} catch(Exception e) {
			if (logger != null) {
				logger.write("SyncDatabaseApi", Log.ERROR, "It failed to query sql :" + sql, e);
			}
			else Log.e("fspmobile#SyncDatabaseApi", "query", e);
		}
		finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		return result;
	}
}
