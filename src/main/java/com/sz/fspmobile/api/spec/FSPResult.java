/*
 * Carries the outcome of an api action and renders it as javascript for the web view. An
 * ErrorCode's ordinal becomes the int result code and, by default, indexes ReturnCodeString for
 * the message; JSON constructors store the serialized JSON and set the jsonObject flag.
 * getCallbackString wraps getJsonString in a guarded call to fsp.mobile.h.executeCallback,
 * escaping both the id and the message.
 */
package com.sz.fspmobile.api.spec;

import org.json.JSONArray;
import org.json.JSONObject;

public class FSPResult {
	
	private int errorCode;
	private String resultMessage;
	private boolean keepCallback = false;
	private boolean jsonObject = false;
	
	/**
	 * Indexed by ErrorCode ordinal, so its order and length must match the enum's eight constants;
	 * an enum constant without a string here makes the one-argument constructor throw
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String[] ReturnCodeString = {
		"OK"
		, "No Result"
		, "Class not found for api"
		, "Invalid access"
		, "Instantitation error"
		, "Invalid method"
		, "Json error"
		, "Error"
	};
	
	public FSPResult(ErrorCode errCode) {
		this (errCode, ReturnCodeString[errCode.ordinal()]);
	}
	
	public FSPResult(ErrorCode errCode, String resultMessage) {
		this.errorCode = errCode.ordinal();
		this.resultMessage = resultMessage;
	}
	
	/**
	 * Marks the message as JSON so the script side can tell it from plain text; a null json throws
	 * NullPointerException.
	 */
	public FSPResult(ErrorCode errCode, JSONObject json) {
		this.errorCode = errCode.ordinal();
		this.resultMessage = json.toString();
		this.setJsonObject(true);
	}
	
	public FSPResult(ErrorCode errCode, JSONArray json) {
		this.errorCode = errCode.ordinal();
		this.resultMessage = json.toString();
		this.setJsonObject(true);
	}
	
	public FSPResult(int errCode, String resultMessage) {
		this.errorCode = errCode;
		this.resultMessage = resultMessage;
	}
	
	public int getResultCode() {
		return this.errorCode;
	}
	
	public boolean isKeepCallback() {
		return keepCallback;
	}
	public void setKeepCallback(boolean keepCallback) {
		this.keepCallback = keepCallback;
	}
	
	/**
	 * Builds a javascript object literal, not strict JSON: keys are unquoted and the message is
	 * single-quoted, e.g. code 0 with message a'b gives {errorCode:0, message:'a\'b',
	 * keepCallback:false, jsonObject:false}; a null message yields 'null'.
	 */
	public String getJsonString() {
		final StringBuffer b = new StringBuffer("");
		b.append("{");
		b.append("errorCode:");
		b.append(this.errorCode);
		b.append(", message:");
		b.append("'").append(escapeJsString(resultMessage)).append("'");
		b.append(", keepCallback:");
		b.append(keepCallback);
		b.append(", jsonObject:");
		b.append(jsonObject);
		b.append("}");
		return b.toString();
	}
	
	/***
	 * get javascript code to call execute callback...
	 * @param callbackId callback function id
	 * @return javascript string
	 */
	public String getCallbackString(String callbackId) {
		final String id = escapeJsString(callbackId);
		final StringBuffer b = new StringBuffer("");
		b.append("try { ");
		// The call sits in try/catch so an error thrown by the page callback is logged to the
		// console instead of propagating in the page.
		b.append("fsp.mobile.h.executeCallback('").append(id).append("', ")
		.append(this.getJsonString()).append(");");
		b.append("} catch( e ) {");
		b.append("console.log('occurs error in callback: ").append(id).append(" ' + e);");
		b.append("}");
		return b.toString();
	}
	
	/*
	 * Default api return...
	 */
	public static String getDefaultCallbackString(String callbackId) {
		final String id = escapeJsString(callbackId);
		final StringBuffer b = new StringBuffer("");
		b.append("try { ");
		b.append("fsp.mobile.h.executeCallback('").append(id).append("', ")
		.append("{errorCode : 0, message: 'ok'}").append(");");
		b.append("} catch( e ) {");
		b.append("console.log('occurs error in callback: ").append(id).append("' + e);");
		b.append("}");
		return b.toString();
	}
	
	/*
	 * Escapes a value for use inside a quoted javascript string literal.
	 */
	private static String escapeJsString(String s) {
		if (s == null) {
			return null;
		}
		final StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '\'': sb.append("\\'"); break;
			case '"': sb.append("\\\""); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>') {
					sb.append(String.format("\\u%04x", (int) c));
				} else {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}
	
	/**
	 * Constant order matters: the ordinal is the result code sent to javascript and the index into
	 * ReturnCodeString.
	 */
	public enum ErrorCode {
		OK
		, NO_RESULT
		, API_NOT_FOUND
		, INVALID_ACCESS
		, INSTANTITAION_ERROR
		, INVALID_METHOD
		, JSON_ERROR
		, ERROR 
		; 
	}

	public boolean isJsonObject() {
		return jsonObject;
	}

	public void setJsonObject(boolean jsonObject) {
		this.jsonObject = jsonObject;
	}
}
