/*
 * Static JSON readers that never throw: each one catches JSONException and returns a fallback
 * value of 0, 0f, an empty string or null. The string readers also turn the literal text "null"
 * into that fallback. replaceJsonString flattens text by removing backslashes, double quotes and
 * line breaks and escaping single quotes.
 */
package com.sz.fspmobile.api;

import com.sz.fspmobile.util.StringOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	/**
	 * A missing or non-numeric value yields 0, so it cannot be told apart from a stored 0.
	 */
	protected static int getJsonInt(JSONObject obj, String name) {
		int result = 0;
		try {
			result = obj.getInt(name);
		} catch (JSONException e) {
		}
		return result;
	}

	protected static String getJsonString(JSONObject obj, String name) {
		try {
			String s = obj.getString(name);
			// getString returns "null" for JSONObject.NULL, so both that and a real string "null"
			// become empty.
			if (s == null || s.equals("null")) {
				s = "";
			}
			return s;

		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * Returns null instead of an empty string, so callers can tell an absent value from an empty
	 * one.
	 */
	protected static String getJsonStringNull(JSONObject obj, String name) {
		try {
			String s = obj.getString(name);
			if (s == null || s.equals("null")) {
				s = null;
			}
			return s;

		} catch (JSONException e) {
			return null;
		}
	}

	
	protected static float getJsonFloat(JSONObject obj, String name) {
		try {
			// The double is narrowed to float; a missing value gives 0f.
			return (float) obj.getDouble(name);
		} catch (JSONException e) {
			return 0f;
		}
	}

	protected static JSONArray getJsonArray(JSONObject obj, String name) {
		try {
			return obj.getJSONArray(name);
		} catch (JSONException e) {
			// Unlike the other readers, this overload prints the stack trace before returning
			// null.
			e.printStackTrace();
			return null;
		}
	}

	protected static JSONObject getJsonObject(JSONObject obj, String name) {
		try {
			return obj.getJSONObject(name);
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * An out-of-range index also throws JSONException, so it yields an empty string.
	 */
	protected static String getJsonString(JSONArray array, int index) {
		try {
			String s = array.getString(index);
			if (s == null || s.equals("null")) {
				s = "";
			}
			return s;

		} catch (JSONException e) {
			return "";
		}
	}

	protected static JSONArray getJsonArray(JSONArray array, int index) {
		try {
			return array.getJSONArray(index);
		} catch (JSONException e) {
			return null;
		}
	}

	protected static JSONObject getJsonObject(JSONArray array, int index) {
		try {
			return array.getJSONObject(index);
		} catch (JSONException e) {
			return null;
		}
	}

	public static String replaceJsonString(String str) {
		// 역슬래시, 줄바꿈, 쌍인용부호(")는 제거하고 작은따옴표는 이스케이프 처리
		if (str == null)
			return null;

		// Backslashes are removed before quotes are escaped, so the added backslash survives: it's
		// becomes it\'s.
		String content = StringOperator.replaceString(str, "\\", "");
		content = StringOperator.replaceString(content, "'", "\\'");
		// CRLF becomes a space before a lone LF is removed, so "a\r\nb" gives "a b" and "a\nb"
		// gives "ab"; a lone CR is kept.
		content = StringOperator.replaceString(content, "\r\n", " ");
		content = StringOperator.replaceString(content, "\r\n", " ");
		content = StringOperator.replaceString(content, "\n", "");
		content = StringOperator.replaceString(content, "\"", "");
		return content;
	}

}
