/*
 * Keeps raw contacts and data rows in memory. Query ignores its URI and always answers data rows,
 * where Android's contacts provider answers the table the URI names.
 */
package com.sz.fspmobile.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * A stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. It keeps raw_contacts and data in an in-memory SQLite database, with what
 * ContactAccessorSdk5 sends: each raw contact is its own contact (contact_id is the raw contact's
 * id), and each data row reads its contact's display_name from the contact's name row (data1).
 * applyBatch, with its back references, is ContentProvider's own.
 */
public class ContactsProviderStandIn extends ContentProvider {

	private static final String NAME_MIMETYPE = "vnd.android.cursor.item/name";
	/** data rows with display_name; its one ? takes the name MIME type. */
	private static final String DATA_VIEW = "(SELECT data.*, (SELECT n.data1 FROM data n"
			+ " WHERE n.contact_id = data.contact_id AND n.mimetype = ? ORDER BY n._id LIMIT 1) AS display_name FROM data)";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_type TEXT, account_name TEXT)");
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER, contact_id INTEGER,"
				+ " mimetype TEXT, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,"
				+ " data8 TEXT, data9 TEXT, data10 TEXT)");
		return true;
	}

	/** raw_contacts or data; answers the new row's URI. */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = uri.getPathSegments().get(0);
		ContentValues row = new ContentValues(values);
		if (table.equals("data")) {
			row.put("contact_id", row.getAsLong("raw_contact_id"));
		}
		return ContentUris.withAppendedId(uri, db.insertOrThrow(table, null, row));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(uri.getPathSegments().get(0), values, selection, selectionArgs);
	}

	/** Data rows only, the one table the accessor reads. */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = NAME_MIMETYPE;
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return db.query(DATA_VIEW, projection, selection, args, null, null, sortOrder);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Android's contacts provider deletes the matching rows; this stub always throws.
		throw new UnsupportedOperationException("not used by the library's jobs");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
