/*
 * Exposes one private SharedPreferences file as a string key-value store: execute dispatches each
 * action by name to a get, set or remove method, and every method returns its data in an
 * FSPResult. The preferences object is fetched lazily on the first execute call and reused, so the
 * public methods assume execute has run at least once on this instance. Multi-key actions take
 * keys as one comma-separated string, and bulk reads are wrapped as {"result": {...}}.
 */
package com.sz.fspmobile.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SharedDataApi extends BaseFSPApi {

	public final static String SHARED_DATA_ID = "FSPmobile_SharedData";
	private SharedPreferences sharedPreference;
	
	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		FSPResult piResult = null;

		try {
			 if (sharedPreference == null)
				 sharedPreference = getActivity().getSharedPreferences(SHARED_DATA_ID,Context.MODE_PRIVATE);
			
			if (action.equals("getValue")) {
				piResult = this.getValue(args.getString(0));
			} else if (action.equals("setValue")) {
				piResult = this.setValue(args.getString(0),args.getString(1));
			} else if (action.equals("remove")) {
				piResult = this.remove(args.getString(0));
			} else if (action.equals("setValues")) {
				piResult = this.setValues(args.getJSONObject(0));		
			} else if (action.equals("getValues")) {
				piResult = this.getValues(args.getString(0));
			} else if (action.equals("removes")) {
				piResult = this.removes(args.getString(0));
			} else if (action.equals("getValueAll")) {
				piResult = this.getValueAll();				
			} else if (action.equals("removeAll")) {
				piResult = this.removeAll();
			} else {
				piResult = new FSPResult(ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("SharedDataApi", e);
			piResult = new FSPResult(ErrorCode.ERROR,e.getMessage());
		}
		return piResult;
	}	

	public FSPResult getValue(String key) throws Exception {
		// A missing key reads as the empty string, so it cannot be told apart from a stored empty
		// value.
		String dataValue = sharedPreference.getString(key,"");		
		return new FSPResult(ErrorCode.OK,dataValue);
	}

	public FSPResult getValues(String keys) throws Exception {
		// Keys are split on commas without trimming: "a, b" looks up "a" and " b".
		String[] keyArr = keys.split(",");		
		JSONObject resultObject = new JSONObject();
		for (int i=0 ; i < keyArr.length; i++) {
			resultObject.put(keyArr[i],sharedPreference.getString(keyArr[i],""));
		}
		JSONObject returnObject = new JSONObject();
		returnObject.put("result",resultObject);
		return new FSPResult(ErrorCode.OK,returnObject);	
	}

	public FSPResult getValueAll() throws Exception {
		Map map = sharedPreference.getAll();
		Set set = map.entrySet();
		Iterator it = set.iterator();	
		
		JSONObject resultObject = new JSONObject();
		while (it.hasNext()){
        	Map.Entry e = (Map.Entry)it.next();
        	// Every stored value is turned into text with toString, so non-string entries written
        	// elsewhere come back as strings.
        	resultObject.put((String)e.getKey(),e.getValue().toString());        		
        }
		JSONObject returnObject = new JSONObject();
		returnObject.put("result",resultObject);		
		return new FSPResult(ErrorCode.OK,returnObject);
	}
	
	public FSPResult setValue(String key, String dataValue) throws Exception {
		Editor editor = sharedPreference.edit();
		editor.putString(key, dataValue);
		// commit writes synchronously, so the value is stored before OK is returned.
		editor.commit();
		return new FSPResult(ErrorCode.OK);
	}

	public FSPResult setValues(JSONObject jsonObj) throws Exception {
		Editor editor = sharedPreference.edit();
		// An empty object skips the loop, so names(), which is null for an empty object, is never
		// read; values are read with getString, so numbers and booleans are stored as their text.
		for (int i=0; i < jsonObj.length(); i++) {
			editor.putString(jsonObj.names().getString(i),jsonObj.getString(jsonObj.names().getString(i)));
		}
		editor.commit();
		return new FSPResult(ErrorCode.OK);
	}
	
	public FSPResult remove(String key) throws Exception {
		Editor editor = sharedPreference.edit();
		editor.remove(key);
		editor.commit();
		return new FSPResult(ErrorCode.OK);
	}

	public FSPResult removes(String keys) throws Exception {
		String[] keyArr = keys.split(",");
		Editor editor = sharedPreference.edit();
		for (int i=0; i < keyArr.length; i++) {
			editor.remove(keyArr[i]);
		}
		editor.commit();
		return new FSPResult(ErrorCode.OK);
	}
	
	public FSPResult removeAll() throws Exception {
		// Keys come from a snapshot of getAll and are all removed through one editor, so the store
		// is emptied by a single commit.
		Map map = sharedPreference.getAll();
		Editor editor = sharedPreference.edit();	

		Set set = map.entrySet();
		Iterator it = set.iterator();	
	
		while (it.hasNext()) {
	    	Map.Entry e = (Map.Entry)it.next();
	        editor.remove((String)e.getKey());
		}	
		editor.commit();

		return new FSPResult(ErrorCode.OK);
	}
}
