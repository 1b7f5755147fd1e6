/*
 * Keeps events in an in-memory SQLite table, and every call ignores its URI, so an id on the URI
 * does not narrow an update or query as it does in Android's calendar provider.
 */
package com.sz.fspmobile.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A stand-in for Android's calendar provider (authority com.android.calendar), which Robolectric
 * does not have: an in-memory SQLite events table with the columns SchedulerAccessor writes and
 * reads, times as epoch milliseconds.
 */
public class CalendarProviderStandIn extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER,"
				+ " dtstart INTEGER, dtend INTEGER, title TEXT, eventLocation TEXT, eventStatus INTEGER,"
				+ " description TEXT, duration TEXT, allDay INTEGER, visibility INTEGER, transparency INTEGER,"
				+ " hasAlarm INTEGER, selfAttendeeStatus INTEGER, eventTimezone TEXT, hasExtendedProperties INTEGER,"
				+ " htmlUri TEXT, commentsUri TEXT, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT, lastDate INTEGER,"
				+ " hasAttendeeData INTEGER, originalInstanceTime INTEGER, originalAllDay INTEGER, organizer TEXT,"
				+ " deleted INTEGER, guestsCanModify INTEGER, guestsCanInviteOthers INTEGER, guestsCanSeeGuests INTEGER)");
		return true;
	}

	/** Answers the new event's URI. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insertOrThrow("events", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("events", values, selection, selectionArgs);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("events", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Android's calendar provider deletes the matching events; this stub always throws.
		throw new UnsupportedOperationException("not used by the library's jobs");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
