/*
 * Wraps one sensor type. It resolves the device's default sensor for that type and registers
 * itself at normal rate on start. Each event is relayed to SensorApi.onSensorChanged with the
 * callback name it was built with, until stop unregisters it.
 */
package com.sz.fspmobile.api;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class SensorListener implements SensorEventListener {
	private SensorManager sensorManager;
	private Sensor sensor;
	private int sensorType = 3;

	private SensorApi api = null;
	private String callbackName = null;

	public SensorListener(Context context,SensorApi api,String callbackName,int sensorType) {
		this.sensorType = sensorType;
		
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		sensor = sensorManager.getDefaultSensor(sensorType);

		this.api = api;
		this.callbackName = callbackName;
	}

	public boolean start() {
		boolean retVal = false;		
		
		// Returns false without registering when the device has no default sensor of this type.
		if (sensorManager != null && sensor != null) {
			retVal = true;
			
			sensorManager.registerListener(this,sensor,SensorManager.SENSOR_DELAY_NORMAL);
		} 
		return retVal;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event == null) return;
		
		// Without an api there is nowhere to send readings, so the listener unregisters itself.
		if (api == null) {
			this.stop();
		} else {
			api.onSensorChanged(event.sensor.getType(),event.accuracy,event.values,callbackName);
		}
	}

	public boolean stop() {
		try {
			if (sensorManager == null) return false;
			sensorManager.unregisterListener(this);
		} catch (Exception err) {
			return false;
		}
		return true;
	}
}
