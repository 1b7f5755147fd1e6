/*
 * Exposes a local SQLite database and its server synchronization to callers. execute() maps a
 * method name and positional JSON options to one handler and wraps each outcome in an FSPResult.
 * initDatabase gives each user table an empty copy named fsp_sync_<table>, triggers that log
 * inserts, updates and deletes into that copy with FLAG and PROC_TIME, and a row in fsp_sync_info
 * whose COLUMN_CNT tracks the log size. startSync groups tables with pending log rows by URL,
 * posts each group, applies the server's rows to the real tables and empties the logs. The
 * primaryKey field and the sync counters are shared instance state, so initDatabase must come
 * before the sync calls.
 */
package com.sz.fspmobile.api;

import static com.sz.fspmobile.api.spec.FSPResult.ErrorCode.ERROR;
import static com.sz.fspmobile.api.spec.FSPResult.ErrorCode.INVALID_METHOD;
import static com.sz.fspmobile.api.spec.FSPResult.ErrorCode.NO_RESULT;
import static com.sz.fspmobile.api.spec.FSPResult.ErrorCode.OK;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited getActivity(), logger/getLogger(), getHttpTimeout() and sendAsyncResult().
 * Every database operation opens a new SyncDatabaseHelper for the named file instead of keeping
 * one open.
 */
public class SyncDatabaseApi extends BaseFSPApi {

	/**
	 * Bookkeeping table holding one row per tracked table. Its name starts with the fsp_sync_
	 * prefix, so getTableNames also keeps it out of tracking.
	 */
	private static String SYNC_INFO_TABLE_NAME = "fsp_sync_info";
	private static String SYNC_INFO_COLUMN_TABLENAME = "TABLE_NAME";//동기화 테이블명
	private static String SYNC_INFO_COLUMN_NAMES = "COLUMN_NAMES";// 동기화 테이블의 컬럼명
	private static String SYNC_INFO_COLUMN_PK = "COLUMN_PK";       // 동기화 테이블의 Primary key 명	
	/**
	 * The triggers from getSyncInfoTableTriggerSQL keep this equal to the row count of
	 * fsp_sync_<table>. A nonzero value marks a table as having changes to send, both in
	 * getSyncInfoTable and in syncTableDeleteAndTimeUpdate.
	 */
	private static String SYNC_INFO_COLUMN_CNT = "COLUMN_CNT";      // 동기화 테이블의 row count
	private static String SYNC_INFO_COLUMN_SYNCTIME = "SYNC_TIME";	// 동기화 요청시간
	private static String SYNC_INFO_COLUMN_CHANGETIME = "CHANGE_TIME"; // 동기화 테이블의 내용이 변경된 경우 변경된 시간 기록
	/**
	 * Set to '-1' when the row is created and again by remove/removeAll; setSyncTable and
	 * setSyncTableAll write caller-supplied values into it.
	 */
	private static String SYNC_INFO_COLUMN_SYNCTIMEVALUE = "SYNC_TIME_VALUE";// 서버로부터 받은 동기화 시간
	private static String SYNC_INFO_COLUMN_SYNCURL = "SYNC_URL";    // 서버와 동기화 시 사용될 URL 
	
	/**
	 * Primary-key column of the table last passed through getTableColumnNames, or "" when that
	 * table has none. The trigger builder, the info-row insert and getSQL all read it right after
	 * that call, so the two must stay paired.
	 */
	private String primaryKey = "";
	/**
	 * Count of answered sync requests in the current startSync run, capped at the number of URL
	 * groups in fspInfoUrl. resultSyncInfo ends the run once it reaches that number.
	 */
	private int syncCnt = 0;

	/**
	 * Status values written under this key: "0" success, "1" missing database in query/exec, "4"
	 * missing database or no network, "5" malformed sync URL.
	 */
	private static final String JSON_CODE_NM = "code";
	private static final String JSON_DATA_NM = "data";
	
	ProgressDialog progressDialog = null;
	/**
	 * Holds the connection of the request in flight; each chained request overwrites it.
	 */
	HttpURLConnection connection = null;
	/**
	 * Maps each sync URL to the JSON payload posted there, as built by getSyncInfoTable. Its key
	 * order gives the order of the requests.
	 */
	private JSONObject fspInfoUrl;
	/**
	 * Index, in fspInfoUrl key order, of the URL group being sent. startSync sets it to 0 and
	 * resultSyncInfo advances it.
	 */
	private int infoCnt = 0;
	/**
	 * Database name saved by startSync, so that resultSyncInfo, which only receives the server
	 * reply, can reopen the same file.
	 */
	private String syncDbName = null;
	private String callbackName = null;
	/**
	 * When true, the request body is gzip-compressed and a Content-Encoding: gzip header is sent.
	 */
	private boolean isGZip = false;	
		
	/**
	 * Dispatches on the method name and reads arguments by position. For example, "remove" expects
	 * [dbName, "t1,t2"] and "startSync" expects [syncInfoArray, {dbName}]. An unknown name yields
	 * INVALID_METHOD.
	 */
	@Override
	public FSPResult execute(String method, JSONArray options, String callbackID) {
		FSPResult result = null;
		try {
			callbackName = callbackID;
			
			if(method.equals("query")) result = query(options.getString(0), options.getJSONObject(1));
			else if(method.equals("exec")) result = exec(options.getJSONArray(0), options.getJSONObject(1));
			else if(method.equals("initDatabase")) result = initDatabase(options.getString(0));
			else if(method.equals("setSyncTable")) result = setSyncTable(options.getJSONArray(0), options.getJSONObject(1));
			else if(method.equals("setSyncTableAll")) result = setSyncTableAll(options.getString(0), options.getInt(1));
			else if(method.equals("getSyncTable")) result = getSyncTable(options.getString(0), options.getString(1));
			else if(method.equals("getSyncTableAll")) result = getSyncTableAll(options.getString(0));
			else if(method.equals("remove")) result = remove(options.getString(0), options.getString(1));
			else if(method.equals("removeAll")) result = removeAll(options.getString(0));
			else if(method.equals("startSync")) result = startSync(options.getJSONArray(0), options.getJSONObject(1), callbackID);
			else result = new FSPResult(INVALID_METHOD);
		} catch(Exception e) {
			// Exceptions from handlers that declare throws Exception (query, exec, initDatabase)
			// end up here, as do missing or mistyped options. The other handlers catch
			// JSONException themselves and may return a null result instead.
			logger.writeException("SyncDatabaseApi", e);
			result = new FSPResult(ERROR, e.getMessage());
		}
		return result;
	}

	/**
	 * Runs one SELECT and returns its rows under "data" with code "0". The database version comes
	 * from the "dbVersion" option here, whereas every other method opens the helper with version
	 * 1.
	 */
	public FSPResult query(String sql, JSONObject optionsJsonObject) throws Exception{
		FSPResult fspResult = null;
		SyncDatabaseHelper database = null; 

		String dbName = JsonHelper.getJsonString(optionsJsonObject, "dbName");
		int dbVer = JsonHelper.getJsonInt(optionsJsonObject, "dbVersion");
		
		// isFileCheck copies the bundled template database into place when the file is missing, so
		// false here means only that the check or the copy raised an IOException.
		if(isFileCheck(dbName)){
			// An empty name selects the helper's default database, the same one isFileCheck
			// resolved.
			if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), dbVer);
			else database = new SyncDatabaseHelper(getActivity(), dbName, dbVer);
			database.setLogger(getLogger());
			
			JSONObject result = database.query(sql);
			JSONObject responseObject = new JSONObject();
	
			// Only the "result" array of the helper's answer is passed on.
			responseObject.put(JSON_DATA_NM, result.getJSONArray("result"));
			responseObject.put(JSON_CODE_NM, "0");
	
