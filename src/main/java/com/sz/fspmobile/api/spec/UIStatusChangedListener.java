package com.sz.fspmobile.api.spec;

import android.content.Intent;

/**
 * Declares a callback told of activity lifecycle changes: status is one of the int constants
 * below, passed together with an Intent.
 */
public interface UIStatusChangedListener {
	public static final int CREATE = 1 ;
	public static final int RESUME = 2 ;
	public static final int START = 3 ;
	public static final int STOP = 4 ;
	public static final int PAUSE = 5 ;
	public static final int DESTORY = 6 ;
	public static final int NEWINTENT = 10;
	
	void onStatusChanged(int status, Intent intent);
}
