/*
 * Exercises the Network bridge api against Robolectric's ConnectivityManager and WifiManager.
 * connect sets the state of one network type, and message returns the text of a synchronous call's
 * answer.
 */
package com.sz.fspmobile;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkApiTest extends BridgeTestSupport {

	private void connect(int type, boolean connected) {
		NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
		NetworkInfo.DetailedState detail = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(type, ShadowNetworkInfo.newInstance(detail, type, 0, true, state));
	}

	private String message(String action, String args) throws Exception {
		return call("Network", action, args).getString("message");
	}

	@Test
	public void getNetworkStatusReadsMobileAndWifi() throws Exception {
		connect(TYPE_MOBILE, false);
		connect(TYPE_WIFI, true);
		// The argument picks the network: 1 reads Wi-Fi and 0 reads mobile, and the answer is the
		// string true or false.
		assertEquals("true", message("getNetworkStatus", "[1]"));
		assertEquals("false", message("getNetworkStatus", "[0]"));
	}

	@Test
	public void setNetworkStatusSwitchesWifi() throws Exception {
		WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
		// The second argument turns Wi-Fi off or on. The api answers ok, and WifiManager reflects
		// the change.
		assertEquals("ok", message("setNetworkStatus", "[1, false]"));
		assertFalse(wifi.isWifiEnabled());
		assertEquals("ok", message("setNetworkStatus", "[1, true]"));
		assertTrue(wifi.isWifiEnabled());
	}

	@Test
	public void isNetworkStatusIsTrueWhenMobileOrWifiIsConnected() throws Exception {
		// The answer is true when either mobile or Wi-Fi is connected, and false only when both
		// are down.
		connect(TYPE_MOBILE, false);
		connect(TYPE_WIFI, true);
		assertEquals("true", message("isNetworkStatus", "[]"));
		connect(TYPE_WIFI, false);
		assertEquals("false", message("isNetworkStatus", "[]"));
		connect(TYPE_MOBILE, true);
		assertEquals("true", message("isNetworkStatus", "[]"));
	}
}
