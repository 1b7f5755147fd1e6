/*
 * Turns NFC tag scans into JSON callbacks to NfcApi while an activity is in the foreground. One
 * shared instance takes its logger from the first NfcApi it is given, and each later
 * getSharedInstance call rebinds it to the given NfcApi. start checks that NFC is on and enables
 * foreground dispatch, so NDEF intents come back to the same activity. That activity must pass
 * them to canUseData, which converts each message's URI and text records to JSON and calls
 * onScanData with the stored callback name. stop disables dispatch and resets the state, so start
 * can run again.
 */
package com.sz.fspmobile.api.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.tech.NfcF;
import android.os.Build;
import android.os.Parcelable;

import com.sz.fspmobile.api.NfcApi;
import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.util.DialogUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NfcListener {
	/**
	 * Null until getSharedInstance(NfcApi) has run, so the no-argument getter can return null.
	 */
	private static NfcListener sharedInstance;
	private boolean mRunning = false;
	private NfcApi nfcApi = null;
	private NfcAdapter mAdapter;
	private FSPApiLogger logger = null;
	private Activity mActivity = null; 
	private String nfcCallbackName = null;
	private NfcListener(FSPApiLogger logger) {
		this.logger = logger;
		this.mRunning = false;
	}	

	public static NfcListener getSharedInstance() {
		return sharedInstance;
	}
	
	public static NfcListener getSharedInstance(NfcApi nfcApi) {
		if (sharedInstance == null)
			sharedInstance = new NfcListener(nfcApi.getLogger());
		sharedInstance.nfcApi = nfcApi;
		return sharedInstance;
	}
	
	/**
	 * While already running this returns true and keeps the earlier callback name, so a new name
	 * needs stop first. A false return means NFC is off; the settings dialog is only offered, and
	 * nothing here calls start again after the user enables NFC.
	 */
	public boolean start(Activity activity, String nfcCallbackName) {
		
		if (mRunning)
			return true;
		
		mActivity = activity;
		mRunning = true;
		
		
		if (!canUseNfc(activity)) {
			mRunning = false;
			return mRunning;
		}
		
		mAdapter = NfcAdapter.getDefaultAdapter(activity);
		
		// SINGLE_TOP delivers the tag intent to the running activity instance instead of stacking
		// a new one. It must be mutable so that the system can fill in the tag extras.
		Intent intent = new Intent(activity, activity.getClass());
	    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent pendingIntent =
	        PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE);
	    IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
	    
	    try {
	        ndef.addDataType("*/*");    /* Handles all MIME based dispatches. */
	    }
	    catch (IntentFilter.MalformedMimeTypeException e) {
	        throw new RuntimeException("fail", e);
	    }
	    IntentFilter[] intentFiltersArray = new IntentFilter[] {ndef, };
	    
	    // Tags matched only through this NfcF tech list arrive with the TECH_DISCOVERED action,
	    // which canUseData rejects.
	    String[][] techList = new String[][] { new String[] { NfcF.class.getName() } };
	    mAdapter.enableForegroundDispatch(activity, pendingIntent, intentFiltersArray, techList);
		
		// Stored only after dispatch is enabled; while it is null or empty, canUseData delivers
		// nothing.
		this.nfcCallbackName = nfcCallbackName;
		return mRunning;
	}
	
	/**
	 * When NFC is off or missing, this returns false right away; the dialog's click opens settings
	 * later, on its own.
	 */
	private boolean canUseNfc(final Activity activity) {
		if ((mAdapter != null && mAdapter.isEnabled())) return true;
		if (!isUse(activity)) {
			DialogUtil.confirm(activity, logger.getMessageForApi(FSPApiLogger.MESSAGE_TYPE_NFC_USE),
					new DialogInterface.OnClickListener() {
						@Override
                        public void onClick(DialogInterface dialog, int i) {
							dialog.dismiss();
							moveNfcSettingActivity(activity);
						}
					});
			
			return false;
		}
		return true;
	}
	
	/**
	 * May be called when not running, and then it only clears the fields; nfcApi and the callback
	 * name are kept.
	 */
	public void stop() {
		if (mRunning) {
			if (mAdapter != null && mActivity != null) {
				mAdapter.disableForegroundDispatch(mActivity);
			}
		}
		mAdapter = null;
		mActivity = null;
		mRunning = false;
	}
	
	
	/**
	 * Returns false both when the device has no NFC adapter and when NFC is switched off.
	 */
	public boolean isUse(Activity activity) {
		boolean nfcUse = false;
		NfcManager nfcManager = (NfcManager)activity.getSystemService(Context.NFC_SERVICE);
		NfcAdapter adapter = nfcManager.getDefaultAdapter();
		
		if(adapter != null && adapter.isEnabled()) {
			nfcUse = true;
		}
		return nfcUse;
	}
	/**
	 * ACTION_NFC_SETTINGS exists from Jelly Bean on; older releases open the general wireless
	 * settings screen.
	 */
	private void moveNfcSettingActivity(Activity activity){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			activity.startActivity(new Intent(
					android.provider.Settings.ACTION_NFC_SETTINGS));
		} else {
			activity.startActivity(new Intent(
					android.provider.Settings.ACTION_WIRELESS_SETTINGS));
		}
	}
	
	/**
	 * Returns true for any NDEF_DISCOVERED intent, even when nothing is delivered. Each
	 * NdefMessage goes to nfcApi in its own call, and failures are printed, not thrown. An intent
	 * without an action returns false.
	 */
	public boolean canUseData(Intent intent) {
		boolean scanOk = false;
		
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			scanOk = true;
		}
		
	    try {
	    	// A failed cast or an exception from onScanData skips the remaining messages, but the
	    	// method still returns true.
	    	if (scanOk && nfcApi != null && nfcCallbackName != null && !nfcCallbackName.equals("")) {
	    		Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
				if( rawMsgs != null){
					if (rawMsgs != null) {
						NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
						// For example, an intent carrying two NdefMessages gives two onScanData
						// calls with the same callback name, each with its own JSONArray.
						for (int i = 0; i < rawMsgs.length; i++) {
							msgs[i] = (NdefMessage) rawMsgs[i];
							JSONArray jsonData = getNdefData(msgs[i]);
							nfcApi.onScanData(jsonData, nfcCallbackName);
						}
					}
				}   				
	    	}    		
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		
		return scanOk;
	}
	
	private static JSONArray getNdefData(NdefMessage message) {
	    return getRecords(message.getRecords());	  	    
	}
	
	/**
	 * Only URI and text records are kept, URI tested first, and others are dropped; a message with
	 * one text record and one MIME record yields an array with one Type/Data object.
	 */
	private static JSONArray getRecords(NdefRecord[] records) {
		JSONArray jsonArray = new JSONArray();
	    for (NdefRecord record : records) {
	    	JSONObject json = null;
	    	NfcParsedRecord parsedRecord = null;
	        if (UriRecord.isUri(record)) {
	            parsedRecord = UriRecord.parse(record);
	        } else
	        if (TextRecord.isText(record)) {
	            parsedRecord = TextRecord.parse(record);
	        }
	        
	        if (parsedRecord != null) {	          
		        try {
		        	json = new JSONObject();
		        	json.put("Type", parsedRecord.getType());
					json.put("Data", parsedRecord.getData());
					jsonArray.put(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
	        }
	    }
	    
	    return jsonArray;
	}		
}
