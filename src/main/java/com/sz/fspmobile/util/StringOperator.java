/*
 * Literal marker substitution in strings.
 */
package com.sz.fspmobile.util;

public class StringOperator {

	/**
	 * Replaces every literal occurrence of target in src with the value's text.
	 */
	public static String replaceString(String src, String target, Object value) {
		if (src == null) {
			return null;
		}
		// A null value is written as the text null.
		return src.replace(target, String.valueOf(value));
	}

	/**
	 * Fills marker0, marker1, ... with args[0], args[1], ... The highest index goes first, so
	 * "@1" does not eat the start of "@10".
	 */
	public static String replaceString(String src, String marker, Object[] args) {
		if (args == null) {
			// A null src stays null through every pass.
			return src;
		}
		String result = src;
		for (int i = args.length - 1; i >= 0; i--) {
			result = replaceString(result, marker + i, args[i]);
		}
		return result;
	}
}
