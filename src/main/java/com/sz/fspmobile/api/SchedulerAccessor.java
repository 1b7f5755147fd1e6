/*
 * Reads, writes and deletes events in the Android calendar content provider, translating between
 * JSON objects and provider rows. query turns parallel condKeys, condValues and condOp arrays into
 * a parameterised selection, checking every column, conjunction and operator against fixed sets,
 * then hands the cursor to fetch, which pages through it and turns each row into a JSON object
 * with dates formatted by a SimpleDateFormat. save sends an event to insert when it has no _id and
 * to update otherwise; both build their values through getContentValues, which fills defaults for
 * absent fields. The provider URI is chosen once in the constructor and shared by every call.
 */
package com.sz.fspmobile.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.util.AppDataUtility;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulerAccessor {

	private static final String CALENDAR_URI_7 = "content://calendar/events";
	private static final String CALENDAR_URI_8 = "content://com.android.calendar/events";

	/**
	 * Set in the constructor from the SDK level and used by query, insert, update and delete
	 * alike.
	 */
	private Uri calUri = null;

	private Context context = null;
	
	public static final String COL_ID = "_id";
	public static final String COL_DT_START = "dtstart";
	public static final String COL_DT_END = "dtend";
	public static final String COL_TITLE = "title";
	public static final String COL_CALENDAR_ID = "calendar_id";
	public static final String COL_EVENT_LOCATION = "eventLocation";
	public static final String COL_EVENT_STATUS = "eventStatus";
	public static final String COL_DESCRIPTION = "description";
	public static final String COL_DURATION = "duration";
	public static final String COL_ALL_DAY = "allDay";
	public static final String COL_VISIBILITY = "visibility";
	public static final String COL_TRANSPARENCY = "transparency";
	public static final String COL_HAS_ALARM = "hasAlarm";
	public static final String COL_SELF_ATTENDEE_STATUS = "selfAttendeeStatus";
	public static final String COL_EVENT_TIMEZONE = "eventTimezone";
	public static final String COL_HAS_EXTENDED_PROPERTIES = "hasExtendedProperties";
	public static final String COL_HTML_URI = "htmlUri";
	public static final String COL_COMMENTS_URI = "commentsUri";
	public static final String COL_RRULE = "rrule";
	public static final String COL_RDATE = "rdate";
	public static final String COL_EXRULE = "exrule";
	public static final String COL_EXDATE = "exdate";
	public static final String COL_LAST_DATE = "lastDate";
	public static final String COL_HAS_ATTENDEE_DATA = "hasAttendeeData";
	public static final String COL_ORIGINAL_INSTANCE_TIME = "originalInstanceTime";
	public static final String COL_ORIGINAL_ALL_DAY = "originalAllDay";
	public static final String COL_ORGANIZER = "organizer";
	public static final String COL_DELETED = "deleted";
	public static final String COL_GUESTS_CAN_MODIFY = "guestsCanModify";
	public static final String COL_GUESTS_CAN_INVITE_OTHERS = "guestsCanInviteOthers";
	public static final String COL_GUESTS_CAN_SEE_GUESTS = "guestsCanSeeGuests";
	
	/**
	 * Used by getFetchColumns when the caller gives no column list or starts it with "*"; it holds
	 * 26 of the 31 column constants, leaving out visibility, transparency, htmlUri, commentsUri
	 * and deleted.
	 */
	public static final String[] allColumns = new String[] {
		COL_ID, COL_CALENDAR_ID, COL_DT_START, COL_DT_END, COL_TITLE, COL_EVENT_LOCATION, COL_EVENT_STATUS, 
		COL_EVENT_TIMEZONE, COL_DESCRIPTION, COL_DURATION, COL_ALL_DAY, COL_HAS_ALARM, COL_SELF_ATTENDEE_STATUS, 
		COL_HAS_EXTENDED_PROPERTIES, COL_RRULE, COL_RDATE, COL_EXRULE, COL_EXDATE, COL_LAST_DATE,
		COL_HAS_ATTENDEE_DATA, COL_ORGANIZER, COL_ORIGINAL_ALL_DAY, COL_ORIGINAL_INSTANCE_TIME,
		COL_GUESTS_CAN_MODIFY, COL_GUESTS_CAN_INVITE_OTHERS, COL_GUESTS_CAN_SEE_GUESTS
	};
	
	/**
	 * Whitelist of every column constant: condition keys outside it make query throw, and
	 * requested fetch columns outside it are dropped from the projection, so caller-supplied names
	 * reach the selection text only when they match an entry here.
	 */
	private static final Set<String> knownColumns = new HashSet<String>(Arrays.asList(
		COL_ID, COL_DT_START, COL_DT_END, COL_TITLE, COL_CALENDAR_ID, COL_EVENT_LOCATION, COL_EVENT_STATUS,
		COL_DESCRIPTION, COL_DURATION, COL_ALL_DAY, COL_VISIBILITY, COL_TRANSPARENCY, COL_HAS_ALARM,
		COL_SELF_ATTENDEE_STATUS, COL_EVENT_TIMEZONE, COL_HAS_EXTENDED_PROPERTIES, COL_HTML_URI,
		COL_COMMENTS_URI, COL_RRULE, COL_RDATE, COL_EXRULE, COL_EXDATE, COL_LAST_DATE,
		COL_HAS_ATTENDEE_DATA, COL_ORIGINAL_INSTANCE_TIME, COL_ORIGINAL_ALL_DAY, COL_ORGANIZER,
		COL_DELETED, COL_GUESTS_CAN_MODIFY, COL_GUESTS_CAN_INVITE_OTHERS, COL_GUESTS_CAN_SEE_GUESTS
	));

	/**
	 * Compared after the operator is trimmed, upper-cased and its inner whitespace collapsed, so "
	 * not   like " matches "NOT LIKE".
	 */
	private static final Set<String> comparisonOperators = new HashSet<String>(Arrays.asList(
		"=", "==", "!=", "<>", "<", "<=", ">", ">=", "LIKE", "NOT LIKE"
	));

	public static final String OPTION_DATE_FORMAT = "dateFormat";
	
	private FSPApiLogger logger = null;
	
	public SchedulerAccessor(Context context, FSPApiLogger logger) {
		this.context = context;
		this.logger = logger;

		// Only SDK level exactly 7 gets the older authority; every other level, lower or higher,
		// uses the com.android.calendar authority.
		if (Build.VERSION.SDK_INT == 7) {
			calUri = Uri.parse(CALENDAR_URI_7);
		} else {
			calUri = Uri.parse(CALENDAR_URI_8);
		}
	}

	public JSONArray query(JSONArray columns, JSONObject options) throws Exception{

		HashMap<String, Boolean> fetchColumns = getFetchColumns(columns);

		// Passed straight to fetch, which treats startPos as the number of rows to skip and a
		// fetchSize of zero or less as no limit.
		int startPos = JsonHelper.getJsonInt(options, "startPos");
		int fetchSize = JsonHelper.getJsonInt(options, "fetchSize");

		JSONArray condKeys   = JsonHelper.getJsonArray(options, "condKeys");
		JSONArray condValues = JsonHelper.getJsonArray(options, "condValues");
		JSONArray condOps    = JsonHelper.getJsonArray(options, "condOp");

		String condDateFormat = JsonHelper.getJsonStringNull(options, "condDateFormat");
		String dateFormat = JsonHelper.getJsonStringNull(options, "dateFormat");

		// yyyyMMddHHmmss is used for both parsing conditions and formatting results unless the
		// options override it; condDateFormat falls back to whatever dateFormat ends up being, not
		// to the fixed pattern.
		if (dateFormat == null) {
			dateFormat = "yyyyMMddHHmmss";
		}
		if (condDateFormat == null) {
			condDateFormat = dateFormat;
		}
		
		// Both formatters use the device's default time zone, so the same text maps to different
		// instants on devices in different zones.
		SimpleDateFormat sdf = getSimpleDateFormat(dateFormat);
		SimpleDateFormat condSdf = getSimpleDateFormat(condDateFormat);
		
		StringBuffer selection = new StringBuffer();
		
		ArrayList<String> strValues = null;
		String tmpKey = null;
		String tmpValue = null;
		String tmpOp = null;

		strValues = new ArrayList<String>();

		// Conditions apply only when both keys and values are non-empty; keys drive the loop, so a
		// values array shorter than the keys makes getString throw a JSONException out of query.
		if (condKeys != null && condKeys.length()>0 && condValues != null && condValues.length()>0) {
			String tmpConjunction = "AND";
			for (int i = 0; i < condKeys.length(); i++) {
				tmpKey = condKeys.getString(i);
				// A blank key skips its whole position, value and operator included, because the
				// index i still advances.
				if (tmpKey == null || tmpKey.equals("")) {
					continue;
				}
				
				// a key may carry the conjunction after ';', e.g. "title;OR"
				if (tmpKey.indexOf(";") != -1) {
					// For "dtstart;or" the conjunction becomes "OR" and the key "dtstart"; a key
					// with no ';' resets the conjunction to AND, so it never carries over from the
					// previous key.
					tmpConjunction = tmpKey.substring(tmpKey.indexOf(";")+1).trim().toUpperCase(Locale.US);
					tmpKey = tmpKey.substring(0, tmpKey.indexOf(";"));
				} else {
					tmpConjunction = "AND";
				}
				tmpKey = tmpKey.trim();
				if (!knownColumns.contains(tmpKey)) {
					throw new IllegalArgumentException("Unknown column: " + tmpKey);
				}
				if (!tmpConjunction.equals("AND") && !tmpConjunction.equals("OR")) {
					throw new IllegalArgumentException("Unknown conjunction: " + tmpConjunction);
				}
				// The conjunction joins this condition to the one before it, so on the first
				// condition it is validated but never written.
				if (selection.length() > 0) {
					selection.append(" ").append(tmpConjunction).append(" ");
				}
				tmpValue = condValues.getString(i);
				// An empty or missing operator entry becomes "=".
				if (condOps != null && condOps.length()>=i) {
					tmpOp = condOps.optString(i);
					if (tmpOp == null || tmpOp.equals("")) {
						tmpOp = "=";
					}
				}
				if (tmpOp == null) {
					tmpOp = "=";
				}
				tmpOp = tmpOp.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
				if (!comparisonOperators.contains(tmpOp)) {
					throw new IllegalArgumentException("Unknown operator: " + tmpOp);
				}
				// Example: keys ["title", "dtstart;OR"] with operators ["LIKE", ">="] build "title
				// LIKE ?  OR dtstart >= ? "; only whitelisted column and operator text enters the
				// string, while every value is bound through a placeholder.
				selection.append(tmpKey).append(" ").append(tmpOp).append(" ? ");

				// Start and end conditions are parsed with the condition format through
				// AppDataUtility.getTime and bound as the decimal text of the result, because the
				// provider stores these columns as numbers rather than in the caller's text
				// format.
				if (tmpKey.equals(COL_DT_START)) {
					strValues.add(String.valueOf(AppDataUtility.getTime(tmpValue, condSdf)));
				} else if (tmpKey.equals(COL_DT_END)) {
					strValues.add(String.valueOf(AppDataUtility.getTime(tmpValue, condSdf)));
				} else {
					strValues.add(tmpValue);
				}
			}
		}

		
		// Each condition adds exactly one value, so the argument order matches the order of the
		// placeholders.
		String[] selectionArgs = new String[strValues.size()];
		strValues.toArray(selectionArgs);

		// Requested names outside knownColumns are dropped silently here, unlike unknown condition
		// keys, which throw.
		ArrayList<String> projectionList = new ArrayList<String>();
		for (Iterator<String> iter = fetchColumns.keySet().iterator(); iter.hasNext();) {
			String column = iter.next();
			if (knownColumns.contains(column)) {
				projectionList.add(column);
			}
		}
		String[] projection = new String[projectionList.size()];
		projectionList.toArray(projection);
		
		// Rows come back ordered by start time so that startPos and fetchSize page through them in
		// a stable order; the cursor is closed once fetch has copied the rows out.
		Cursor cursor = context.getContentResolver().query(calUri, projection, selection.toString(), selectionArgs, COL_DT_START + " ASC");
		JSONArray fetchResult = fetch(cursor, fetchColumns, startPos, fetchSize, sdf);
		cursor.close();

		return fetchResult;
    }
	
   
	
	/**
	 * startPos counts rows to skip: with 10 rows, startPos 3 and fetchSize 4, the cursor is placed
	 * on index 2, the first moveToNext lands on index 3, and rows 3 to 6 are returned.
	 */
	private JSONArray fetch(Cursor cursor, HashMap<String, Boolean> fetchColumns, int startPos, int fetchSize, SimpleDateFormat sdf) {

		JSONArray array = new JSONArray();
		int count = cursor.getCount();
		// An empty cursor, or a startPos past the last row, yields an empty array rather than
		// null.
		if (count <= 0) {
			return array;
		}
		
		if (startPos > 0) {
			if (count < startPos) {
				return array;
			}
			cursor.moveToPosition(startPos - 1);
		}
		
		JSONObject obj = null;
		
		int fetchCnt = 0;
		// moveToNext runs before the limit test, so the cursor advances once more after the limit
		// is reached, which is harmless since the loop then ends.
		while (cursor.moveToNext() && (fetchSize <= 0 || fetchCnt != fetchSize)) {
			obj = new JSONObject();
			try {
				// _id and calendar_id are written unconditionally because getFetchColumns always
				// adds them, so they are always in the projection and getColumnIndex finds them.
				obj.put(COL_ID,          cursor.getString( cursor.getColumnIndex(COL_ID)));
				obj.put(COL_CALENDAR_ID, cursor.getString( cursor.getColumnIndex(COL_CALENDAR_ID)));
				
				// Every other column is read only when it was requested; start, end and lastDate
				// are formatted with the result formatter, originalInstanceTime is returned as a
				// raw long, and flag columns are read as ints.
				if(isFectch(fetchColumns, COL_ALL_DAY))                  obj.put(COL_ALL_DAY,               cursor.getString( cursor.getColumnIndex(COL_ALL_DAY)));
				if(isFectch(fetchColumns, COL_DT_START))                 obj.put(COL_DT_START,              AppDataUtility.getDateTimeString(sdf, (cursor.getLong( cursor.getColumnIndex(COL_DT_START)))));
				if(isFectch(fetchColumns, COL_DT_END))                   obj.put(COL_DT_END,                AppDataUtility.getDateTimeString(sdf, (cursor.getLong(cursor.getColumnIndex(COL_DT_END)))));
				if(isFectch(fetchColumns, COL_COMMENTS_URI))             obj.put(COL_COMMENTS_URI,          cursor.getString( cursor.getColumnIndex(COL_COMMENTS_URI)));
				if(isFectch(fetchColumns, COL_DELETED))                  obj.put(COL_DELETED,               cursor.getInt( cursor.getColumnIndex(COL_DELETED)));
				if(isFectch(fetchColumns, COL_DESCRIPTION))              obj.put(COL_DESCRIPTION,           cursor.getString( cursor.getColumnIndex(COL_DESCRIPTION)));
				if(isFectch(fetchColumns, COL_TITLE))                    obj.put(COL_TITLE,                 cursor.getString( cursor.getColumnIndex(COL_TITLE)));
				if(isFectch(fetchColumns, COL_DURATION))                 obj.put(COL_DURATION,              cursor.getString( cursor.getColumnIndex(COL_DURATION)));
				if(isFectch(fetchColumns, COL_EVENT_LOCATION))           obj.put(COL_EVENT_LOCATION,        cursor.getString( cursor.getColumnIndex(COL_EVENT_LOCATION)));
				if(isFectch(fetchColumns, COL_EVENT_STATUS))             obj.put(COL_EVENT_STATUS,          cursor.getInt( cursor.getColumnIndex(COL_EVENT_STATUS)));
				if(isFectch(fetchColumns, COL_EVENT_TIMEZONE))           obj.put(COL_EVENT_TIMEZONE,        cursor.getString( cursor.getColumnIndex(COL_EVENT_TIMEZONE)));
				if(isFectch(fetchColumns, COL_EXDATE))                   obj.put(COL_EXDATE,                cursor.getString( cursor.getColumnIndex(COL_EXDATE)));
				if(isFectch(fetchColumns, COL_EXRULE))                   obj.put(COL_EXRULE,                cursor.getString( cursor.getColumnIndex(COL_EXRULE)));
				if(isFectch(fetchColumns, COL_RDATE))                    obj.put(COL_RDATE,                 cursor.getString( cursor.getColumnIndex(COL_RDATE)));
				if(isFectch(fetchColumns, COL_RRULE))                    obj.put(COL_RRULE,                 cursor.getString( cursor.getColumnIndex(COL_RRULE)));
				if(isFectch(fetchColumns, COL_GUESTS_CAN_INVITE_OTHERS)) obj.put(COL_GUESTS_CAN_INVITE_OTHERS,  cursor.getInt( cursor.getColumnIndex(COL_GUESTS_CAN_INVITE_OTHERS)));
				if(isFectch(fetchColumns, COL_GUESTS_CAN_MODIFY))        obj.put(COL_GUESTS_CAN_MODIFY,          cursor.getInt( cursor.getColumnIndex(COL_GUESTS_CAN_MODIFY)));
				if(isFectch(fetchColumns, COL_GUESTS_CAN_SEE_GUESTS))    obj.put(COL_GUESTS_CAN_SEE_GUESTS,      cursor.getInt( cursor.getColumnIndex(COL_GUESTS_CAN_SEE_GUESTS)));
				if(isFectch(fetchColumns, COL_HAS_ALARM))                obj.put(COL_HAS_ALARM,             cursor.getInt( cursor.getColumnIndex(COL_HAS_ALARM)));
				if(isFectch(fetchColumns, COL_HAS_ATTENDEE_DATA))        obj.put(COL_HAS_ATTENDEE_DATA,     cursor.getInt( cursor.getColumnIndex(COL_HAS_ATTENDEE_DATA)));
				if(isFectch(fetchColumns, COL_HAS_EXTENDED_PROPERTIES))  obj.put(COL_HAS_EXTENDED_PROPERTIES,   cursor.getInt( cursor.getColumnIndex(COL_HAS_EXTENDED_PROPERTIES)));
				if(isFectch(fetchColumns, COL_HTML_URI))                 obj.put(COL_HTML_URI,                  cursor.getString( cursor.getColumnIndex(COL_HTML_URI)));
				if(isFectch(fetchColumns, COL_LAST_DATE))                obj.put(COL_LAST_DATE,         AppDataUtility.getDateTimeString(sdf, (cursor.getLong( cursor.getColumnIndex(COL_LAST_DATE)))));
				if(isFectch(fetchColumns, COL_ORGANIZER))                obj.put(COL_ORGANIZER,                 cursor.getString( cursor.getColumnIndex(COL_ORGANIZER)));
				if(isFectch(fetchColumns, COL_ORIGINAL_ALL_DAY))         obj.put(COL_ORIGINAL_ALL_DAY,          cursor.getInt( cursor.getColumnIndex(COL_ORIGINAL_ALL_DAY)));
				if(isFectch(fetchColumns, COL_ORIGINAL_INSTANCE_TIME))   obj.put(COL_ORIGINAL_INSTANCE_TIME,   cursor.getLong( cursor.getColumnIndex(COL_ORIGINAL_INSTANCE_TIME)));
				if(isFectch(fetchColumns, COL_SELF_ATTENDEE_STATUS))     obj.put(COL_SELF_ATTENDEE_STATUS,      cursor.getInt( cursor.getColumnIndex(COL_SELF_ATTENDEE_STATUS)));
				

			} catch(JSONException e) {
				// The object filled up to the failing put is still counted and appended below.
				logger.writeException("SchedulerAccessor#fetch", e);
			}

			fetchCnt++;
			array.put(obj);
		}

		return array;
	}


	/**
	 * An event with an empty _id is inserted and anything else updates that row; the result is the
	 * new row id from insert but the number of rows changed from update, and -1 from either on
	 * failure.
	 */
	public long save(JSONObject event, JSONObject option) {
		String id = JsonHelper.getJsonString(event, COL_ID);
		if (id.equals("")) {
			return insert(event, option);
		} else {
			return update(id, event, option);
		}
	}

	private long insert(JSONObject event, JSONObject option) {
		ContentValues cv = getContentValues(event, option);
		long id = -1;
		try {
			Uri uri = context.getContentResolver().insert(
					calUri, cv);
			// parseId reads the last path segment of the returned URI; any exception from the
			// insert or from parsing is logged and leaves -1.
			id = ContentUris.parseId(uri);
		} catch(Exception e) {
			logger.writeException("SchedulerAccessSdk5#insert", e);
		}
		return id;
	}

	private int update(String id, JSONObject event, JSONObject option) {
		ContentValues cv = getContentValues(event, option);

		int updated = -1;
		try {
			// The row is matched by _id with the id bound as an argument; an id matching no row
			// returns 0, not -1.
			updated = context.getContentResolver().update(
					calUri, 
					cv, 
					COL_ID + " = ?", new String[] {id});
		} catch(Exception e) {
			logger.writeException("SchedulerAccessSdk5#update", e);
		}

		return updated;
	}

	/**
	 * Builds the same full set of values for insert and update, so an update also resets every
	 * flag the event omits to its default. Text fields and dates are written only when present,
	 * whereas calendar id, time zone, the flags and deleted are always written.
	 */
	private ContentValues getContentValues(JSONObject event, JSONObject option) {
		
		// Dates are parsed with the option's dateFormat, or yyyyMMddHHmmss, in the device time
		// zone, mirroring the result format of query.
		String dateFormat = JsonHelper.getJsonStringNull(option, "dateFormat");
		if (dateFormat == null) {
			dateFormat = "yyyyMMddHHmmss";
		}
		
		SimpleDateFormat sdf = getSimpleDateFormat(dateFormat);
		
		ContentValues cv = new ContentValues();

		//CALENDER_ID
		String calendarId = JsonHelper.getJsonStringNull(event, COL_CALENDAR_ID);
		if (calendarId != null) {
			cv.put(COL_CALENDAR_ID, calendarId);
		} else {
			// When the event gives no calendar id the fixed value 3 is stored, as an integer
			// rather than the string stored when one is given.
			cv.put(COL_CALENDAR_ID, 3);
		}
		
		//TIMEZONE
		String timezoneId = JsonHelper.getJsonStringNull(event, COL_EVENT_TIMEZONE);
		if (timezoneId != null) {
			cv.put(COL_EVENT_TIMEZONE, timezoneId);
		} else {
			cv.put(COL_EVENT_TIMEZONE, "Asia/Seoul");
		}
		//TITLE
		String title = JsonHelper.getJsonStringNull(event, COL_TITLE);
		if (title != null) {
			cv.put(COL_TITLE, title);
		}
		
		//LOCATION
		String location = JsonHelper.getJsonStringNull(event, COL_EVENT_LOCATION);
		if (location != null) {
			cv.put(COL_EVENT_LOCATION, location);
		}
		
		//DESCRIPTION
		String description = JsonHelper.getJsonStringNull(event, COL_DESCRIPTION);
		if (description != null) {
			cv.put(COL_DESCRIPTION, description);
		}
		
		//DTSTART
		String start = JsonHelper.getJsonStringNull(event, "dtstart");
		if (start != null) {
			cv.put(COL_DT_START, AppDataUtility.getTime(start, sdf));
		}
		
		//DTEND
		String end = JsonHelper.getJsonStringNull(event, "dtend");
		if (end != null) {
			cv.put(COL_DT_END, AppDataUtility.getTime(end, sdf));
		}
		
		//ALLDAY
		String allDay = JsonHelper.getJsonString(event, COL_ALL_DAY);
		// Only the exact string "1" sets the flag; an absent, empty or any other value stores 0.
		// The next five flags follow the same rule.
		if (allDay != null && allDay.equals("1")) {
			cv.put(COL_ALL_DAY, 1);
		} else {
			cv.put(COL_ALL_DAY, 0);
		}
		
		//SELFATTENDEESTATUS
		String selfAttendeeStatus = JsonHelper.getJsonString(event, COL_SELF_ATTENDEE_STATUS);
		if (selfAttendeeStatus != null && selfAttendeeStatus.equals("1")) {
			cv.put(COL_SELF_ATTENDEE_STATUS, 1);
		} else {
			cv.put(COL_SELF_ATTENDEE_STATUS, 0);
		}
		
		//HASALARM
		String hasAlarm = JsonHelper.getJsonString(event, COL_HAS_ALARM);
		if (hasAlarm != null && hasAlarm.equals("1")) {
			cv.put(COL_HAS_ALARM, 1);
		} else {
			cv.put(COL_HAS_ALARM, 0);
		}
		
		//HASEXTENDEDPROPERTIES
		String hasExtendedProperties = JsonHelper.getJsonString(event, COL_HAS_EXTENDED_PROPERTIES);
		if (hasExtendedProperties != null && hasExtendedProperties.equals("1")) {
			cv.put(COL_HAS_EXTENDED_PROPERTIES, 1);
		} else {
			cv.put(COL_HAS_EXTENDED_PROPERTIES, 0);
		}
		
		//EVENTSTATUS
		String eventStatus = JsonHelper.getJsonString(event, COL_EVENT_STATUS);
		// This flag and the two guest flags below default the other way: only the exact string "0"
		// stores 0, anything else stores 1.
		if (eventStatus != null && eventStatus.equals("0")) {
			cv.put(COL_EVENT_STATUS, 0);
		} else {
			cv.put(COL_EVENT_STATUS, 1);
		}
		
		//HASATTENDEEDATA
		String hasAttendeeData = JsonHelper.getJsonString(event, COL_HAS_ATTENDEE_DATA);
		if (hasAttendeeData != null && hasAttendeeData.equals("1")) {
			cv.put(COL_HAS_ATTENDEE_DATA, 1);
		} else {
			cv.put(COL_HAS_ATTENDEE_DATA, 0);
		}
		
		//GUESTSCANMODIFY
		String guestsCanModify = JsonHelper.getJsonString(event, COL_GUESTS_CAN_MODIFY);
		if (guestsCanModify != null && guestsCanModify.equals("1")) {
			cv.put(COL_GUESTS_CAN_MODIFY, 1);
		} else {
			cv.put(COL_GUESTS_CAN_MODIFY, 0);
		}
		
		//GUESTSCANINVITEOTHERS
		String guestsCanInviteOthers = JsonHelper.getJsonString(event, COL_GUESTS_CAN_INVITE_OTHERS);
		if (guestsCanInviteOthers != null && guestsCanInviteOthers.equals("0")) {
			cv.put(COL_GUESTS_CAN_INVITE_OTHERS, 0);
		} else {
			cv.put(COL_GUESTS_CAN_INVITE_OTHERS, 1);
		}
		
		//GUESTSCANSEEGUESTS
		String guestsCanSeeGuests = JsonHelper.getJsonString(event, COL_GUESTS_CAN_SEE_GUESTS);
		if (guestsCanSeeGuests != null && guestsCanSeeGuests.equals("0")) {
			cv.put(COL_GUESTS_CAN_SEE_GUESTS, 0);
		} else {
			cv.put(COL_GUESTS_CAN_SEE_GUESTS, 1);
		}
		
		// deleted is always written as 0, so saving a row marked deleted clears that mark.
		cv.put(COL_DELETED, 0);

		return cv;
	}

	/**
	 * Matches by _id and reports true when at least one row was removed.
	 */
	public boolean delete(String id) {
		int deleted =  context.getContentResolver().delete(calUri, "_id = ?", new String[] {id});
		return deleted > 0;
	}
	
	private SimpleDateFormat getSimpleDateFormat(String dateFormat) {
		// A new formatter is built on each call, with the pattern interpreted in the default
		// locale and times in the device's default zone.
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
		sdf.setTimeZone(TimeZone.getDefault());
		return sdf;
	}


	/**
	 * A column that is absent or mapped to null counts as not requested.
	 */
	protected static boolean isFectch(HashMap<String, Boolean> map, String column) {
		Boolean ret = map.get(column);
		if (ret != null) {
			return ret;
		} else {
			return false;
		}
	}
	/**
	 * An explicit list is honoured when it has entries and the first is not "*"; an empty list
	 * falls back to all columns. _id and calendar_id are always added. A
	 * JSONException leaves the map as filled up to that point, without the forced entries.
	 */
	protected HashMap<String, Boolean> getFetchColumns(JSONArray columns) {
		HashMap<String, Boolean> hm = new HashMap<String, Boolean>(16);
		
		try {
			// Only the first entry is checked for "*", so ["title", "*"] requests title plus a "*"
			// key that the knownColumns filter in query later drops.
			if (columns != null && columns.length() > 0 && !columns.getString(0).equals("*")) {
				String column = null;
				for (int i = 0; i < columns.length(); i++) {
					column = columns.getString(i);
					if (column != null) {
						// Names are trimmed but not case-folded, so " title " matches the constant
						// while "Title" does not.
						column = column.trim();
					}
					hm.put(column, true);
				}
			} else {
				for (int i = 0; i < allColumns.length; i++) {
					hm.put(allColumns[i], true);
				}
			}
			
			if (!isFectch(hm, COL_ID)) {
				hm.put(COL_ID, true);
			}
			if (!isFectch(hm, COL_CALENDAR_ID)) {
				hm.put(COL_CALENDAR_ID, true);
			}
		} catch (JSONException e) { }
		
		return hm;
	}

}
