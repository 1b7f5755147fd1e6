/*
 * Small helpers for empty-string checks and for formatting and parsing dates.
 */
package com.sz.fspmobile.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AppDataUtility {

	public static boolean isNotNull(String value) {
		// An empty string counts as null here.
		return value != null && value.length() > 0;
	}

	/**
	 * Now, in the given pattern.
	 */
	public static String getDateTimeString(String pattern) {
		// Uses the default locale and time zone, and builds a new formatter on each call.
		return new SimpleDateFormat(pattern).format(new Date());
	}

	public static String getDateTimeString(SimpleDateFormat format, long millis) {
		return format.format(new Date(millis));
	}

	/**
	 * A date in the given format, in milliseconds; IllegalArgumentException where it does not parse.
	 */
	public static long getTime(String value, SimpleDateFormat format) {
		// The caller's format is used as given; one SimpleDateFormat must not be used by two
		// threads at once.
		try {
			return format.parse(value).getTime();
		} catch (ParseException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}
}
