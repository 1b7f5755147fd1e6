/*
 * Turns a start request into one SensorListener per requested sensor type and streams every
 * reading to the caller's callback until stop. The sensorListener array is the only state that
 * start and stop share. Start clears any earlier set first, so one instance never has two sets
 * registered. Readings return through onSensorChanged as JSON, with the callback kept open.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class SensorApi extends BaseFSPApi {
	private String callbackName = null;
	private SensorListener[] sensorListener = null;

	@Override
	public FSPResult execute(String action, JSONArray args, String callbackName) {
		FSPResult piResult = null;
		
		try {
			this.callbackName = callbackName;
			
			if (action.equals("start")) {
				// args[0] must be a JSON array of sensor type numbers; a missing or non-array
				// entry throws and is returned as ERROR below.
				piResult = this.start(args.getJSONArray(0),callbackName);
			} else if (action.equals("stop")) {
				piResult = this.stop();
			} else {
				piResult = new FSPResult(ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("SensorApi", e);
			piResult = new FSPResult(ErrorCode.ERROR, e.getMessage());
		}
		return piResult;
	}

	protected FSPResult start(JSONArray array,String callbackName) throws Exception {
		Activity context = getActivity();
		
		if (sensorListener != null) this.stop();
		
		boolean isAllType = false;
		// If Sensor.TYPE_ALL appears anywhere in the list, the other entries are ignored and every
		// type the device reports is used instead.
		for (int i = 0; i < array.length(); i++) {
			if (array.getInt(i) == Sensor.TYPE_ALL) {
				isAllType = true;
				break;	
			}
		}
		if (isAllType) {
			ArrayList<Integer> types = new ArrayList<Integer>();
			SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
			for (Sensor sensor : sensorManager.getSensorList(Sensor.TYPE_ALL)) {
				// getSensorList can hold several sensors of one type; the contains check keeps one
				// listener per type, since each listener uses its type's default sensor.
				if (!types.contains(sensor.getType())) types.add(sensor.getType());
			}
			sensorListener = new SensorListener[types.size()];
			for (int i = 0; i < types.size(); i++) {
				sensorListener[i] = new SensorListener(context,this,callbackName,types.get(i));
			}
		} else {
			// Requested types are used as given, duplicates included; a type with no default
			// sensor makes its listener's start return false.
			sensorListener = new SensorListener[array.length()];
			for (int i = 0; i < array.length(); i++) {		
				sensorListener[i] = new SensorListener(context,this,callbackName,array.getInt(i));
			}
		}
		
		FSPResult piResult = null;

		boolean result = true;
		for (int i = 0; i < sensorListener.length; i++) {
			// The && short-circuits: after the first listener that fails to start, later ones are
			// never started, and the stop below unregisters those that were.
			result = result && sensorListener[i].start();
		}

		if (result) {
			piResult = new FSPResult(ErrorCode.NO_RESULT);
			// NO_RESULT with keep-callback holds the callback open for the readings sent later.
			piResult.setKeepCallback(true);
		} else {
			piResult = new FSPResult(ErrorCode.ERROR, "failed sensor start.");
			this.stop();
		}
		return piResult;
	}

	protected FSPResult stop() throws Exception {
		FSPResult piResult = new FSPResult(ErrorCode.OK);

		if (sensorListener != null) {
			for (int i = 0; i < sensorListener.length; i++) {
				if (sensorListener[i] != null) {
					sensorListener[i].stop();
					sensorListener[i] = null;
				}
			}
		}
		return piResult;
	}

	public void onSensorChanged(int type, int accuracy, float[] values, String callbackName) {
		if (callbackName == null) return;
		
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("type",type);
			jsonObject.put("accuracy",accuracy);

			JSONArray jsonArray = new JSONArray();
			if (values != null) {
				for (int i = 0; i < values.length; i++) {
					jsonArray.put(values[i]);
				}
			}
			jsonObject.put("values",jsonArray);
		} catch (JSONException err) {
		}
		FSPResult piResult = new FSPResult(ErrorCode.OK,jsonObject);
		piResult.setKeepCallback(true);
		piResult.setJsonObject(true);
		// Each reading goes out as its own result, e.g.
		// {"type":1,"accuracy":3,"values":[0.1,9.8,0.2]}.
		sendAsyncResult(callbackName,piResult); 
	}
	
}