			fspResult = new FSPResult(OK, responseObject);
		}else{
			JSONObject responseObject = new JSONObject();
			
			// query and exec report a missing file with code "1"; the other handlers use code "4".
			responseObject.put(JSON_DATA_NM, "Database File Not Found");
			responseObject.put(JSON_CODE_NM, "1");
			fspResult = new FSPResult(OK, responseObject);
		}
		
		return fspResult;
	}

	/**
	 * Runs each statement separately and returns one boolean per statement in input order. For
	 * example, three statements where the second fails give [true,false,true].
	 */
	public FSPResult exec(JSONArray sqls, JSONObject optionsJsonObject) throws Exception{
		FSPResult fspResult = null;
		SyncDatabaseHelper database = null;
		
		String dbName = JsonHelper.getJsonString(optionsJsonObject, "dbName");
		
		if(isFileCheck(dbName)){
			if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
			else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
			database.setLogger(getLogger());
			 
			boolean result = true;
			JSONArray table = new JSONArray();
			// A failing statement is logged and recorded as false, and the loop still runs the
			// statements after it.
			for(int i=0; i<sqls.length(); i++){
				try {
					
					result = database.exec(sqls.getString(i));
	
				} catch (Exception e) {
					logger.write("SyncDatabaseApi", Log.ERROR, "It failed to execute sql :"+sqls.getString(i), e);
					result = false;
				}
				table.put(i, result);
			}
			
			JSONObject responseObject = new JSONObject();
			
			responseObject.put(JSON_DATA_NM, table);
			responseObject.put(JSON_CODE_NM, "0");
	
			fspResult = new FSPResult(OK, responseObject);
		}else{
			JSONObject responseObject = new JSONObject();
			
			responseObject.put(JSON_DATA_NM, "Database File Not Found");
			responseObject.put(JSON_CODE_NM, "1");
			fspResult = new FSPResult(OK, responseObject);
		}	
		return fspResult;
	}
	
	/**
	 * Installs change tracking for every user table and returns one {tableName, result} entry per
	 * table, with result as the string "true" or "false". Each step uses IF NOT EXISTS or a prior
	 * check, so a repeated call creates nothing twice for a table that is already prepared.
	 */
	public FSPResult initDatabase(String dbName) throws Exception{
		 SyncDatabaseHelper database = null;
		 
		 FSPResult fspResult = null;

		 JSONArray resultArr = new JSONArray();

		 if(isFileCheck(dbName)){
			 if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
			 else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
			 database.setLogger(getLogger());
			 
			 // The bookkeeping table has to exist before the per-table steps query and insert into
			 // it.
			 database.exec(getSyncInfoTableCreateSQL());
			 //select name table name
			 JSONArray arr = getTableNames(database.query(getTableNameSQL()));
			 
				// arr holds the user table names from sqlite_master, after getTableNames has
				// dropped internal and generated names.
				for(int i=0; i<arr.length(); i++){
					String tableName = arr.getString(i);
					//column Name select
					JSONArray columnNameArr = getTableColumnNames(database.query(getTableColumnNameSQL(tableName)));
					// The getTableColumnNames call just above also sets primaryKey for this table.
					// The trigger and info-row SQL below read that field, so they must follow it.
					// Any failed step flips result to false, but the remaining steps still run.
					boolean result = true;
					//create fsp_sync_tableName
					if(!database.exec(getSyncTableCreateSQL(tableName))) result = false;
					//check fsp_sync_
					if(getSyncTableIsColumn(database.query(getSyncTableIsColumnSQL(tableName)))){
						// Reached only when the check query finds no shadow-table definition
						// mentioning FLAG. The FLAG and PROC_TIME columns are therefore added on
						// the first run and not again.
						JSONArray dataArr = getSyncTableAddColumnSQL(tableName);
						for(int j=0; j<dataArr.length(); j++){
							if(!database.exec(dataArr.getString(j))) result = false;
						}
					}
					
					// Six triggers on the user table that record its changes into the shadow table
					// created above.
					JSONArray triggerArr = getSyncTableTriggerSQL(tableName, columnNameArr);
					for(int j=0; j<triggerArr.length(); j++){
						if(!database.exec(triggerArr.getString(j))) result = false;
					}
					
					// getSyncInfoTableIsRow is true when the count is zero, so an info row is
					// inserted only for a table not yet registered. Existing rows keep their times
					// and URL.
					if(getSyncInfoTableIsRow(database.query(getSyncInfoTableIsRowSQL(tableName)))){
						if(!database.exec(getSyncInfoTableInsertSQL(tableName, columnNameArr, primaryKey))){
							result = false;
						}
					}
					
					// Triggers on the shadow table keep COLUMN_CNT and CHANGE_TIME current. They
					// reference the shadow table, so they are created after it.
					JSONArray arrInfo = getSyncInfoTableTriggerSQL(tableName);
					for(int j=0; j<arrInfo.length(); j++){
						if(!database.exec(arrInfo.getString(j))) result = false;
					}
					
					JSONObject table = new JSONObject();
					table.put("tableName", tableName);
					if(result) table.put("result", "true");
					else  table.put("result", "false");
					
					resultArr.put(table);
				}
				JSONObject responseObject = new JSONObject();
				
				responseObject.put(JSON_DATA_NM, resultArr);
				responseObject.put(JSON_CODE_NM, "0");
				
				fspResult = new FSPResult(OK, responseObject);
			 
		 }else{
			 JSONObject responseObject = new JSONObject();
			 	
			 	responseObject.put(JSON_DATA_NM, "Database File Not Found.");
			 	responseObject.put(JSON_CODE_NM, "4");
				fspResult = new FSPResult(OK, responseObject);
				return fspResult;
		 }
		 return fspResult;
	}

	/**
	 * For each {tableName, syncTime, syncURL} entry, stores the sync time value and URL in that
	 * table's info row. The per-table results are JSON booleans, not the strings that initDatabase
	 * returns.
	 */
	public FSPResult setSyncTable(JSONArray syncInfo, JSONObject optionsJsonObject){
		SyncDatabaseHelper database = null;
		
		FSPResult fspResult = null;
		JSONArray resultArr = new JSONArray();
		
		try {
			
			 String dbName = optionsJsonObject.getString("dbName");
			 
			 if(isFileCheck(dbName)){
				 if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
				 else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
				 database.setLogger(getLogger());
				 
				for(int i=0; i<syncInfo.length(); i++){
					JSONObject obj = syncInfo.getJSONObject(i);
					String tableName = JsonHelper.getJsonString(obj, "tableName");
					boolean result = true;
					// If an entry lacks any of the three keys, getSyncInfoTableUpdateSQL yields an
					// empty SQL string, which is passed to exec as it is.
					if(!database.exec(getSyncInfoTableUpdateSQL(obj)))  result = false;
					
					JSONObject table = new JSONObject();
					table.put("tableName", tableName);
					if(result) table.put("result", true);
					else  table.put("result", false);
					resultArr.put(i, table); 
				}
				JSONObject responseObject = new JSONObject();
				
				responseObject.put(JSON_DATA_NM, resultArr);
				responseObject.put(JSON_CODE_NM, "0");

				fspResult = new FSPResult(OK, responseObject);
				 
			 }else{
				 JSONObject responseObject = new JSONObject();
				 	
				 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
				 responseObject.put(JSON_CODE_NM, "4");
				 fspResult = new FSPResult(OK, responseObject);
				 return fspResult;
			 }
		} catch (JSONException e) {
			// A JSONException, such as one from a missing "dbName", is printed and leaves the
			// returned result null.
			e.printStackTrace();
		}
			return fspResult;
	}

	/**
	 * Writes the given time value into SYNC_TIME_VALUE of every info row. It answers the plain
	 * string "true" or "false" instead of a code/data object.
	 */
	public FSPResult setSyncTableAll(String dbName, int time){
		SyncDatabaseHelper database = null;
		
		FSPResult fspResult = null;
		
		try {
			
			if(isFileCheck(dbName)){
				if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
				else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
				database.setLogger(getLogger());
				
				// The int is written as a quoted text literal; for example, 300 becomes '300'.
				String sql = "UPDATE "+SYNC_INFO_TABLE_NAME+" SET "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+"='"+time+"';";
				boolean result = true;

				if(!database.exec(sql)) result = false;
				 
					if(result) fspResult = new FSPResult(OK, "true");
					else fspResult = new FSPResult(OK, "false");
				}else{
					 JSONObject responseObject = new JSONObject();
					 	
					 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
					 responseObject.put(JSON_CODE_NM, "4");
					 fspResult = new FSPResult(OK, responseObject);
					 return fspResult;
				 }
			} catch (JSONException e) {}
		return fspResult;
	}


	/**
	 * Reports sync time and record count for a comma-separated list of table names, with one
	 * {tableName, syncTime, record} entry per name in list order.
	 */
	public FSPResult getSyncTable(String dbName, String tableName){
		SyncDatabaseHelper database = null;
		
		FSPResult fspResult = null;
		
		try {
			if(isFileCheck(dbName)){
				if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
				else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
				database.setLogger(getLogger());
				
				// Names are not trimmed, so "a, b" looks up "a" and " b".
				String[] table = tableName.split(",");
				JSONArray resultArr = new JSONArray();
				for(int i=0;  i<table.length; i++){
					String table_name = table[i];
					// A name without an info row makes getJSONObject(0) throw. The JSONException
					// is caught below and the method returns null.
					JSONObject resultObject = database.query("SELECT "+SYNC_INFO_COLUMN_SYNCTIME+", "+SYNC_INFO_COLUMN_CNT+" FROM "+SYNC_INFO_TABLE_NAME+" WHERE "+SYNC_INFO_COLUMN_TABLENAME+"='"+table_name+"'; ");
					JSONArray arr = JsonHelper.getJsonArray(resultObject, "result");
				
					// 테이블마다 조회하므로 결과는 첫 번째 행에 있음
					String syncTime = getDateFormatter(JsonHelper.getJsonString(arr.getJSONObject(0), SYNC_INFO_COLUMN_SYNCTIME));
					String recordCount = JsonHelper.getJsonString(arr.getJSONObject(0), SYNC_INFO_COLUMN_CNT);
					JSONObject obj = new JSONObject();
					obj.put("tableName", table_name);
					// syncTime is reformatted to yyyyMMddHHmmss, or set to "" if the stored text
					// does not parse.
					obj.put("syncTime", syncTime);
					obj.put("record", recordCount);
					resultArr.put(obj);
				}
				JSONObject responseObject = new JSONObject();
				
				responseObject.put(JSON_DATA_NM, resultArr);
				responseObject.put(JSON_CODE_NM, "0");

				fspResult = new FSPResult(OK, responseObject);
				 
			 }else{
				 JSONObject responseObject = new JSONObject();
				 	
				 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
				 responseObject.put(JSON_CODE_NM, "4");
				 fspResult = new FSPResult(OK, responseObject);
				 return fspResult;
			 }
			} catch (JSONException e) {}
		 return fspResult;
	}

	/**
	 * Gives the same report as getSyncTable, but for every row of the info table, in query order.
	 */
	public FSPResult getSyncTableAll(String dbName){
		SyncDatabaseHelper database = null;
		
		FSPResult fspResult = null;
		
		try {
			if(isFileCheck(dbName)){
				if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
				else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
				database.setLogger(getLogger());
				
				JSONObject resultObject = database.query("SELECT "+SYNC_INFO_COLUMN_TABLENAME+", "+SYNC_INFO_COLUMN_SYNCTIME+", "+SYNC_INFO_COLUMN_CNT+" FROM "+SYNC_INFO_TABLE_NAME+" ;");
				JSONArray arr = JsonHelper.getJsonArray(resultObject, "result");
			
				JSONArray resultArr = new JSONArray();
				for(int i=0; i<arr.length(); i++){
					String tableName = JsonHelper.getJsonString(arr.getJSONObject(i), SYNC_INFO_COLUMN_TABLENAME);
					String syncTime = getDateFormatter(JsonHelper.getJsonString(arr.getJSONObject(i), SYNC_INFO_COLUMN_SYNCTIME));
					String recordCount = JsonHelper.getJsonString(arr.getJSONObject(i), SYNC_INFO_COLUMN_CNT);
					JSONObject obj = new JSONObject();
					obj.put("tableName", tableName);
					obj.put("syncTime", syncTime);
					obj.put("record", recordCount);
					resultArr.put(obj);
				}
				JSONObject responseObject = new JSONObject();
				
				responseObject.put(JSON_DATA_NM, resultArr);
				responseObject.put(JSON_CODE_NM, "0");

				fspResult = new FSPResult(OK, responseObject);
			}else{
				JSONObject responseObject = new JSONObject();
				 	
				responseObject.put(JSON_DATA_NM, "Database File Not Found.");
				responseObject.put(JSON_CODE_NM, "4");
				fspResult = new FSPResult(OK, responseObject);
				return fspResult;
			 }
		} catch (JSONException e) {}
		return fspResult;
	}

	/**
	 * For each comma-separated table name, resets SYNC_TIME_VALUE to '-1', the value an info row
	 * starts with.
	 */
	public FSPResult remove(String dbName, String tableName){
		SyncDatabaseHelper database = null;

		FSPResult fspResult = null;
		
		try {
			if(isFileCheck(dbName)){
				if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
				else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
				database.setLogger(getLogger());
				
				JSONArray arr = new JSONArray();
				String[] table = tableName.split(",");
				for(int i=0; i<table.length; i++){
					String table_name = table[i];
					String sql = "UPDATE "+SYNC_INFO_TABLE_NAME+" SET "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+"='-1' WHERE "+SYNC_INFO_COLUMN_TABLENAME+"='"+table_name+"';";
					boolean result = true;
					if(!database.exec(sql)) result = false;
					
					arr.put((result));
				}
				// Returns the boolean array directly, e.g. [true,false] for "a,b", without the
				// code/data wrapper.
				fspResult = new FSPResult(OK, arr);
			}else{
				 JSONObject responseObject = new JSONObject();
				 	
				 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
				 responseObject.put(JSON_CODE_NM, "4");
				 
				 fspResult = new FSPResult(OK, responseObject);
				 return fspResult;
			 }
			} catch (JSONException e) {}
		return fspResult;
	}



	/**
	 * Resets SYNC_TIME_VALUE to '-1' in every info row and answers "true" or "false" as a plain
	 * string.
	 */
	public FSPResult removeAll(String dbName){
		SyncDatabaseHelper database = null;
		
		FSPResult fspResult = null;
		try {
			if(isFileCheck(dbName)){
				if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
				else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
				database.setLogger(getLogger());
				
					String sql = "UPDATE "+SYNC_INFO_TABLE_NAME+" SET "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+"='-1';";
					boolean result = true;

					if(!database.exec(sql)) result = false;
					 
					if(result) fspResult = new FSPResult(OK, "true");
						else fspResult = new FSPResult(OK, "false");
				}else{
					 JSONObject responseObject = new JSONObject();
					 	
					 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
					 responseObject.put(JSON_CODE_NM, "4");
					 fspResult = new FSPResult(OK, responseObject);
					 return fspResult;
				 }
			} catch (JSONException e) {}
		return fspResult;
	}
	
	/**
	 * Starts the sync chain and returns NO_RESULT with keepCallback set, so the outcome arrives
	 * later through sendAsyncResult on the same callback ID. The HTTP requests themselves run
	 * inside this call.
	 */
	public FSPResult startSync(JSONArray syncInfo, JSONObject optionsJsonObject, String callbackID) {
		FSPResult fspResult = null;
		
		try {
			String dbName = optionsJsonObject.getString("dbName");
			if(isFileCheck(dbName)){
				// Per-run state: resultSyncInfo reopens this database and uses both counters to
				// pick the next URL and to detect the end of the run.
				syncDbName = dbName;
				syncCnt = 0;
				infoCnt = 0;
				if(isNetworkStatus()){
					// Fills fspInfoUrl. It returns null or an empty array when no requested table
					// has pending log rows.
					JSONArray tableArr = getSyncInfoTable(syncInfo, dbName);
					JSONArray newAr = new JSONArray();
					if(tableArr != null && tableArr.length() > 0){
						// Lists the URL keys so that infoCnt can index them. resultSyncInfo
						// rebuilds the list the same way from the unchanged object, so the same
						// index gives the same URL.
						for(Iterator<?> iterator = fspInfoUrl.keys(); iterator.hasNext(); ){
							newAr.put((String) iterator.next());
						}
						// Sends the first group. Each successful reply posts the next group from
						// resultSyncInfo, so the whole chain runs nested within this call.
						syncDataHttpConnection(newAr.getString(infoCnt), fspInfoUrl.getJSONObject(newAr.getString(infoCnt)), isGZip, callbackID);
					}else{
						// When nothing is pending, the first entry's URL still receives
						// {"isFSPTableInfo":"false"} and its reply is applied. fspInfoUrl is empty
						// here, so resultSyncInfo finishes after that single round.
						JSONObject obj = new JSONObject();
						obj.put("isFSPTableInfo", "false");
						
						// Reads syncInfo[0].syncURL. An empty syncInfo array throws a
						// JSONException, which is printed and leaves the result null.
						syncDataHttpConnection(syncInfo.getJSONObject(0).getString("syncURL"), obj, isGZip, callbackID);
					}
								
					fspResult = new FSPResult(NO_RESULT);
					fspResult.setKeepCallback(true);
				}else{
					JSONObject responseObject = new JSONObject();
					 	
					// Without a mobile or Wi-Fi connection, code "4" is reported and nothing is
					// sent.
					responseObject.put(JSON_CODE_NM, "4");
					responseObject.put(JSON_DATA_NM, "internet connection is not");
					fspResult = new FSPResult(OK, responseObject);
				}
			}else{
				 JSONObject responseObject = new JSONObject();
				 	
				 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
				 responseObject.put(JSON_CODE_NM, "4");
				 fspResult = new FSPResult(OK, responseObject);
				 return fspResult; 
			 }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fspResult;
	}	
	
	/**
	 * 네트워크 상태값
	 * @return 연결상태, (true : 연결, false : 연결 안됨)
	 */
	private boolean isNetworkStatus() {
		// Only the mobile and Wi-Fi network types are checked, so a device connected only through
		// another transport is reported as offline.
		boolean status = true;
		
		ConnectivityManager mConnectivityManager = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		
		// Mobile Connection
		 NetworkInfo mMobileNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		 // WIFI Connection
		 NetworkInfo mWiFiNetworkInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		 
		 if((mMobileNetworkInfo != null && mMobileNetworkInfo.isConnected()) || (mWiFiNetworkInfo != null && mWiFiNetworkInfo.isConnected())){
			 status = true; 
		 }else{
			 status = false;
		 }
		return status;
	}
	
	private String getDBFilePath(String dbName){
		String filePath = "";
		
		return filePath;
	}
	
	/**
	 * Converts a stored "yyyy-MM-dd HH:mm:ss" timestamp to the compact yyyyMMddHHmmss form by
	 * dropping the separators; for example, a time part of 13:05:09 ends the result as 130509.
	 * Empty or unparsable text gives "".
	 */
	private String getDateFormatter(String syncTime){
		String formatted = new String();
		
		// "yyyy-MM-dd HH:mm:ss" 형식으로 저장됨
		SimpleDateFormat storedFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		 
		 try {
				Date day = storedFormat.parse(syncTime);
				SimpleDateFormat changed = new SimpleDateFormat("yyyyMMddHHmmss");
				formatted =  changed.format(day);
				
				
			} catch (ParseException e) {
				formatted = "";
				e.printStackTrace();
			}
		return formatted;
	}
	
	
	
	/**
	 * Makes sure the database file exists and reports whether it could. An empty name resolves to
	 * the helper's default database name. A missing file is created and filled with a copy of the
	 * bundled asset syncDatabase.db, 1024 bytes at a time. Any IOException, such as a missing
	 * asset or parent directory, returns false, and callers then report the file as not found.
	 */
	private boolean isFileCheck(String fileName){
		File file = null;
		String filePath = getActivity().getDatabasePath(fileName.equals("") ? new SyncDatabaseHelper(getActivity()).getDatabaseName() : fileName).getPath();
	
		try {
			 file = new File(filePath);
		     
		     if( file.exists() == false ) {
		      file.createNewFile(); // 파일 생성
		      
		         // assets의 파일을 읽을 InputStream
		           InputStream is = getActivity().getResources().getAssets().open("syncDatabase.db");
		         // 1024 바이트 단위로 복사할 버퍼
		           byte[] buffer = new byte[1024];
		         // InputStream으로부터 입력파일의 바이트 배열을 읽어들임
		           BufferedInputStream bis = new BufferedInputStream(is);
		         // 디스크에 파일을 쓰기 위해 FileOutputStream을 생성
		           FileOutputStream fos = new FileOutputStream(file);
		           BufferedOutputStream bos = new BufferedOutputStream(fos);
		      // 입력 바이트 배열을 디스크로 출력
		           int read = -1;
		           while( (read = bis.read(buffer, 0, 1024)) != -1 ) {
		                bos.write(buffer, 0, read);
		            }
		            bos.flush();
		            bos.close();
		            fos.close();
		            bis.close();
		            is.close();
			 }
			// A file that already exists is accepted as it is, without checking its content.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	// 동기화할 테이블 정보를 얻기 위한 테이블명 얻는 sql
	private String getTableNameSQL(){
		// Returns the name of every schema object, including triggers; getTableNames filters out
		// the generated and internal ones.
		return "SELECT name FROM sqlite_master;";
	}
	
	private JSONArray getTableNames(JSONObject jo){
		JSONArray ar = new JSONArray();
		try {
			JSONArray arr = JsonHelper.getJsonArray(jo, "result"); 
			 for(int i=0; i<arr.length(); i++){
				 String name = JsonHelper.getJsonString(arr.getJSONObject(i), "name");
					
				 // Skips shadow tables and fsp_sync_info (prefix fsp_sync_), generated triggers
				 // (trigger_), SQLite internals (sqlite_) and the android_metadata table.
				 if(!name.startsWith("fsp_sync_") && !name.startsWith("trigger_")){
					 if(!name.startsWith("sqlite_") && !name.startsWith("android_metadata")) ar.put(name);
				 }
			 }
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ar;
	}
	
	private String getTableColumnNameSQL(String tableName){
		return "PRAGMA table_info('"+escapeSqlValue(tableName)+"');";
	}

	/**
	 * Returns the column names in table order and, as a side effect, sets primaryKey. Any
	 * exception ends the scan and returns the names gathered so far.
	 */
	private JSONArray getTableColumnNames(JSONObject jo){
		JSONArray ar = new JSONArray();
		
		// Cleared first so that a table without a key does not inherit the previous table's key.
		primaryKey = "";
		try{
		 JSONArray arr = JsonHelper.getJsonArray(jo, "result"); 
		 
		 for(int i=0; i<arr.length(); i++){
			 JSONObject obj = arr.getJSONObject(i);
				
			 String name = JsonHelper.getJsonString(obj, "name");
			 String pk = JsonHelper.getJsonString(obj, "pk");
			 
			 ar.put(name);
			 
			 // pk holds the column's position within the primary key, so "1" picks the first key
			 // column; later columns of a composite key are ignored.
			 if(pk.equals("1"))  primaryKey = name;
		 }
		}catch(Exception e){}
		
		return ar;
	}
	
	/**
	 * One row per tracked table, keyed by TABLE_NAME. IF NOT EXISTS lets initDatabase run again on
	 * a prepared database.
	 */
	private String getSyncInfoTableCreateSQL(){
		StringBuffer sb = new StringBuffer();
		
		sb.append("CREATE TABLE IF NOT EXISTS "+SYNC_INFO_TABLE_NAME+"(");
		sb.append(" "+SYNC_INFO_COLUMN_TABLENAME+" text primary key not null, ");
		sb.append(" "+SYNC_INFO_COLUMN_NAMES+" text not null, ");
		sb.append(" "+SYNC_INFO_COLUMN_PK+" text not null, ");
		sb.append(" "+SYNC_INFO_COLUMN_CNT+" integer not null, ");
		sb.append(" "+SYNC_INFO_COLUMN_SYNCTIME+" text , ");
		sb.append(" "+SYNC_INFO_COLUMN_CHANGETIME+" text , ");
		sb.append(" "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+" text , ");
		sb.append(" "+SYNC_INFO_COLUMN_SYNCURL+" text  ");
		sb.append("); ");
		
		return sb.toString();
	}

	
	/**
	 * Builds INSERT, UPDATE and DELETE triggers on fsp_sync_<table> that restamp CHANGE_TIME and
	 * recount COLUMN_CNT in the table's info row. For a table t they are named
	 * trigger_insert_info_t, trigger_update_info_t and trigger_delete_info_t.
	 */
	private JSONArray getSyncInfoTableTriggerSQL(String tableName){
		JSONArray ar = new JSONArray();
		String[] arr = new String[]{"insert", "update", "delete"};
		for(int i=0; i<arr.length; i++){
			String condition = "";
			 // No BEFORE or AFTER is given, so SQLite fires these triggers before the row change,
			 // while count(*) still sees the old size; +1 and -1 correct for that. For example, 3
			 // logged rows plus an insert store 4, and an update stores 3.
			 if(arr[i].equals("insert"))  condition = "+1";
			 else if(arr[i].equals("delete")) condition = "-1";
		
			StringBuffer sb = new StringBuffer();
			sb.append("CREATE TRIGGER IF NOT EXISTS trigger_"+arr[i]+"_info_"+tableName+" "+arr[i].toUpperCase()+" ON fsp_sync_"+tableName+" ");		
			sb.append("BEGIN UPDATE "+SYNC_INFO_TABLE_NAME+" SET "+SYNC_INFO_COLUMN_CHANGETIME+"=datetime('now','localtime'), "+SYNC_INFO_COLUMN_CNT+"=(SELECT count(*) FROM fsp_sync_"+tableName+")"+condition+" WHERE "+SYNC_INFO_COLUMN_TABLENAME+"='"+tableName+"'; ");
			sb.append("END; ");
			ar.put(sb.toString());
		}
		return ar;
	}
	
	private String getSyncInfoTableInsertSQL(String tableName, JSONArray columnNames, String primaryKey){
		String columns = " "+SYNC_INFO_COLUMN_TABLENAME+", "+SYNC_INFO_COLUMN_NAMES+", "+SYNC_INFO_COLUMN_PK+", "+SYNC_INFO_COLUMN_CNT+", "+SYNC_INFO_COLUMN_SYNCTIME+", "+SYNC_INFO_COLUMN_CHANGETIME+", "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+", "+SYNC_INFO_COLUMN_SYNCURL;
		// COLUMN_NAMES stores the column list as JSON text, e.g. ["id","name"]. The count starts
		// at 0, both times at the current local time, SYNC_TIME_VALUE at '-1' and SYNC_URL at the
		// text 'null'.
		String values = ""+"'"+tableName+"', '"+columnNames.toString()+"', '"+primaryKey+"', 0, datetime('now','localtime'), datetime('now','localtime'), '-1', 'null' ";
		
		return "INSERT INTO "+SYNC_INFO_TABLE_NAME+"("+columns+") VALUES("+values+");";
	}
	
	/**
	 * Reads tableName, syncTime and syncURL from the entry. If a key is missing, the exception is
	 * swallowed and the empty string is returned.
	 */
	private String getSyncInfoTableUpdateSQL(JSONObject obj){
		String sql = new String();
		
		String tableName = new String();
		String syncTime= new String();
		String syncURL = new String();
		
		try {
			tableName = obj.getString("tableName");
			syncTime = obj.getString("syncTime");
			syncURL = obj.getString("syncURL");
		
			 sql = "UPDATE "+SYNC_INFO_TABLE_NAME+" SET "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+"='"+syncTime+"', "+SYNC_INFO_COLUMN_SYNCURL+"='"+syncURL+"' WHERE "+SYNC_INFO_COLUMN_TABLENAME+"='"+tableName+"';";
		} catch (Exception e) {}
		return sql;
	}
	
	/**
	 * The result column is named count(*), which getSyncInfoTableIsRow reads back by that exact
	 * key.
	 */
	private String getSyncInfoTableIsRowSQL(String tableName){
		return "SELECT count(*) FROM "+SYNC_INFO_TABLE_NAME+" WHERE "+SYNC_INFO_COLUMN_TABLENAME+"='"+tableName+"';";
	}

	/**
	 * True when no info row exists for the table, which tells initDatabase to insert one. It also
	 * stays true if the count cannot be read.
	 */
	private boolean getSyncInfoTableIsRow(JSONObject object){
		JSONArray arr = JsonHelper.getJsonArray(object, "result");
		boolean result = true; 
		try {
			
			int count = arr.getJSONObject(0).getInt("count(*)");
			 if(count>0) result = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * CREATE TABLE ... AS SELECT with the false condition 0=1 copies the column names and no rows.
	 * SQLite does not carry over the primary key or other constraints, so the log can hold several
	 * entries for one key.
	 */
	private String getSyncTableCreateSQL(String tableName){
		return "CREATE TABLE IF NOT EXISTS fsp_sync_"+tableName+" AS SELECT * FROM "+tableName+" WHERE 0=1; ";
	}
	
	/**
	 * Builds six triggers on the user table that keep a change log in fsp_sync_<table>: one row
	 * per changed record, with FLAG I, U or D and PROC_TIME set to local time. Like the info
	 * triggers, they fire before the change. primaryKey must already hold this table's key.
	 */
	private JSONArray getSyncTableTriggerSQL(String tableName, JSONArray columnArr){
		JSONArray ar = new JSONArray();
		
		// For columns [id, name] these parts read: where "id=old.id AND name=old.name ", update
		// "id=new.id, name=new.name ", key "id, name, ", new "new.id, new.name, " and old "old.id,
		// old.name, ".
		String where = getSQLValue(columnArr, "where"); 
		String updateSetValue = getSQLValue(columnArr, "update");
		String column = getSQLValue(columnArr, "key");
		String newColumn = getSQLValue(columnArr, "new");
		String oldColumn = getSQLValue(columnArr, "old");
		
		StringBuffer sb_insertTrigger1 = new StringBuffer();
		// Re-inserting a key that is logged as deleted turns that log row back into an insert with
		// the new values, instead of adding a second row.
		sb_insertTrigger1.append("CREATE TRIGGER IF NOT EXISTS trigger_insert1_"+tableName+" INSERT ON "+tableName+" ");
		sb_insertTrigger1.append("WHEN (SELECT count(*) FROM fsp_sync_"+tableName+" WHERE "+primaryKey+"=new."+primaryKey+" AND FLAG='D') > 0 ");
		sb_insertTrigger1.append("BEGIN UPDATE fsp_sync_"+tableName+" SET "+updateSetValue+", FLAG = 'I', PROC_TIME=datetime('now','localtime') WHERE "+primaryKey+"=new."+primaryKey+"; ");
		sb_insertTrigger1.append("END; ");
		
		ar.put(sb_insertTrigger1.toString());				
		
		StringBuffer sb_insertTrigger2 = new StringBuffer();
		// Otherwise the new row is logged as an insert. The key list's trailing comma joins it to
		// FLAG, e.g. "( id, name,  FLAG, PROC_TIME) VALUES( new.id, new.name,  'I', ...)".
		sb_insertTrigger2.append("CREATE TRIGGER IF NOT EXISTS trigger_insert2_"+tableName+" INSERT ON "+tableName+" ");
		sb_insertTrigger2.append("WHEN (SELECT count(*) FROM fsp_sync_"+tableName+" WHERE "+primaryKey+"=new."+primaryKey+" AND FLAG='D') <= 0 ");
		sb_insertTrigger2.append("BEGIN INSERT INTO fsp_sync_"+tableName+"( "+column+" FLAG, PROC_TIME) VALUES( "+newColumn+" 'I', datetime('now','localtime')); ");
		sb_insertTrigger2.append("END; ");	
		ar.put(sb_insertTrigger2.toString());	

		StringBuffer sb_eventTrigger1 = new StringBuffer();
		// If the log already has a row equal to the old values, that row is rewritten to the new
		// values and keeps its flag, so an insert followed by an update is still sent as one
		// insert.
		sb_eventTrigger1.append("CREATE TRIGGER IF NOT EXISTS trigger_update1_"+tableName+" UPDATE ON "+tableName+" ");
		sb_eventTrigger1.append("WHEN (SELECT COUNT(*) FROM fsp_sync_"+tableName+" WHERE "+where+") > 0 ");
		sb_eventTrigger1.append("BEGIN UPDATE fsp_sync_"+tableName+" SET "+updateSetValue+" WHERE "+where+"; ");
		sb_eventTrigger1.append("END; ");	
		ar.put(sb_eventTrigger1.toString());	
		
		StringBuffer sb_eventTrigger2 = new StringBuffer();
		// Otherwise the update is logged as a new row with FLAG 'U'.
		sb_eventTrigger2.append("CREATE TRIGGER IF NOT EXISTS trigger_update2_"+tableName+" UPDATE ON "+tableName+" ");
		sb_eventTrigger2.append("WHEN (SELECT COUNT(*) FROM fsp_sync_"+tableName+" WHERE "+where+") <= 0 ");
		sb_eventTrigger2.append("BEGIN INSERT INTO fsp_sync_"+tableName+"("+column+" FLAG, PROC_TIME) VALUES("+newColumn+" 'U', datetime('now','localtime')); ");
		sb_eventTrigger2.append("END; ");	
		ar.put(sb_eventTrigger2.toString());	
			
		StringBuffer sb_deleteTrigger1 = new StringBuffer();
		sb_deleteTrigger1.append("CREATE TRIGGER IF NOT EXISTS trigger_delete1_"+tableName+" DELETE ON "+tableName+" ");
		sb_deleteTrigger1.append("WHEN (SELECT COUNT(*) FROM fsp_sync_"+tableName+" WHERE "+where+") > 0 ");
		sb_deleteTrigger1.append("BEGIN DELETE FROM fsp_sync_"+tableName+" WHERE "+where+" AND (SELECT FLAG FROM fsp_sync_"+tableName+" WHERE "+where+") == 'I'; ");
		sb_deleteTrigger1.append(" UPDATE fsp_sync_"+tableName+" SET FLAG='D', PROC_TIME=datetime('now','localtime') "+"WHERE "+where+"AND (SELECT FLAG FROM fsp_sync_"+tableName+" WHERE "+where+") == 'U'; ");
		sb_deleteTrigger1.append("END;");	
		ar.put(sb_deleteTrigger1.toString());	
		
		StringBuffer sb_deleteTrigger2 = new StringBuffer();
		// Otherwise the old values are logged with FLAG 'D'.
		sb_deleteTrigger2.append("CREATE TRIGGER IF NOT EXISTS trigger_delete2_"+tableName+" DELETE ON "+tableName+" ");
		sb_deleteTrigger2.append("WHEN (SELECT COUNT(*) FROM fsp_sync_"+tableName+" WHERE "+where+") <= 0 ");
		sb_deleteTrigger2.append("BEGIN INSERT INTO fsp_sync_"+tableName+"("+column+" FLAG, PROC_TIME) "); 
		sb_deleteTrigger2.append("VALUES("+oldColumn+" 'D', datetime('now','localtime') ); ");
		sb_deleteTrigger2.append("END;");	
		ar.put(sb_deleteTrigger2.toString());	

		return ar;
	}
	
	/**
	 * Adds the flag column and a 14-character time column to the shadow table, which was created
	 * as a column copy of the user table.
	 */
	private JSONArray getSyncTableAddColumnSQL(String tableName){
		JSONArray ar = new JSONArray();
			ar.put("ALTER TABLE fsp_sync_"+tableName+" ADD FLAG char(1); ");
			ar.put("ALTER TABLE fsp_sync_"+tableName+" ADD PROC_TIME char(14); ");
		return ar;
	}
	
	/**
	 * Checks whether the shadow table's stored definition already mentions FLAG; a row in the
	 * answer means the columns exist.
	 */
	private String getSyncTableIsColumnSQL(String tableName){
		return "SELECT sql FROM sqlite_master WHERE name='fsp_sync_"+tableName+"' AND sql LIKE '%%FLAG%%' OR '%%PROC_TIME%%'; ";
	}
	
	/**
	 * True when the query returned no row, meaning the columns still need to be added.
	 */
	private boolean getSyncTableIsColumn(JSONObject object){
		JSONArray arr = JsonHelper.getJsonArray(object, "result");
		boolean result = true;
		 if(arr.length()>0) result = false;
		return result;
	}
	
	
	/**
	 * Joins the column names into one of five SQL fragments selected by type. An unknown type or
	 * an empty column list gives "". The key, new and old fragments end with ", " because the
	 * triggers append FLAG and PROC_TIME after them.
	 */
	private String getSQLValue (JSONArray columnArr, String type) {
		
		StringBuffer column = new StringBuffer();
		
		int count = columnArr.length();
		
 		try {	

			if (type.equals("key")) {
				for(int i=0; i<count; i++){
					String  tmp = columnArr.getString(i);
					 column.append(tmp+", ");
				}
				
			} else if (type.equals("where")) {
				 // ANDs equality tests against the old row, with no joiner after the last column.
				 for(int i=0; i<count; i++){
					 String  tmp = columnArr.getString(i);
					 if(i == count-1) column.append(tmp+"=old."+tmp+" ");
					 else column.append(tmp+"=old."+tmp+" AND ");
				 }
				
			} else if (type.equals("new")||  type.equals("old")) {
				 for(int i=0; i<count; i++){
					 String  tmp = columnArr.getString(i);
					 column.append(type +"."+tmp+", ");
				 }
				 
			} else if (type.equals("update")) {
				 // Builds comma-separated assignments from the new row, with no comma after the
				 // last one.
				 for(int i=0; i<count; i++){
					 String  tmp = columnArr.getString(i);
					 if(i == count-1) column.append(tmp+"=new."+tmp+" ");
					 else column.append(tmp+"=new."+tmp+", ");
				 }
			}
 		} catch (Exception e) {
 		} 
		
		return column.toString();		
	}

	// SQL 문자열 리터럴 안의 작은따옴표를 이스케이프
	private static String escapeSqlValue(String value){
		if(value == null) return null;
		// Doubles single quotes for use inside a '...' literal; for example, it's becomes it''s.
		return value.replace("'", "''");
	}

	// SQL 식별자(테이블명, 컬럼명)를 큰따옴표로 감싸고 내부 큰따옴표를 이스케이프
	private static String quoteSqlIdentifier(String name){
		if(name == null) return null;
		// Wraps the name in double quotes and doubles any inner ones; for example, a"b becomes
		// "a""b".
		return "\""+name.replace("\"", "\"\"")+"\"";
	}

	/**
	 * Turns one server row into an INSERT, UPDATE or DELETE for the user table, chosen by its
	 * FLAG. Every key other than FLAG and PROC_TIME becomes a column, and every value a quoted
	 * text literal. An unknown FLAG leaves the result empty.
	 */
	private String getSQL(String tableName, JSONObject dataObj, SyncDatabaseHelper database){
		
		String sql = new String();
		
		int rowCount = 0;
	        
				try {
					
					// Refreshes primaryKey for this table; the statements built below depend on
					// it.
					getTableColumnNames(database.query(getTableColumnNameSQL(tableName)));
					
					
					// The key value is read with getInt, so a non-integer key throws a
					// JSONException, which is printed and leaves rowCount at 0.
					String selectSql = "select count(*) from "+quoteSqlIdentifier(tableName)+" where "+quoteSqlIdentifier(primaryKey)+"="+dataObj.getInt(primaryKey);
					
					System.out.println("selectSql : "+selectSql);
					
					
					JSONObject obj = database.query(selectSql);
					
					// Row count for that key, used below to turn an insert of an existing row into
					// an update.
					rowCount = Integer.parseInt(obj.getJSONArray("result").getJSONObject(0).getString("count(*)"));
					
					 
			        
			        System.out.println("count(*) : "+obj);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		
	        @SuppressWarnings("rawtypes")
			Iterator keyIterator = dataObj.keys();

	        String type = JsonHelper.getJsonString(dataObj, "FLAG");
	        
	        // 이미 존재하는 행에 대한 삽입은 갱신으로 처리
	        if (rowCount != 0) {	        
		        // For example, {"id":5,"name":"A","FLAG":"I"} where row 5 exists becomes UPDATE
		        // "t" SET "id"='5', "name"='A' WHERE "id"='5', with columns in key order.
		        if (JsonHelper.getJsonString(dataObj, "FLAG").equals("I")) {
		                type = "U";
		        }
	        }
	        
	        System.out.println("type : "+type);

	        StringBuffer columnValues = new StringBuffer();
	        StringBuffer insertColumns = new StringBuffer();
	        StringBuffer insertValues = new StringBuffer();
	        
	        JSONArray arr = new JSONArray();
	        // Column order follows the object's key iteration order.
	        while (keyIterator.hasNext()) {
	        	String name = keyIterator.next().toString();
	        	if (!name.equals("FLAG") && !name.equals("PROC_TIME")) arr.put(name);
	        }

	        for (int j=0; j< arr.length(); j++) {
		        String key;
				try {
					key = JsonHelper.getJsonString(arr, j);
					
					String value = escapeSqlValue(JsonHelper.getJsonString(dataObj, key));
					
					if (key.equals("FLAG") || key.equals("PROC_TIME")) continue;
					else {
						String column = quoteSqlIdentifier(key);
						// The last column gets no trailing comma or AND.
						if(j== arr.length()-1) {
							if (type.equals("I")) {
								insertColumns.append(""+column+" ");
								insertValues.append("'"+value+"' ");
							} else if (type.equals("U")) {
								columnValues.append(""+column+"='"+value+"' ");
							} else if (type.equals("D")) {
								columnValues.append(""+column+"='"+value+"' ");
							}
						} else {
							if (type.equals("I")) {
								insertColumns.append(""+column+", ");							
								insertValues.append("'"+value+"', ");
							} else if (type.equals("U")) {
								columnValues.append(""+column+"='"+value+"', ");
							} else if (type.equals("D")) {
								columnValues.append(""+column+"='"+value+"' AND ");
							}
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
	        
	        // INSERT lists every column, including the key, with quoted values.
	        if (type.equals("I")) {
	        	sql = "INSERT INTO "+quoteSqlIdentifier(tableName)+"( "+insertColumns+" ) VALUES( "+insertValues+" ); ";
	        } else if (type.equals("U")) {
				// UPDATE rewrites all columns and selects the row by the key value as text.
				sql = "UPDATE "+quoteSqlIdentifier(tableName)+" SET "+columnValues+" WHERE "+quoteSqlIdentifier(primaryKey)+"='"+escapeSqlValue(JsonHelper.getJsonString(dataObj, primaryKey))+"'; ";
			} else if (type.equals("D")) {
				// DELETE selects the row by primary key alone; the other column values play no
				// part.
				sql = "DELETE FROM "+quoteSqlIdentifier(tableName)+" WHERE "+quoteSqlIdentifier(primaryKey)+"='"+escapeSqlValue(JsonHelper.getJsonString(dataObj, primaryKey))+"'; ";
			}
		
			return sql;
	}
	
	/**
	 * Applies one server reply, then either ends the run or posts the next URL group. The reply is
	 * expected as {"fspSyncData": {"fspTableInfo": [{tableName, ...}], "<tableName>": [rows with
	 * FLAG]}}. A reply without fspSyncData skips straight to the counter check.
	 */
	private void resultSyncInfo(JSONObject jsonobject, String callbackID) throws JSONException{
		
		SyncDatabaseHelper database = null;
		
		String dbName = syncDbName;
		try{
			
			// A missing file is reported on the callback with code "4".
			if(!isFileCheck(dbName)){
				 JSONObject responseObject = new JSONObject();
				 	
				 responseObject.put(JSON_DATA_NM, "Database File Not Found.");
				 responseObject.put(JSON_CODE_NM, "4");
				 syncResult(responseObject, callbackID);
			}
			
			if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
			else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
		
			database.setLogger(getLogger());
				
			JSONObject datas = JsonHelper.getJsonObject(jsonobject, "fspSyncData");
				
			if(datas != null){
					
				JSONArray fspTableInfo = JsonHelper.getJsonArray(datas, "fspTableInfo");
					
				for(int i=0; i<fspTableInfo.length(); i++){
						
					JSONObject obj = fspTableInfo.getJSONObject(i);
							
					String tableName = JsonHelper.getJsonString(obj, "tableName");
						
					String syncTime = JsonHelper.getJsonString(obj, "syncTime");
						
					String recordCount = JsonHelper.getJsonString(obj, "recordCount");
						
					// The rows for each table are looked up under a key equal to the table name.
					JSONArray syncAr = JsonHelper.getJsonArray(datas, tableName);
						
					for(int j=0; j<syncAr.length(); j++){
						JSONObject syncObj = syncAr.getJSONObject(j);
								
						// Applying a row to the user table fires its change triggers, which log
						// it. The clearing step below removes those entries together with the ones
						// just sent.
						String sql = getSQL(tableName, syncObj, database);
							
						database.exec(sql);
					}
				}
				// Runs only after every table in the reply has been applied.
				syncTableDeleteAndTimeUpdate(database);
			}
			// syncCnt reaches fspInfoUrl's size after the last group's reply. With two URLs, for
			// example, the first reply gives 1 < 2 and posts the second; the second reply gives 2
			// and ends the run with an OK result and no payload.
			if(syncCnt>=fspInfoUrl.length()){
				syncResult(null, callbackID);
			}else{
				JSONArray newAr = new JSONArray();
						
				for(Iterator<?> iterator = fspInfoUrl.keys(); iterator.hasNext(); ){
					newAr.put((String) iterator.next());
				}
				infoCnt++;
				syncDataHttpConnection(newAr.getString(infoCnt), fspInfoUrl.getJSONObject(newAr.getString(infoCnt)), isGZip, callbackID);
			}
		} catch (JSONException e) {}
	}

	
	/**
	 * Empties the change log of every table whose COLUMN_CNT is nonzero and stamps its SYNC_TIME
	 * and CHANGE_TIME with the current local time.
	 */
	private void syncTableDeleteAndTimeUpdate(SyncDatabaseHelper database){
		JSONArray table = new JSONArray();
		
		try {
			JSONArray originTableInfoAr = database.query("SELECT "+SYNC_INFO_COLUMN_TABLENAME+" FROM "+SYNC_INFO_TABLE_NAME+" WHERE "+SYNC_INFO_COLUMN_CNT+" <> 0;").getJSONArray("result");
			
			for(int i=0; i<originTableInfoAr.length(); i++){
				table.put(originTableInfoAr.getJSONObject(i).get(SYNC_INFO_COLUMN_TABLENAME));
			}
			for(int i=0; i<table.length(); i++){
				// Each deleted log row fires the delete info trigger, which stores the count minus
				// one, so COLUMN_CNT ends at 0 once the log is empty.
				database.exec("DELETE FROM fsp_sync_"+table.getString(i)+";");
				
				database.exec("UPDATE "+SYNC_INFO_TABLE_NAME+" SET "+SYNC_INFO_COLUMN_SYNCTIME+"=datetime('now','localtime'), "+SYNC_INFO_COLUMN_CHANGETIME+"=datetime('now','localtime') WHERE "+SYNC_INFO_COLUMN_TABLENAME+"='"+table.getString(i)+"'; ");
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * Sends OK to the callback, with the object as payload when one is given.
	 */
	private FSPResult syncResult(JSONObject resultJsonObject, String callbackID) {
		FSPResult fspResult = null;
		
		if(resultJsonObject == null) fspResult = new FSPResult(OK);
		else fspResult = new FSPResult(OK, resultJsonObject);
		
		sendAsyncResult(callbackID, fspResult);
		
		return fspResult;
	}
	
	/**
	 * Builds the request payloads for startSync, one per distinct sync URL, stores them in
	 * fspInfoUrl keyed by URL and returns them as an array. Only tables that are named in syncInfo
	 * and have COLUMN_CNT <> 0 are included. The URL comes from the syncInfo entry, not from the
	 * info table.
	 */
	private JSONArray getSyncInfoTable(JSONArray syncInfo, String dbName){
		// Reset on every call, so a new run never sees an earlier run's URL groups.
		fspInfoUrl = new JSONObject();
		
		SyncDatabaseHelper database = null;
		if(dbName.equals("")) database = new SyncDatabaseHelper(getActivity(), 1);
		else database = new SyncDatabaseHelper(getActivity(), dbName, 1);
		
		database.setLogger(getLogger());
		
		String sql = "SELECT "+SYNC_INFO_COLUMN_TABLENAME+", "+SYNC_INFO_COLUMN_SYNCURL+" FROM "+SYNC_INFO_TABLE_NAME+" WHERE "+SYNC_INFO_COLUMN_CNT+" <> 0;";
		
		JSONArray rowArr = new JSONArray();  
		
		try {
			rowArr = database.query(sql).getJSONArray("result");
		} catch (JSONException e1) {
			e1.printStackTrace();
		} 
		// null means no table has pending log rows at all; startSync then sends the isFSPTableInfo
		// request.
		if(rowArr.length() == 0){
			return null;
		}
		JSONObject jo = new JSONObject();
		JSONArray tmpAr = new JSONArray();
		
		try {
			if(rowArr.length()>0){
			// jo maps each table name to its URL, and tmpAr keeps the matching names in syncInfo
			// order; for example, A→u1, B→u2, C→u1 gives tmpAr [A,B,C].
			for(int i=0; i<syncInfo.length(); i++){
					JSONObject info = JsonHelper.getJsonObject(syncInfo, i);
					String syncUrl = JsonHelper.getJsonString(info, "syncURL");
					String tableName = JsonHelper.getJsonString(info, "tableName");
					for(int j=0; j<rowArr.length(); j++){
						if(JsonHelper.getJsonString(rowArr.getJSONObject(j), SYNC_INFO_COLUMN_TABLENAME).equals(tableName)){
							
							jo.put(tableName, syncUrl);
							tmpAr.put(tableName);
						}
					}
				}
				}
		} catch (JSONException e) {e.printStackTrace();}
		// jo -> 테이블명 : 테이블에 설정 된 URL
		
		JSONObject table = jo;
		JSONObject joUrl = new JSONObject();
		JSONArray urlAr = new JSONArray();
		
		// table is the same object as jo, so grouped names are also removed from jo. With A→u1,
		// B→u2, C→u1, A yields u1 → [A,C], B yields u2 → [B], and the loop stops once the map is
		// empty.
		for(int i=0; i<tmpAr.length(); i++){
			try {
				if(tmpAr.length() <= 0) break;
				String url = JsonHelper.getJsonString(jo, tmpAr.getString(i));
		
				if (table.length()<=0) break;
				
					JSONArray arr = new JSONArray();
					
					JSONArray arrkey = new JSONArray();
					for(Iterator<?> iterator = table.keys(); iterator.hasNext(); ){
						arrkey.put((String)iterator.next());
					}
					
					for(int f=0; f<table.length(); f++){
						String key = arrkey.getString(f);
						if(url.equals(JsonHelper.getJsonString(table, key))){
							arr.put(key);
						}
					}
					
					if(arr.length()>0){
						for(int k=0; k<arr.length(); k++){
							table.remove(arr.getString(k));
						}
					}
					// joUrl maps each URL to its table names, and urlAr keeps the URLs in
					// first-seen order.
					joUrl.put(url, arr); // (url -> key, 테이블명 배열 -> value)

					urlAr.put(url);
			} catch (JSONException e) {e.printStackTrace();}
		}
		
		JSONArray dataAr = new JSONArray();
		
		// Each URL's payload is {"fspTableInfo": [...], "<table>": [log rows], ...}.
		for(int i=0; i<urlAr.length(); i++){
			try {
				String url = urlAr.getString(i);
				
				JSONArray arr = JsonHelper.getJsonArray(joUrl, url);
				
				JSONArray arrTableInfo = new JSONArray();
				for(int j=0;j<arr.length(); j++){
					String tableName = arr.getString(j);
					
					 StringBuffer sb = new StringBuffer();
				     // Takes the table's stored SYNC_TIME and COLUMN_CNT, which are sent as
				     // syncTime and recordCount.
				     sb.append("SELECT "+SYNC_INFO_COLUMN_SYNCTIME+",");
				     sb.append(SYNC_INFO_COLUMN_CNT+", "+SYNC_INFO_COLUMN_SYNCTIMEVALUE+" FROM "+SYNC_INFO_TABLE_NAME);
				     sb.append(" WHERE "+SYNC_INFO_COLUMN_CNT+" <> 0 AND "+SYNC_INFO_COLUMN_TABLENAME+"='"+tableName+"';");
				     
				     JSONObject infoObj= database.query(sb.toString());
				     JSONArray infoArr = JsonHelper.getJsonArray(infoObj, "result");
				     
				     for(int k=0; k<infoArr.length(); k++){
				    	 String syncTime = JsonHelper.getJsonString(infoArr.getJSONObject(k), SYNC_INFO_COLUMN_SYNCTIME);
						 String recordCount = JsonHelper.getJsonString(infoArr.getJSONObject(k), SYNC_INFO_COLUMN_CNT); // (추가한 레코드 수 - 삭제한 레코드 수) 반영
						 
						 JsonHelper.getJsonString(infoArr.getJSONObject(k), SYNC_INFO_COLUMN_SYNCTIMEVALUE);
						 
						 JSONObject tableInfo = new JSONObject();
						 tableInfo.put("tableName",tableName);
						 tableInfo.put("syncTime",syncTime);
						 tableInfo.put("recordCount",recordCount);
						 
						 arrTableInfo.put(tableInfo);
				     }
				}
				
				JSONObject syncData = new JSONObject();
				for(int j=0; j<arrTableInfo.length(); j++){
					String tableName = JsonHelper.getJsonString(arrTableInfo.getJSONObject(j), "tableName");
					
					JSONArray tmp = new JSONArray();
					// Sends every logged row of the shadow table together with its FLAG.
					JSONArray arrData = JsonHelper.getJsonArray(database.query("SELECT * FROM fsp_sync_"+tableName+" ;"), "result");
					
					for(int k=0; k<arrData.length(); k++){
						JSONObject row = arrData.getJSONObject(k);
						if(row.getString("PROC_TIME")!=null){
							// PROC_TIME is sent in yyyyMMddHHmmss form, while syncTime keeps the
							// stored format.
							row.put("PROC_TIME", getDateFormatter(row.getString("PROC_TIME")));
						}
						tmp.put(row);
					}
					syncData.put(tableName, tmp);
				}
				syncData.put("fspTableInfo", arrTableInfo);
				dataAr.put(syncData);
				
				// The insertion order here becomes the request order in startSync and
				// resultSyncInfo.
				fspInfoUrl.put(url, syncData);
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return dataAr;
	}
	
	/**
	 * 동기화 데이터를 서버로 전송하고 응답을 처리한다.
	 * @param syncURL	 
	 */	
	private void syncDataHttpConnection(String syncURL, JSONObject dataObject, boolean isGzippedData, String callbackID) {
		URL requestURL = null;
		
		try {
			// A malformed URL reports code "5" and stops the chain without contacting the server.
			requestURL = new URL(syncURL);
		} catch (MalformedURLException e) {
			JSONObject responseObject = new JSONObject();
			try {
				responseObject.put(JSON_DATA_NM, "Invalid HTTP URL");
				responseObject.put(JSON_CODE_NM, "5");
				syncResult(responseObject, callbackID);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			return;
		}
		
		// Progress Dialog를 생성한다.
		openDialog(getActivity(), "Database Sync", "Wait");
		
		try {			
			
			
			System.out.println("connection open");
			
			// Posts the JSON payload, optionally gzip-compressed, and reads the reply as UTF-8
			// text.
			connection = (HttpURLConnection)requestURL.openConnection();			
			connection.addRequestProperty("Accept", "text/xml,text/html,application/xml,application/xhtml+xml,text/html;q=0.9,text/plain;q=0.8,image/png,*/*;q=0.5");
			
	
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			// Only the connect timeout is set, taken from getHttpTimeout().
			connection.setConnectTimeout(getHttpTimeout());
			connection.setAllowUserInteraction(false);
			connection.setRequestMethod("POST");
			if(isGzippedData) {
				connection.addRequestProperty("Content-Encoding", "gzip");
			}
			connection.addRequestProperty("Content-Type", "application/json");
			connection.connect();
	
			String jsonString = "";
			if(dataObject != null) {
				jsonString = dataObject.toString();				
			}
			
			String encoding = "utf-8";
			
			OutputStream out = null;
			
			// With gzip, the bytes pass through a GZIPOutputStream. Closing it below writes the
			// gzip trailer, so the close must come before the response is read.
			if(isGzippedData) {
				out = new GZIPOutputStream(connection.getOutputStream());
			}else {
				out = connection.getOutputStream(); 
			}
			
			byte[] jsonBytes = null;
		    try {
		    	jsonBytes = jsonString.getBytes(encoding);
		    } catch (UnsupportedEncodingException e) {
		      new StringBuffer("Invalid encoding [")
		      .append(encoding)
		      .append("()]");
		    }
			
			out.write(jsonBytes);
	
			out.flush();
			out.close();
	
			StringBuffer responseBody = new StringBuffer();
			
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				InputStream in = connection.getInputStream();		
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
				String line = null;
				
				// Line breaks are dropped before the reply is parsed as JSON.
				while((line = reader.readLine()) != null){
					responseBody.append(line);
				}		    	
				reader.close();
				in.close();		
				connection.disconnect();  
				
				// 보내진 데이터 개수와 응답받은 데이터 개수를 비교하기 위함
				if(fspInfoUrl.length() != syncCnt) syncCnt++;
				
				// syncCnt is raised only while it is below the number of URL groups, so with an
				// empty fspInfoUrl it stays 0 and resultSyncInfo ends after this reply.
				resultSyncInfo(new JSONObject(responseBody.toString()), callbackID);
			}else{
				// A non-200 status ends the chain with an ERROR result "HTTP <status>"; groups not
				// yet sent are skipped.
				sendAsyncResult(callbackID, new FSPResult(ERROR, "HTTP "+connection.getResponseCode()));
				connection.disconnect();
			}
			
		    
		} catch(IOException e) {
			// connection error 
			e.printStackTrace();
			// A network failure ends the chain with the exception message as an ERROR result.
			connection.disconnect();
			sendAsyncResult(callbackID, new FSPResult(ERROR, e.getMessage()));
		} catch (JSONException e) {
			// A reply that is not a JSON object ends the chain with an ERROR result.
			e.printStackTrace();
			sendAsyncResult(callbackID, new FSPResult(ERROR, e.getMessage()));
		}
    }   
	
	/**
	 * Configures a non-cancelable horizontal progress dialog. syncDataHttpConnection passes
	 * "Database Sync" as the message and "Wait" as the title.
	 */
	void openDialog(Context con, String message, String title) {		
		
		progressDialog = new ProgressDialog(con);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setCancelable(false);
	}
	
}
