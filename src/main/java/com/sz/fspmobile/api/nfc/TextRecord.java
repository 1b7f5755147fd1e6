/*
 * Turns a well-known NFC text record into its text and drops the language code. Call isText before
 * parse, because parse reads the status byte without checking the record's type or the payload's
 * length.
 */
package com.sz.fspmobile.api.nfc;

import android.nfc.NdefRecord;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * An NFC Forum text record: a status byte (bit 7 UTF-16, bits 0-5 the language's length), the
 * language, then the text.
 */
public class TextRecord implements NfcParsedRecord {

	private final String text;

	private TextRecord(String text) {
		this.text = text;
	}

	public static boolean isText(NdefRecord record) {
		return record.getTnf() == NdefRecord.TNF_WELL_KNOWN
				&& Arrays.equals(record.getType(), NdefRecord.RTD_TEXT);
	}

	public static TextRecord parse(NdefRecord record) {
		byte[] payload = record.getPayload();
		// Example: status byte 0x02 gives UTF-8 and a 2-byte language code, so the text starts at
		// byte 3.
		Charset charset = Charset.forName((payload[0] & 0x80) == 0 ? "UTF-8" : "UTF-16");
		int languageLength = payload[0] & 0x3F;
		return new TextRecord(new String(payload, 1 + languageLength,
				payload.length - 1 - languageLength, charset));
	}

	@Override
	public int getType() {
		return TYPE_TEXT;
	}

	@Override
	public String getData() {
		return text;
	}
}
