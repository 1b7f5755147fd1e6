/*
 * Formats a phone number for a country through the platform formatter, falling back to the raw
 * number.
 */
package com.sz.fspmobile.util;

public class PhoneNumberUtils {

	/**
	 * The number in the given country's form; the number as it is where it can't be formatted.
	 */
	public static String getPhoneNumber(String number, String countryIso) {
		if (number == null) {
			return "";
		}
		// The country code is upper-cased, and a null country becomes empty.
		String formatted = android.telephony.PhoneNumberUtils.formatNumber(number,
				countryIso == null ? "" : countryIso.toUpperCase());
		return formatted == null ? number : formatted;
	}
}
