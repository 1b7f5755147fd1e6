/*
 * Checks how the BI300 api finds the reader's Bluetooth address and reads a barcode from it, on
 * Robolectric's Bluetooth shadows. Each test starts with the adapter on and a device carrying the
 * reader's name. Tests then choose the bonded devices, send discovery broadcasts or answer the
 * enable request. A lookup that cannot answer at once returns code 1 and sends the address later
 * through the callback cb.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mypidion.BI300SDK.BI300Service;
import com.sz.fspmobile.api.BluetoothHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BI300ApiTest extends BridgeTestSupport {

	private static final String ADDRESS = "00:11:22:AA:BB:CC";
	private BluetoothAdapter adapter;
	private BluetoothDevice reader;

	@Before
	public void bluetoothOn() {
		adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		reader = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(reader).setName("BI-300_37");
	}

	@Test
	public void getDeviceIdFindsTheBondedReader() throws Exception {
		BluetoothDevice other = ShadowBluetoothDevice.newInstance("00:11:22:AA:BB:01");
		shadowOf(other).setName("headset");
		// A bonded device with another name sits beside the reader, so the lookup must pick the
		// reader by name rather than take the first device.
		shadowOf(adapter).setBondedDevices(new HashSet<BluetoothDevice>(Arrays.asList(other, reader)));
		JSONObject r = call("BI300", "getDeviceID", "[]");
		assertEquals(0, r.getInt("errorCode"));
		assertEquals(ADDRESS, r.getString("message"));
	}

	@Test
	public void getDeviceIdFindsADiscoveredReader() throws Exception {
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		// With no bonded reader the call answers 1 and starts a search that shows a dialog.
		assertEquals(1, call("BI300", "getDeviceID", "[]").getInt("errorCode"));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, reader));
		// The found broadcast names the reader, and discovery finishing ends the search: the
		// address is answered and the dialog closes.
		activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		assertEquals(ADDRESS, lastCallback("cb").getString("message"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void getDeviceIdWithBluetoothOffAsksToEnableItThenSearches() throws Exception {
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBondedDevices(Collections.singleton(reader));
		assertEquals(1, call("BI300", "getDeviceID", "[]").getInt("errorCode"));
		// With Bluetooth off, the api asks for it to be enabled through an activity for result;
		// RESULT_OK resumes the lookup, which then finds the bonded reader.
		Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
		shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, null);
		assertEquals(ADDRESS, lastCallback("cb").getString("message"));
	}

	/** As on a device, discovery does not start while Bluetooth is off. */
	@Implements(BluetoothAdapter.class)
	public static class OffAdapterShadow extends ShadowBluetoothAdapter {
		@Implementation
		@Override
		protected boolean startDiscovery() {
			// Discovery reports failure while the adapter is off and defers to the usual shadow
			// otherwise.
			return isEnabled() && super.startDiscovery();
		}
	}

	@Test
	@Config(shadows = OffAdapterShadow.class)
	public void searchWhoseDiscoveryDoesNotStartReportsNotFoundAndUnregisters() throws Exception {
		shadowOf(adapter).setEnabled(false);
		shadowOf(adapter).setBondedDevices(Collections.<BluetoothDevice>emptySet());
		final List<Integer> got = new ArrayList<Integer>();
		// The helper is called directly, with a main-looper handler, so each message's what is
		// recorded in order.
		new BluetoothHelper().getDeviceAddress(activity, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				got.add(msg.what);
			}
		}, "BI-300_37");
		// Runs the messages posted to the main looper, so got holds everything the helper sent.
		ShadowLooper.idleMainLooper();
		assertEquals(Arrays.asList(BluetoothHelper.MSG_BLUETOOTH_START, BluetoothHelper.MSG_BLUETOOTH_NOT_FIND), got);
		// After the failed search, no receiver for discovery-finished may stay registered.
		assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)));
	}

	@Test
	public void getValueConnectsAndAnswersTheScannedBarcode() throws Exception {
		assertEquals(1, call("BI300", "getValue", "[\"" + ADDRESS + "\"]").getInt("errorCode"));
		// The callback is read once before the scan, so the read after the scan must carry the
		// barcode.
		lastCallback("cb");
		// The injected bytes end in a carriage return, and the answer must give the barcode
		// without it; the scan call itself must report true.
		assertTrue(BI300Service.scan("ABC1234\r".getBytes("US-ASCII")));
		JSONObject r = lastCallback("cb");
		assertEquals(0, r.getInt("errorCode"));
		assertEquals("ABC1234", r.getString("message"));
	}
}
