/*
 * Connects JavaScript callbacks to the shared GpsListener instance. getLocation and start return
 * NO_RESULT with keepCallback set, so the callback stays open. Locations then arrive later when
 * GpsListener calls back into onChangedCurrentLocation, onChangedLocation or
 * onChangedListenrStatus, which forward them with sendAsyncResult. addListener and removeListener
 * set or clear the callback id used for status events. Every action goes through
 * GpsListener.getSharedInstance(this) and does not keep its own listener.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.location.Location;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GpsApi extends BaseFSPApi {
	private String callbackName = null;
	@Override
	public FSPResult execute(final String action, final JSONArray args, final String callbackId) {
		FSPResult qResult = null;
		try {
			callbackName = callbackId;
			if (action.equals("getLocation")) {
				qResult = getLocation(callbackId);
			} else if (action.equals("start")){
				qResult = start(args.getJSONObject(0), callbackId);
			} else if (action.equals("stop")){
				qResult = stop();
			}  else if (action.equals("addListener")){
				// keepCallback lets this one callback id receive repeated status events;
				// removeListener clears it by passing null.
				GpsListener.getSharedInstance(this).setGpsEventCallbackName(callbackId);
				qResult = new FSPResult(FSPResult.ErrorCode.OK);
				qResult.setKeepCallback(true);
			}  else if (action.equals("removeListener")){
				GpsListener.getSharedInstance(this).setGpsEventCallbackName(null);
				qResult = new FSPResult(FSPResult.ErrorCode.OK);
			} else if (action.equals("isUse")){
				qResult = isUse();
			} else {
				qResult = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException(GpsApi.class.getSimpleName(), e);
			qResult = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}
		return qResult;
	}
	protected FSPResult start(final JSONObject option, final String callbackId) throws Exception {
		Activity act = getActivity();
		// Options supply the update interval and the minimum distance; both are handed to
		// GpsListener.start unchanged.
		int minTime = JsonHelper.getJsonInt(option, "minTime");
		float minDistance = JsonHelper.getJsonFloat(option, "minDistance");
		boolean isUse = GpsListener.getSharedInstance(this).start(act, minTime, minDistance, callbackId);
		FSPResult qResult = null;
		// If the listener cannot start, the caller gets ERROR immediately instead of an open
		// callback.
		if (isUse) {
			qResult = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
			qResult.setKeepCallback(true);
		} else {
			qResult = new FSPResult(FSPResult.ErrorCode.ERROR);
		}
		return qResult;
	}
	protected FSPResult stop() throws Exception {
		FSPResult qResult = new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(true));
		GpsListener.getSharedInstance(this).stop();
		return qResult;
	}
	protected FSPResult getLocation(final String callbackId) throws Exception {
		Activity act = getActivity();
		GpsListener.getSharedInstance(this).getLocation(act, callbackId);
		// The actual location is delivered later by onChangedCurrentLocation.
		FSPResult qResult = new FSPResult(FSPResult.ErrorCode.NO_RESULT);
		qResult.setKeepCallback(true);
		return qResult;
	}
	protected FSPResult isUse() throws Exception {
		GpsListener gl = GpsListener.getSharedInstance(this);
		return new FSPResult(FSPResult.ErrorCode.OK, String.valueOf(gl.isUse()));
	}
	/**
	 * One-shot delivery without keepCallback, so the callback closes after this result; a null
	 * location is sent as ERROR "Can't use gps.".
	 */
	public void onChangedCurrentLocation(Location location, final String callbackId) {
		if (callbackId == null) {
			return;
		}
		if (location == null) {
			sendAsyncResult(callbackId, new FSPResult(FSPResult.ErrorCode.ERROR, "Can't use gps."));
		} else {
			JSONObject result = new JSONObject();
			double lat = -1.0;
			double lon = -1.0;
			if (location != null) {
				lat = location.getLatitude();
				lon = location.getLongitude();
			}
			try {
				result.put("lat", lat);
				result.put("lon", lon);
			} catch (JSONException e) {
				// no op
			}
			FSPResult qResult = new FSPResult(FSPResult.ErrorCode.OK, result);
			qResult.setJsonObject(true);
			sendAsyncResult(callbackId, qResult);
		}
	}
	/**
	 * Continuous updates keep the callback open; a null location is sent as OK with lat and lon of
	 * -1.0 rather than as an error.
	 */
	public void onChangedLocation(final Location location, final String callbackId) {
		if (callbackId == null) {
			return;
		}
		JSONObject result = new JSONObject();
		double lat = -1.0;
		double lon = -1.0;
		if (location != null) {
			lat = location.getLatitude();
			lon = location.getLongitude();
		}
		try {
			result.put("lat", lat);
			result.put("lon", lon);
		} catch (JSONException e) {
			// no op
		}
		FSPResult qResult = new FSPResult(FSPResult.ErrorCode.OK, result);
		qResult.setKeepCallback(true);
		qResult.setJsonObject(true);
		sendAsyncResult(callbackId, qResult);
	}
	/**
	 * The raw status code becomes the result's status, and the callback stays open for further
	 * updates.
	 */
	public void onChangedListenrStatus(final int status,final String msg,final String callbackId) {
		if (callbackId != null) {
			FSPResult qResult = new FSPResult(status, msg);
			qResult.setKeepCallback(true);
			sendAsyncResult(callbackId, qResult);
		}
	}
}
