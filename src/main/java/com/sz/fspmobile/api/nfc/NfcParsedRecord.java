/*
 * A decoded NDEF record as a numeric kind plus a string payload, which NfcListener emits as Type
 * and Data.
 */
package com.sz.fspmobile.api.nfc;

public interface NfcParsedRecord {
    public static final int TYPE_TEXT = 1;
    public static final int TYPE_URI = 2;

    public int getType();
    public String getData();
}
