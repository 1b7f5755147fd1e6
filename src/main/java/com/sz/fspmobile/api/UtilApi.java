/*
 * Handles three UI actions: opening a popup web view on a URL, opening one on inline content, and
 * handing a mail draft to an email app. Each action reads its options from the first argument
 * object through JsonHelper and starts an activity. The result is OK as soon as the activity is
 * started, not when the user finishes. Any exception, including a missing argument, is logged and
 * returned as ERROR with its message.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Intent;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.json.JSONArray;
import org.json.JSONObject;

public class UtilApi extends BaseFSPApi {

	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		FSPResult piResult = null;		

		try {
			if (action.equals("popupWebViewUrl")) {				
					piResult = this.popupWebViewUrl(args.getJSONObject(0));
			} else if (action.equals("popupWebViewByteString")) {				
				piResult = this.popupWebViewByteString(args.getJSONObject(0));
			} else if (action.equals("mailto")) {
				piResult = this.mailtoSend(args.getJSONObject(0));
			} else {
				piResult = new FSPResult(ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("Util#execute", e);
			piResult = new FSPResult(ErrorCode.ERROR, e.getMessage());
		}
		return piResult;
	}

	protected FSPResult popupWebViewUrl(JSONObject args) throws Exception {
		Activity context = this.getActivity();

		String popupViewUrl = null;
		int popupViewHeight = 0;
		int popupViewWidth = 0;
		int buttonSize = 0;
		String webSettings = null;

		// Width, height and button size are passed through unchanged as intent extras.
		popupViewWidth = JsonHelper.getJsonInt(args, "popupViewWidth");		
		popupViewHeight = JsonHelper.getJsonInt(args, "popupViewHeight");
		popupViewUrl = JsonHelper.getJsonString(args, "popupViewUrl");
		buttonSize = JsonHelper.getJsonInt(args, "buttonSize");
		webSettings = JsonHelper.getJsonString(args, "webSettings");
		
		// urlType travels as the popupUrlType extra, which sets this call apart from
		// popupWebViewByteString, which passes "ByteString".
		movePopupWebViewActivity(context,"URL",popupViewUrl,popupViewWidth,popupViewHeight,
				buttonSize,webSettings,null);		
		return new FSPResult(ErrorCode.OK);			
	}

	protected FSPResult popupWebViewByteString(JSONObject args) throws Exception {
		Activity context = this.getActivity();

		int popupViewHeight = 0;
		int popupViewWidth = 0;
		String popupViewByteString = null;
		int buttonSize = 0;
		String webSettings = null;
		String baseUrl = null;

		popupViewWidth = JsonHelper.getJsonInt(args, "popupViewWidth");		
		popupViewHeight = JsonHelper.getJsonInt(args, "popupViewHeight");
		popupViewByteString = JsonHelper.getJsonString(args, "popupViewByteString");		
		buttonSize = JsonHelper.getJsonInt(args, "buttonSize");
		webSettings = JsonHelper.getJsonString(args, "webSettings");
		baseUrl = JsonHelper.getJsonString(args, "baseUrl");

		// A baseUrl of "IMAGE", in any letter case, is replaced by the path from getImageFilePath;
		// any other value, or null, is passed unchanged.
		if (baseUrl != null && baseUrl.equalsIgnoreCase("IMAGE")) {
			baseUrl = getImageFilePath(this.getActivity());		
		}		
		movePopupWebViewActivity(context, "ByteString", popupViewByteString,popupViewWidth,popupViewHeight,
				buttonSize, webSettings,baseUrl);
		return new FSPResult(ErrorCode.OK);
	}
	
	protected FSPResult mailtoSend(JSONObject args) throws Exception {
		// mail, cc and bcc are each split on commas into a recipient array, so "p,q" gives two
		// entries; subject and body are passed as read.
		moveMailActivity(this.getActivity(), 
				JsonHelper.getJsonString(args, "mail").split(","),
				JsonHelper.getJsonString(args, "cc").split(","),
				JsonHelper.getJsonString(args, "bcc").split(","),
				JsonHelper.getJsonString(args, "subject"),
				JsonHelper.getJsonString(args, "body"));
		return new FSPResult(ErrorCode.OK);
	}

	protected boolean movePopupWebViewActivity(Activity context, String urlType, String stringUrl, int popupViewWidth,
			int popupViewHeight, int buttonSize,String webSettings, String baseUrl) {

		Intent intent = new Intent(context, PopupWebViewActivity.class);
		intent.putExtra("popupUrlType", urlType);

		// The URL or content is handed over through a static field, not as an extra
		PopupWebViewActivity.STRING_URL = stringUrl;

		intent.putExtra("popupViewWidth", popupViewWidth);
		intent.putExtra("popupViewHeight", popupViewHeight);
		intent.putExtra("buttonSize", buttonSize);		
		intent.putExtra("webSettings", webSettings);
		// baseUrl is always null for URL popups.
		intent.putExtra("baseUrl", baseUrl);
		
		context.startActivity(intent);			
		return true;
	}

	protected boolean moveMailActivity(Activity context, String[] mailTo, String[] ccTo, 
			String[] bccTo, String subject, String body) {
		Intent msg = new Intent(Intent.ACTION_SEND);
		// The message/rfc822 type limits the chooser to apps that handle email.
		msg.setType("message/rfc822");
		msg.putExtra(Intent.EXTRA_EMAIL, mailTo);
		msg.putExtra(Intent.EXTRA_CC, ccTo);
		msg.putExtra(Intent.EXTRA_BCC, bccTo);
	    msg.putExtra(Intent.EXTRA_SUBJECT, subject);
	    msg.putExtra(Intent.EXTRA_TEXT, body);
	    // Wrapping the intent in createChooser makes the user pick the mail app each time instead
	    // of relying on a default.
	    context.startActivity(Intent.createChooser(msg,"Choose Email Client"));
		return true;
	}
}
