/*
 * Serves image rows and their files from memory. An id at the end of the URI narrows query, delete
 * and openFile by putting _id=? ahead of the selection and the id ahead of its arguments.
 */
package com.sz.fspmobile.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Stand-in for Android's media provider (authority "media"), which Robolectric leaves empty. It
 * keeps Images rows (_id, _data, orientation, date_added) in an in-memory SQLite table. A URI
 * ending in a number (content://media/external/images/media/7) is that one image; any other URI
 * is the whole collection, whatever its volume. Opening an image's URI opens the file in _data.
 */
public class MediaStoreProvider extends ContentProvider {

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, orientation INTEGER, date_added INTEGER)");
		return true;
	}

	/** The image's id when the URI names one image, else null. */
	private static String imageId(Uri uri) {
		String last = uri.getLastPathSegment();
		return last != null && last.matches("\\d+") ? last : null;
	}

	private static String where(Uri uri, String selection) {
		if (imageId(uri) == null) {
			return selection;
		}
		return selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
	}

	private static String[] whereArgs(Uri uri, String[] selectionArgs) {
		if (imageId(uri) == null) {
			return selectionArgs;
		}
		int n = selectionArgs == null ? 0 : selectionArgs.length;
		String[] args = new String[n + 1];
		args[0] = imageId(uri);
		if (n > 0) {
			System.arraycopy(selectionArgs, 0, args, 1, n);
		}
		return args;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("images", projection, where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, db.insert("images", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete("images", where(uri, selection), whereArgs(uri, selectionArgs));
	}

	/** Not asked for by the library. */
	@Override
	public String getType(Uri uri) {
		// Android's media provider answers a type for image URIs; this stub throws.
		throw new UnsupportedOperationException("getType");
	}

	/** Not asked for by the library. */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Android's media provider updates the matching rows; this stub throws.
		throw new UnsupportedOperationException("update");
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
			if (imageId(uri) == null || !c.moveToFirst()) {
				throw new FileNotFoundException("no image " + uri);
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
		}
	}
}
