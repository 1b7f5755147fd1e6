/*
 * Keeps one process-wide location listener that picks a provider, registers with the system
 * LocationManager and sends fixes to callbacks on the most recently supplied GpsApi. start
 * registers a periodic request under gpsCallbackName. getLocation makes a one-shot request under
 * gpsCurrentCallbackName. onLocationChanged serves the one-shot callback first, then either
 * removes updates or re-registers the saved periodic time and distance. Provider enable, disable
 * and status events go to gpsEventCallbackName when it is set.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.sz.fspmobile.api.spec.FSPApiLogger;
import com.sz.fspmobile.util.DialogUtil;

public class GpsListener implements LocationListener {
	private LocationManager locationManager;
	/**
	 * Created lazily by getSharedInstance from the first GpsApi's activity; later callers reuse
	 * it.
	 */
	private static GpsListener sharedInstance;
	/**
	 * True only between a successful start and the next stop; it makes repeated start calls return
	 * early.
	 */
	private boolean mRunning = false;
	// 현재 위치정보 갱신을 위한 콜백
	private String gpsCurrentCallbackName = null;
	/**
	 * Provider used for every request; setProviderName prefers the network provider over GPS.
	 */
	private String providerName = null;
	private String gpsEventCallbackName = null;
	private FSPApiLogger logger = null;
	private Location location;
	/**
	 * Replaced on every getSharedInstance call, so fixes and events go to the latest caller's api.
	 */
	private GpsApi gpsApi = null;
	// 갱신 주기 위한 콜백
	private String gpsCallbackName = null;
	// The periodic request from start, restored after a one-shot request replaced it.
	private int gpsTime = 0;
	/**
	 * Minimum distance paired with gpsTime; both are reused when a one-shot fix ends.
	 */
	private float gpsDistance = 0;

	private GpsListener(Activity act, FSPApiLogger logger) {
		this.locationManager = (LocationManager) act
				.getSystemService(Context.LOCATION_SERVICE);

		this.logger = logger;

		mRunning = false;
		setProviderName();
	}

	/**
	 * Only the first call's activity and logger build the instance; each call swaps in the given
	 * api.
	 */
	public static GpsListener getSharedInstance(GpsApi api) {
		if (GpsListener.sharedInstance == null) {
			Activity a = api.getActivity();
			GpsListener.sharedInstance = new GpsListener(a, api.getLogger());
		}

		GpsListener.sharedInstance.gpsApi = api;
		return GpsListener.sharedInstance;
	}

	// api 의 callbackName 등록
	// activity 를 인자로 받는 것은 지피에스 사용가능상태가 아닐때 사용자에게 메시지 출력 및 세팅선택을 위한 오퍼동작 때문
	public boolean start(Activity activity, int time, float distance,
			String callbackName) {
		// A second start while running keeps the first callback, time and distance and returns
		// true.
		if (mRunning) {
			return true;
		}
		// Set before the checks and reset to false if the provider cannot be used.
		mRunning = true;

		// The provider is picked again on each start because network availability may have
		// changed.
		setProviderName();

		if (!canUseGps(activity)) {
			mRunning = false;
			return mRunning;
		}

		this.gpsCallbackName = callbackName;
		this.gpsTime = time;
		this.gpsDistance = distance;

		// Time is the minimum interval in milliseconds and distance the minimum change in meters
		// between updates.
		locationManager.requestLocationUpdates(providerName, time, distance,
				this);

		return mRunning;
	}

	/**
	 * With the network provider disabled, GPS is chosen without checking whether GPS is enabled;
	 * canUseGps checks that afterwards.
	 */
	private void setProviderName() {
		// NETWORK_PROVIDER 가 사용 가능하면 NETWORK_PROVIDER 선택
		// 아니면 GPS_PROVIDER 사용 함.
		boolean networkYn = locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (networkYn == false) {
			providerName = android.location.LocationManager.GPS_PROVIDER;
		} else {
			providerName = android.location.LocationManager.NETWORK_PROVIDER;
		}
	}

	private boolean canUseGps(final Activity activity) {
		if (providerName == null) {
			logger.write("GpsApi", Log.WARN, "canUseGps:providerName is empty.");
			return false;
		}

		boolean gpsYn = locationManager.isProviderEnabled(providerName);
		if (gpsYn == false) {
			// The dialog runs asynchronously, and false is returned at once; confirming it only
			// opens the system location settings, and the caller must retry.
			DialogUtil.confirm(activity,
					logger.getMessageForApi(FSPApiLogger.MESSAGE_TYPE_GPS_USE),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							moveGpsSettingActivity(activity);
						}
					});
			return false;
		}
		return true;

	}

	/**
	 * Clears the periodic callback name, so later fixes are not forwarded as periodic updates.
	 */
	public void stop() {
		if (mRunning) {
			locationManager.removeUpdates(this);
		}
		gpsCallbackName = null;
		mRunning = false;
	}

	/**
	 * Reports whether the currently chosen provider is enabled, not whether updates are running.
	 */
	public boolean isUse() {
		return locationManager.isProviderEnabled(providerName);
	}

	private void moveGpsSettingActivity(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		activity.startActivity(intent);
	}

	/**
	 * Gives a single current fix to callbackName; when the provider is off, the callback gets a
	 * null location at once.
	 */
	public void getLocation(Activity activity, String callbackName) {
		if (providerName == null) {
			setProviderName();
		}
		if (canUseGps(activity)) {
			logger.write("GpsApi", Log.WARN, "request new location.");
			this.gpsCurrentCallbackName = callbackName;
			// Interval 0 and distance 0 so the first fix arrives as soon as possible. This replaces
			// any periodic registration; onLocationChanged drops it or restores the periodic one.
			locationManager.requestLocationUpdates(providerName, 0, 0, this);

		} else {
			// A null location is how the caller learns that no request was made.
			gpsApi.onChangedCurrentLocation(null, callbackName);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		this.location = location;
		try {

			if (gpsApi != null) {
				// 현재 위치정보 인 경우
				if (gpsCurrentCallbackName != null) {
					gpsApi.onChangedCurrentLocation(this.location,
							gpsCurrentCallbackName);
					// Cleared first, so the next fix falls through to the periodic branch.
					gpsCurrentCallbackName = null;

					// While a periodic callback exists, its registration from start() is put back
					// in place of the one-shot request.
					if (gpsCallbackName == null) {
						// With no periodic callback, updates are removed entirely.
						locationManager.removeUpdates(this);
					} else {
						locationManager.requestLocationUpdates(providerName, gpsTime, gpsDistance, this);
					}

				} else

				// 주기적으로 오는 위치
				if (gpsCallbackName != null) {
					gpsApi.onChangedLocation(this.location, gpsCallbackName);
				}
			}

		} catch (Exception e) {
			// Exceptions from the callbacks are printed and do not reach the LocationManager.
			e.printStackTrace();
		}
	}

	/**
	 * Events are forwarded only when an api and an event callback are both set; any exception is
	 * dropped.
	 */
	private void sendStatusChangedEvent(int code, String status) {
		try {

			if (gpsApi != null && gpsEventCallbackName != null) {
				gpsApi.onChangedListenrStatus(code, status, gpsEventCallbackName);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// Events for other providers are ignored; 200 marks disabled and 100 marks enabled.
		if (provider != null && provider.equals(providerName)) {
			sendStatusChangedEvent(200, "GpsListener: The provider "
					+ provider + " is disabled");
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		if (provider != null && provider.equals(providerName)) {
			sendStatusChangedEvent(100, "GpsListener: The provider "
					+ provider + " is enabled");
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

		// Not filtered by provider; the LocationProvider status constant itself is passed as the
		// code.
		if (status == LocationProvider.OUT_OF_SERVICE) {
			sendStatusChangedEvent(status, "GpsListener: "
					+ provider + " is OUT OF SERVICE");

		} else if (status == LocationProvider.TEMPORARILY_UNAVAILABLE) {
			sendStatusChangedEvent(status, "GpsListener: "
					+ provider + " is TEMPORARILY_UNAVAILABLE");
		} else {
			sendStatusChangedEvent(status, "GpsListener: "
					+ provider + " is Available");
		}
	}

	public String getGpsEventCallbackName() {
		return gpsEventCallbackName;
	}

	/**
	 * Must be set before provider and status events are forwarded.
	 */
	public void setGpsEventCallbackName(String gpsEventCallbackName) {
		this.gpsEventCallbackName = gpsEventCallbackName;
	}

}
