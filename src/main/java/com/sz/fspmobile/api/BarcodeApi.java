/*
 * Starts a barcode scan through the zxing SCAN intent and delivers the scanned text
 * asynchronously. getValue prefers a CaptureActivity inside this app's own package, otherwise
 * leaves the intent implicit. It launches the scan with request code FSP_API_BARCODE and returns
 * NO_RESULT with keepCallback set. onActivityResult then answers the saved callbackName with OK
 * and the scan text, or with ERROR for a cancellation, any other result code or a failure reading
 * the result.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BarcodeApi extends BaseFSPApi{
	private String callbackName = null;

	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		this.callbackName = callbackName;
		FSPResult result = null;
		try{
			if(action.equals("getValue")){
				result = getValue();
			}else{
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		}catch(JSONException jex){
			logger.writeException("BarcodeApi", jex);
			result = new FSPResult(FSPResult.ErrorCode.JSON_ERROR, jex.getMessage());
		}catch(Exception ex){
			logger.writeException("BarcodeApi", ex);
			result = new FSPResult(FSPResult.ErrorCode.ERROR,ex.getMessage());
		}
		
		return result;
	}

	protected FSPResult getValue() throws Exception{
		
		Intent intent = new Intent("com.google.zxing.client.android.SCAN");

		Activity activity = this.getActivity();
		PackageManager pm = activity.getPackageManager();

		// Lists every activity that can handle the SCAN action, including ones in other installed
		// apps.
		List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
		ResolveInfo resolveInfo = null;

		String thisPackage = activity.getPackageName();
		for (ResolveInfo ri : list) {
			if (ri.activityInfo.packageName.equals(thisPackage) &&
				ri.activityInfo.name.contains("CaptureActivity")) {
				resolveInfo = ri;
				break;
			}
		}
		// With no match the intent stays implicit and the system picks the handling app.
		if (resolveInfo != null)
			intent.setClassName(activity, resolveInfo.activityInfo.name);

		startActivityForResult(this, intent,FSP_API_BARCODE);
		
		FSPResult result = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
		result.setKeepCallback(true);
		return result;
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (requestCode == FSP_API_BARCODE) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				try {
					// The scanned text comes from the "SCAN_RESULT" extra; a null intent raises an
					// exception that the catch below reports as an error.
					String value = intent.getStringExtra("SCAN_RESULT");
					intent.getStringExtra("SCAN_RESULT_FORMAT");
					FSPResult result = new FSPResult(FSPResult.ErrorCode.OK,value);
					this.sendAsyncResult(callbackName, result);
				} catch (Exception e) {
					sendErrorToWeb("occurs error : " + e.getMessage());
				}
				break;
			case Activity.RESULT_CANCELED:
				sendErrorToWeb("cancelled.");
				break;
			default:
				sendErrorToWeb("not complete.");
				break;
			}

		}

	}
	
	/**
	 * 오류 메세지를 브라우저에 전달한다.
	 * @param msg 오류 메세지
	 */
	private void sendErrorToWeb(String msg){
		FSPResult result = new FSPResult(FSPResult.ErrorCode.ERROR, msg);
		this.sendAsyncResult(callbackName, result);
		
	}

}
