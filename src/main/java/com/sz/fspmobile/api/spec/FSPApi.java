package com.sz.fspmobile.api.spec;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import org.json.JSONArray;

/***
 * FSPAPI must be implemented.
 * 
 */
public interface FSPApi extends UIStatusChangedListener{
	/**
	 * Request codes for startActivityForResult, handed back through onActivityResult. Each must
	 * stay distinct so a result can be told apart by requestCode alone.
	 */
	int FSP_API_CAMERA_GETPICTURE =	        43210;
	int FSP_API_CAMERA_GETPICTURE_ALBUM =	43211;
	int FSP_API_BARCODE =	                43212;
	
	int FSP_API_GPS_SETTING = 				43213;
	int FSP_API_BLUETOOTH_SETTING = 		43214;
	int FSP_API_CAMERA_CROP_PICTURE = 		43215;
	int FSP_API_CAMERA_CROP_ALBUM = 		43216;
	
	String HANDLER_MSG_COL_NM = "MSG";
    String HANDLER_MSG_COL_ID = "MSG_ID";
	
	/**
	 * The returned FSPResult is turned into a JavaScript callback for callbackId; see
	 * FSPResult.getCallbackString.
	 */
	FSPResult execute(String action, JSONArray args, String callbackId);
	
	/**
	  * Check the action. if the action need some long work. 
	  * @param action action
	  * @return if true, the action is executed async...
	  */
	boolean isAsync(String action);
	
	/**
	 * Set the request context info.
	 * @param context activity
	 */
	void setContext(Activity context);
	
	void setWebView(WebView webView);
	
	void onActivityResult(int requestCode, int resultCode, Intent intent);
	
	void setLogger(FSPApiLogger logger);
	
	/**
	 * Reports whether this api wants onStatusChanged calls with the UIStatusChangedListener codes.
	 */
	boolean isCallOnStatusChanged();
	
	void setAsyncResponse(FSPApiAsyncResponse asyncResponse);

}
