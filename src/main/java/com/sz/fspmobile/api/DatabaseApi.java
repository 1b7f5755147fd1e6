/*
 * Lets the web layer run SQL against an app-local SQLite database. "query" runs one statement and
 * returns a page of rows, and "exec" runs a batch of statements. Each call builds a fresh
 * DatabaseHelper from the options object's dbName and dbVersion, and an empty dbName selects the
 * helper's default database. No helper or connection is kept between calls.
 */
package com.sz.fspmobile.api;

import android.util.Log;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseApi extends BaseFSPApi {
	@Override
	public FSPResult execute(final String action, final JSONArray args, final String callbackId) {
		FSPResult qResult = null;
		try {
			if (action.equals("query")) {
				// Expects args as [sql string, options object]; "exec" instead takes an array of
				// SQL strings first.
				qResult = query(args.getString(0), args.getJSONObject(1));
			} else if (action.equals("exec")) {
				qResult = exec(args.getJSONArray(0), args.getJSONObject(1));
			} else {
				qResult = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException(DatabaseApi.class.getSimpleName(), e);
			qResult = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		return qResult;
	}

	public FSPResult query(final String query, final JSONObject options) throws Exception {
		final String dbName = JsonHelper.getJsonString(options, "dbName");
		final int startIdx = JsonHelper.getJsonInt(options, "startIndex");
		final int endIdx = JsonHelper.getJsonInt(options, "endIndex");
		final int dbVersion = JsonHelper.getJsonInt(options, "dbVersion");
		FSPResult qResult = null;
		DatabaseHelper dbHelper = null;
		// An empty name uses the default database file; any other value names a separate file.
		if (dbName.equals("")) {
			dbHelper = new DatabaseHelper(getActivity(), dbVersion);
		} else {
			dbHelper = new DatabaseHelper(getActivity(), dbName, dbVersion);
		}
		dbHelper.setLogger(getLogger());
		JSONObject result = dbHelper.query(query, startIdx, endIdx);
		// A null result is reported as {"count":0} with transport status OK.
		if (result == null) {
			JSONObject noResult = new JSONObject();
			noResult.put("count", 0);
			qResult = new FSPResult(FSPResult.ErrorCode.OK, noResult);
		} else {
			qResult = new FSPResult(FSPResult.ErrorCode.OK, result);
		}
		return qResult;
	}

	public FSPResult exec(final JSONArray sqls, final JSONObject options) throws Exception {
		final String dbName = JsonHelper.getJsonString(options, "dbName");
		final int dbVersion = JsonHelper.getJsonInt(options, "dbVersion");
		DatabaseHelper dbHelper = null;
		if (dbName.equals("")) {
			dbHelper = new DatabaseHelper(getActivity(), dbVersion);
		} else {
			dbHelper = new DatabaseHelper(getActivity(), dbName, dbVersion);
		}
		dbHelper.setLogger(getLogger());
		JSONObject result = new JSONObject();
		JSONArray rs = new JSONArray();
		// Each statement runs on its own and DatabaseHelper.exec opens and closes the database per
		// call, so there is no transaction across the batch. For three statements where the second
		// fails, the result is [true,false,true], and the first statement stays applied.
		for (int i = 0; i < sqls.length(); i++) {
			try {
				rs.put(i, dbHelper.exec(sqls.getString(i)));
			} catch (Exception err) {
				logger.write("DatabaseApi", Log.ERROR, "It failed to execute sql :" + sqls.getString(i), err);
				// A failure is logged and recorded as false at its index; the loop then continues
				// with the next statement.
				rs.put(i, false);
			}
		}
		result.put("result", rs);
		return new FSPResult(FSPResult.ErrorCode.OK, result);
	}
}
