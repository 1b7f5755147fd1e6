/*
 * Lets callers start a phone call or open the dialer for a number. execute picks the action, and
 * both handlers build the same tel: URI and differ only in the intent action they use.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;
import org.json.JSONException;

public class PhoneApi extends BaseFSPApi{

	@Override
	public FSPResult execute(String action, JSONArray args, String callbackId) {
		
		FSPResult result = null;
		
		try{
			if(action.equals("call"))
			{
				result = this.call(args.getString(0));
			}
			else if(action.equals("dial"))
			{
				result = this.dial(args.getString(0));
			}
			else
			{
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		}catch(JSONException ex){
			logger.writeException("PhoneApi", ex);
			result = new FSPResult(FSPResult.ErrorCode.JSON_ERROR,ex.getMessage());
		}catch(Exception ex){
			logger.writeException("PhoneApi", ex);
			result = new FSPResult(FSPResult.ErrorCode.ERROR,ex.getMessage());
		}
		
		return result;
	}
	
	//call phone number
	protected FSPResult call(String number) throws JSONException, Exception{
		
		// A null or empty number is not an error: the result is OK with the string false, while a
		// started intent yields true.
		if(number == null || number.equals(""))
		   return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(false));
		
		Activity activity = getActivity();
		
		// The number is URI-encoded so that characters such as # or spaces survive inside the tel:
		// URI.
		Uri uri = Uri.parse("tel:" + Uri.encode(number));
		
		// ACTION_CALL places the call directly, unlike ACTION_DIAL below, which only fills in the
		// dialer for the user to confirm.
		Intent intent = new Intent(Intent.ACTION_CALL);
		
		intent.setData(uri);
		
		activity.startActivity(intent);
		
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
	}
	
	//popup dial dialog
	protected FSPResult dial(String number) throws JSONException, Exception{
		
		if(number == null || number.equals(""))
		   return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(false));

		Activity activity = getActivity();
		
		Uri uri = Uri.parse("tel:" + Uri.encode(number));
		
		Intent intent = new Intent(Intent.ACTION_DIAL);
		
		intent.setData(uri);
		
		activity.startActivity(intent);
		
		return new FSPResult(FSPResult.ErrorCode.OK,String.valueOf(true));
		
	}

}
