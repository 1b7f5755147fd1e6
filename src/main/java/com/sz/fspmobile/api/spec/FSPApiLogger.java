/*
 * Declares a logging sink for api code: write overloads take a tag, an int level and a message
 * with optional argument, arguments or throwable; other methods log exceptions and javascript
 * console messages, and getMessageForApi maps a message type string to text.
 */
package com.sz.fspmobile.api.spec;

public interface FSPApiLogger {
	String MESSAGE_TYPE_GPS_USE = "gps_use";
	String MESSAGE_TYPE_WIFI_USE = "wifi_use";
	String MESSAGE_TYPE_NFC_USE = "nfc_use";
	
	void write(String tag, int level, String message);
	void write(String tag, int level, String message, Object arg);
	void write(String tag, int level, String message, Object arg, Throwable e);
	void write(String tag, int level, String message, Object[] args);
	void write(String tag, int level, String message, Object[] args, Throwable e);
	void write(String tag, int level, String message, Throwable e);
	void writeException(String tag, Throwable throwable);
	void debugJsMessage(String message, int lineNumber, String sourceId);
	String getMessageForApi(String messageType);
}
