/*
 * Drives the Gps bridge api against Robolectric's LocationManager with only the GPS provider on.
 * Fixes are fed in with simulateLocation, and the tests read what the api answered on cb or on
 * another callback id. Each test first clears GpsListener's static sharedInstance by reflection,
 * before any call, so a listener from an earlier test is not reused.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationRequest;
import android.provider.Settings;

import com.sz.fspmobile.api.GpsListener;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocationApiTest extends BridgeTestSupport {

	private ShadowLocationManager lm;

	@Before
	public void gpsOnly() throws Exception {
		// the listener is one per process; each test has a new device
		Field shared = GpsListener.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		lm = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
		// Network off and GPS on, so GPS is the only provider the api can use.
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
	}

	private JSONObject simulate(double lat, double lon) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(System.currentTimeMillis());
		lm.simulateLocation(l);
		// Returns whatever the api last sent to cb after the fix was delivered.
		return lastCallback("cb");
	}

	@Test
	public void getLocationAnswersTheNextLocation() throws Exception {
		// 1 means pending. The location comes in a later callback with keepCallback false, which
		// closes cb.
		assertEquals(1, call("Gps", "getLocation", "[]").getInt("errorCode"));
		JSONObject r = simulate(37.5, 127.25);
		assertEquals(0, r.getInt("errorCode"));
		assertEquals(false, r.getBoolean("keepCallback"));
		// The message is JSON holding only lat and lon.
		assertEquals("{\"lat\":37.5,\"lon\":127.25}", r.getString("message"));
	}

	@Test
	public void startAnswersEachLocationUntilStop() throws Exception {
		assertEquals(1, call("Gps", "start", "[{\"minTime\":0,\"minDistance\":0}]").getInt("errorCode"));
		JSONObject r = simulate(1.5, 2.5);
		// While tracking, each fix arrives with keepCallback true so cb stays open for the next
		// one.
		assertEquals(true, r.getBoolean("keepCallback"));
		assertEquals("{\"lat\":1.5,\"lon\":2.5}", r.getString("message"));
		assertEquals("{\"lat\":3.5,\"lon\":4.5}", simulate(3.5, 4.5).getString("message"));
		assertEquals("true", call("Gps", "stop", "[]").getString("message"));
		// After stop, a new fix no longer reaches cb, so cb still holds the true that stop
		// answered.
		assertEquals("true", simulate(5.5, 6.5).getString("message"));
	}

	@Test
	public void getLocationWhileTrackingKeepsTheTrackingRequest() throws Exception {
		call("Gps", "start", "[{\"minTime\":5000,\"minDistance\":10}]", "track", false);
		call("Gps", "getLocation", "[]");
		assertEquals("{\"lat\":1.5,\"lon\":2.5}", simulate(1.5, 2.5).getString("message"));
		// A one-shot getLocation leaves the tracking request in place. The first GPS request still
		// has the 5000 ms interval and 10 m distance given to start.
		LocationRequest r = lm.getLocationRequests(LocationManager.GPS_PROVIDER).get(0);
		assertEquals(5000, r.getIntervalMillis());
		assertEquals(10f, r.getMinUpdateDistanceMeters(), 0f);
	}

	@Test
	public void addListenerReportsProviderDisabledAndEnabled() throws Exception {
		call("Gps", "start", "[{}]", "track", false);
		call("Gps", "addListener", "[]", "ev", false);
		// addListener answers at once with keepCallback true, so later provider events reuse ev.
		assertEquals(true, lastCallback("ev").getBoolean("keepCallback"));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		JSONObject r = lastCallback("ev");
		// Disabling gps sends errorCode 200 with a message naming the provider, and enabling it
		// again sends 100.
		assertEquals(200, r.getInt("errorCode"));
		assertEquals("GpsListener: The provider gps is disabled", r.getString("message"));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		assertEquals(100, lastCallback("ev").getInt("errorCode"));
	}

	@Test
	public void isUseFollowsTheProviderAndGpsOffOffersTheSettings() throws Exception {
		assertEquals("true", call("Gps", "isUse", "[]").getString("message"));
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		assertEquals("false", call("Gps", "isUse", "[]").getString("message"));
		// With GPS off, start answers errorCode 7 and shows a dialog whose positive button leads
		// to the location source settings.
		assertEquals(7, call("Gps", "start", "[{}]").getInt("errorCode"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click is handled through the main looper, so idling it lets the started settings
		// activity be read.
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());
	}
}
