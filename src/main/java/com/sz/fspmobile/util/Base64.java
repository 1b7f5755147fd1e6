/*
 * Base64 encoding through the platform encoder, as one unbroken line.
 */
package com.sz.fspmobile.util;

public class Base64 {

	/**
	 * Plain Base64, no line breaks.
	 */
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}
}
