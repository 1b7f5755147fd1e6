/*
 * Sends framework log messages to Android's Log at debug, info, warn or error level, with one
 * on/off flag per level. Each write overload checks isEnabled first. It may then fill placeholders
 * through getMessage, and writeMessage picks the matching Log call. Exception logging and
 * JavaScript console logging skip the level flags and use their own exceptionEnabled and jsEnabled
 * switches.
 */
package com.sz.fspmobile.api.log;

import android.util.Log;

import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.util.StringOperator;

import java.io.PrintWriter;
import java.io.StringWriter;

public class DefaultFSPLogger implements FSPApiLogger {
	private static final String EMBED_STRING 	= "@";
	private static final String SINGLE_EMBED_STRING 	= "@0";
	
	/**
	 * All levels start enabled; being protected, these flags can also be changed directly by
	 * subclasses.
	 */
	protected boolean debugEnabled 		= true;
	protected boolean infoEnabled 		= true;
	protected boolean warnEnabled 		= true;
	protected boolean errorEnabled 		= true;
	protected boolean exceptionEnabled  = true;
	protected boolean jsEnabled  		= true;
	
	public void write(String tag, int level, String message) {
		if ( isEnabled(level) ) {
			writeMessage(level, tag, message, null);
		}
	}

	public void write(String tag, int level, String message, Throwable tr) {
		if ( isEnabled(level) ) {
			writeMessage(level, tag, message, tr);
		}
	}
	
	public void write(String tag, int level, String message, Object arg) {
		if ( isEnabled(level) ) {
			writeMessage(level, tag, getMessage(message, arg), null);
		}
				
	}
	
	public void write(String tag, int level, String message, Object [] args) {
		if ( isEnabled(level) ) {
			writeMessage(level, tag, getMessage(message, args), null);
		}
	}

	public void write(String tag, int level, String message, Object arg, Throwable tr) {
		if ( isEnabled(level) ) {
			writeMessage(level, tag, getMessage(message, arg), tr);
		}
	}
	
	/**
	 * Unlike the other overloads, a null or empty args array skips placeholder replacement, and
	 * the raw message is logged.
	 */
	public void write(String tag, int level, String message, Object [] args, Throwable tr){
		if(args != null && args.length > 0) {
			if ( isEnabled(level) ) {
				writeMessage(level, tag, getMessage(message, args), tr);
			}
		} else {
			write(tag, level, message, tr);
		}
	}
	/**
	 * Checks only exceptionEnabled, so this still logs when errorEnabled is false; tr must not be
	 * null, since its getMessage() becomes the log text.
	 */
	public void writeException(String tag, Throwable tr) {
		if(isExceptionEnabled()) {
			Log.e(tag, tr.getMessage(), tr);
		}
	}

	/**
	 * Logs at info level under the fixed tag FSPJavaScript, yet only jsEnabled is checked, not
	 * infoEnabled.
	 */
	public void debugJsMessage(String message, int lineNumber, String sourceId) {
		if(this.jsEnabled) {
			Log.i("FSPJavaScript", "javascript log - " + sourceId + "(line-" + lineNumber + " ) : " + message);
		
		}
	}

	/**
	 * The MESSAGE_TYPE constants come from FSPApiLogger; a null or unrecognised type gives an
	 * empty string rather than null.
	 */
	public String getMessageForApi(String messageType) {
		if(messageType == null) {
			return "";
		} else if(messageType.equals(MESSAGE_TYPE_GPS_USE)) {
			return FSPLogMessage.I_CAN_USE_GPS;
		} else if(messageType.equals(MESSAGE_TYPE_WIFI_USE)) {
			return FSPLogMessage.I_CAN_USE_WIFI;
		} else if(messageType.equals(MESSAGE_TYPE_NFC_USE)) {
			return FSPLogMessage.I_CAN_USE_NFC;
		} else {
			return "";
		}
	}
	
	public boolean isDebugEnabled() {
		return debugEnabled;
	}

	public void setDebugEnabled(boolean debugEnabled) {
		this.debugEnabled = debugEnabled;
	}

	public boolean isInfoEnabled() {
		return infoEnabled;
	}

	public void setInfoEnabled(boolean infoEnabled) {
		this.infoEnabled = infoEnabled;
	}

	public boolean isWarnEnabled() {
		return warnEnabled;
	}

	public void setWarnEnabled(boolean warnEnabled) {
		this.warnEnabled = warnEnabled;
	}

	public boolean isErrorEnabled() {
		return errorEnabled;
	}

	public void setErrorEnabled(boolean errorEnabled) {
		this.errorEnabled = errorEnabled;
	}

	

	public boolean isJsEnabled() {
		return jsEnabled;
	}

	public void setJsEnabled(boolean jsEnabled) {
		this.jsEnabled = jsEnabled;
	}

	/**
	 * Only DEBUG through ERROR can ever be enabled: Log.VERBOSE (2) is below DEBUG and returns
	 * false at once, and Log.ASSERT matches no case, so result stays false.
	 */
	public boolean isEnabled(int level) {
		if ( level < Log.DEBUG ) 
			return false;
		
		boolean result = false;
		
		switch ( level ) {
		case Log.DEBUG : result = isDebugEnabled(); break;
		case Log.INFO : result = isInfoEnabled(); break;
		case Log.WARN : result = isWarnEnabled(); break;
		case Log.ERROR :result = isErrorEnabled(); break;
		}
			
		return result;
	}
	
	public boolean isExceptionEnabled() {
		return exceptionEnabled;
	}

	public void setExceptionEnabled(boolean exceptionEnabled) {
		this.exceptionEnabled = exceptionEnabled;
	}

	public String getMessage(String message, Object [] args) {
		return StringOperator.replaceString(message, EMBED_STRING, args);
	}

	/**
	 * If the stack trace cannot be captured, the exception is swallowed and the Throwable itself
	 * is used for the substitution.
	 */
	public String getMessage(String message, Object arg) {
		Object obj = arg;
		if( arg instanceof Throwable) {
			try {
				StringWriter writer = new StringWriter();
				PrintWriter printWriter = new PrintWriter(writer);
				((Throwable)arg).printStackTrace(printWriter);
				printWriter.close();
				writer.close();
				obj = writer.toString();
			} catch(Exception e) {}
			
		}
		
		return StringOperator.replaceString(message, SINGLE_EMBED_STRING, obj);
	}

	/**
	 * Any level outside the four cases logs nothing.
	 */
	protected void writeMessage(int level, String tag, String message, Throwable tr) {
		switch ( level ) {
	        case Log.DEBUG : {
	        	Log.d(tag, message, tr);
	        	break;
	        }
	        
	        case Log.INFO : {
	        	Log.i(tag, message, tr);
	        	break;
	        }
	        
	        case Log.WARN : {
	        	Log.w(tag, message, tr);
	        	break;
	        }
	        
	        case Log.ERROR : {
	        	Log.e(tag, message, tr);
	        	break;
	        }
		}
	}
	
	
}
