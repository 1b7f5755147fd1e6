/*
 * Sends one text message to each comma-separated number in callNo and, when asked, reports the
 * outcome by toast, async callback or both. When neither a status toast nor a callback is wanted,
 * the result is returned at once and the sent report only targets this activity. Otherwise a
 * receiver is registered on a per-send action and NO_RESULT is returned with the callback kept
 * open. The receiver counts sent reports, acts on the last one, then unregisters itself.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;
import com.sz.fspmobile.util.AppDataUtility;

import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsApi extends BaseFSPApi  {

	private BroadcastReceiver broadcastReceiver = null;
	private final String SENT = "SMS_SENT";
	// Numbers each send's report action, so that sends do not take each other's reports.
	private static int sendId = 0;
	
	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		FSPResult piResult = null;
		
		// Only "send" is supported; a missing callNo or msg raises JSONException and becomes
		// JSON_ERROR.
		if (action.equals("send")) {
			try {
				piResult = send(args.getJSONObject(0),callbackName);
			} catch (JSONException err) {
				piResult = new FSPResult(ErrorCode.JSON_ERROR);
			}
		}else {
			piResult = new FSPResult(ErrorCode.INVALID_METHOD);
		}
		return piResult;
	}

	protected FSPResult send(JSONObject args,final String callbackName) throws JSONException {
		FSPResult piResult = null;
		
		final String callNo = args.getString("callNo");
		final String msg = args.getString("msg");
		boolean isViewStatus = false;
		
		JSONArray jsonArray = args.names();
		// viewStatus is matched case-insensitively by scanning the key names, so "ViewStatus" also
		// counts.
		for (int i=0; i < jsonArray.length(); i++) {
			if (jsonArray.getString(i).equalsIgnoreCase("viewStatus")) {
				isViewStatus = args.getBoolean(jsonArray.getString(i));
			}
		}
		final Activity context = getActivity();
		final String viewStatusYn = isViewStatus == true ? "Y" : "N" ;
		final boolean callback = AppDataUtility.isNotNull(callbackName);
		
		PendingIntent sentPI = null;		
		// StringTokenizer skips empty tokens: "a,,b" yields 2 recipients, and "" or "," yields 0.
		final StringTokenizer st = new StringTokenizer(callNo,",");
		final int totCount = st.countTokens();
		
		// With no recipients nothing is sent and the result is OK with the text "false".
		if (totCount == 0) return new FSPResult(ErrorCode.OK,String.valueOf(false));
		
		if (isViewStatus == false  && callback == false) {
			sentPI = PendingIntent.getActivity(context, 0, new Intent(context,context.getClass()), PendingIntent.FLAG_IMMUTABLE);
			piResult = new FSPResult(ErrorCode.OK,String.valueOf(true));
		} else {
			// The first send in the process uses the action "SMS_SENT1", the next "SMS_SENT2", and
			// so on.
			final String sentAction = SENT + (++sendId);
			// All recipients share this PendingIntent, so every message's report reaches the same
			// receiver: with "a,b,c" totCount is 3 and the receiver acts on the third report.
			sentPI = PendingIntent.getBroadcast(context, 0, new Intent(sentAction), PendingIntent.FLAG_IMMUTABLE);
				broadcastReceiver = new BroadcastReceiver() {
					private int currentSendCount = 0;
					
					@Override
	        		public void onReceive(Context receiverContext, Intent intent) {
						FSPResult piResult = null;
						currentSendCount++;
						// Only the report for the last recipient is handled
						if (totCount != currentSendCount) return;
						
						switch (getResultCode())
						{
						case Activity.RESULT_OK:
							if (viewStatusYn.equals("Y")) {
								Toast.makeText(context, "sms sent.",Toast.LENGTH_LONG).show();		
							}
							if (callback == true) {
								piResult = new FSPResult(ErrorCode.OK);
								sendAsyncResult(callbackName,piResult);
							} 
							break;
						case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
							if (viewStatusYn.equals("Y")) {
								Toast.makeText(context, "ERROR_GENERIC_FAILURE",Toast.LENGTH_LONG).show();
							}
							if (callback == true) {
								piResult = new FSPResult(ErrorCode.ERROR,"ERROR_GENERIC_FAILURE");
								sendAsyncResult(callbackName,piResult);
							} 
							break;
						case SmsManager.RESULT_ERROR_RADIO_OFF:
							if (viewStatusYn.equals("Y")) {
								Toast.makeText(context, "ERROR_RADIO_OFF",Toast.LENGTH_LONG).show();
							}
							if (callback == true) {
								piResult = new FSPResult(ErrorCode.ERROR,"ERROR_RADIO_OFF");
								sendAsyncResult(callbackName,piResult);
							} 
							break;
						case SmsManager.RESULT_ERROR_NULL_PDU:
							if (viewStatusYn.equals("Y")) {
								Toast.makeText(context, "ERROR_NULL_PDU",Toast.LENGTH_LONG).show();
							}
							if (callback == true) {
								piResult = new FSPResult(ErrorCode.ERROR,"ERROR_NULL_PDU");
								sendAsyncResult(callbackName,piResult);
							} 
							break;
						case SmsManager.RESULT_ERROR_NO_SERVICE:
							if (viewStatusYn.equals("Y")) {
								Toast.makeText(context, "ERROR_NO_SERVICE",Toast.LENGTH_LONG).show();
							}
							if (callback == true) {
								piResult = new FSPResult(ErrorCode.ERROR,"ERROR_NO_SERVICE");
								sendAsyncResult(callbackName,piResult);
							} 
							break;
						// Unlisted result codes show no toast, but the callback still gets the raw
						// code, as in "ERROR_" followed by the number.
						default:
							if (callback == true) {
								piResult = new FSPResult(ErrorCode.ERROR,"ERROR_" + getResultCode());
								sendAsyncResult(callbackName,piResult);
							} 
							break;
						}
						// Unregistering after the last report runs on every branch, so the
						// receiver does not outlive this send.
						context.unregisterReceiver(this);						
					}
				};
			// From Android 13 a runtime receiver must declare whether it is exported; NOT_EXPORTED
			// stops other apps from sending to it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				context.registerReceiver(broadcastReceiver, new IntentFilter(sentAction), Context.RECEIVER_NOT_EXPORTED);
			} else {
				context.registerReceiver(broadcastReceiver, new IntentFilter(sentAction));
			}
			
			piResult = new FSPResult(ErrorCode.NO_RESULT,String.valueOf(true));
			piResult.setKeepCallback(true);	
		}
		
		SmsManager sm = SmsManager.getDefault();		

		while(st.hasMoreTokens()) {
			// Each recipient gets a separate single-part message with no delivery report; piResult
			// is returned before any sent report arrives.
			sm.sendTextMessage(st.nextToken(),null,msg,sentPI,null);
		}
		return piResult;
	}
}
