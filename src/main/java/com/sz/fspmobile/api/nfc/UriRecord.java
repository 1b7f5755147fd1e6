/*
 * Wraps the URI the platform extracts from an NDEF record. isUri and parse both call toUri, so a
 * record passes isUri only when parse will give a non-null URI.
 */
package com.sz.fspmobile.api.nfc;

import android.net.Uri;
import android.nfc.NdefRecord;

/**
 * A URI record, well-known or absolute.
 */
public class UriRecord implements NfcParsedRecord {

	private final Uri uri;

	private UriRecord(Uri uri) {
		this.uri = uri;
	}

	public static boolean isUri(NdefRecord record) {
		return record.toUri() != null;
	}

	public static UriRecord parse(NdefRecord record) {
		return new UriRecord(record.toUri());
	}

	@Override
	public int getType() {
		return TYPE_URI;
	}

	@Override
	public String getData() {
		return uri.toString();
	}
}
