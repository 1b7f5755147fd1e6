/*
 * Tests the Nfc bridge api on a fresh ExampleActivity with the NFC feature on and a shadow adapter
 * enabled. nfcOn clears NfcListener's static sharedInstance, turns on the feature and builds the
 * activity through a controller. The controller lets host.newIntent deliver tag intents to the
 * running activity. Tag records come back as a JSON array of objects with Type and Data.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Parcelable;
import android.provider.Settings;

import com.sz.fspmobile.api.nfc.NfcListener;
import com.sz.fspmobile.example.ExampleActivity;

import java.lang.reflect.Field;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

@RunWith(RobolectricTestRunner.class)
public class NfcApiTest extends BridgeTestSupport {

	private ActivityController<ExampleActivity> host;
	private ShadowNfcAdapter nfc;

	@Before
	public void nfcOn() throws Exception {
		// the listener is one per process; each test has a new device
		Field shared = NfcListener.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
		// The NFC feature is turned on in the package manager before the activity and the adapter
		// are obtained.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		host = Robolectric.buildActivity(ExampleActivity.class).setup();
		// Reassigns the shared activity field to the controller's instance, so the adapter and the
		// later assertions all refer to it.
		activity = host.get();
		nfc = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		nfc.setEnabled(true);
	}

	@Test
	public void startAnswersTheTextAndUriRecordsOfATag() throws Exception {
		assertEquals(1, call("Nfc", "start", "[]").getInt("errorCode"));
		// start turns on foreground dispatch for this activity and answers pending.
		assertSame(activity, nfc.getEnabledActivity());
		// the system fills the tag into the dispatch intent, which Android 12 refuses unless it is mutable
		assertTrue((shadowOf(nfc.getIntent()).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);
		NdefMessage tag = new NdefMessage(NdefRecord.createTextRecord("en", "hello tag"),
				NdefRecord.createUri("https://example.com/t"));
		host.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
				.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {tag}));
		JSONObject r = lastCallback("cb");
		assertEquals(true, r.getBoolean("keepCallback"));
		// A text record becomes Type 1 with its text, and a URI record becomes Type 2 with its
		// URI. Slashes appear escaped in the JSON text.
		assertEquals("[{\"Type\":1,\"Data\":\"hello tag\"},{\"Type\":2,\"Data\":\"https:\\/\\/example.com\\/t\"}]",
				r.getString("message"));
	}

	@Test
	public void aNewIntentWithoutAnActionIsNoTag() throws Exception {
		call("Nfc", "start", "[]");
		// An intent with no action carries no tag, so cb keeps its pending errorCode 1.
		host.newIntent(new Intent(activity, ExampleActivity.class));
		assertEquals(1, lastCallback("cb").getInt("errorCode"));
	}

	@Test
	public void stopEndsTheDispatchAndIsUseFollowsTheAdapter() throws Exception {
		call("Nfc", "start", "[]");
		assertEquals("true", call("Nfc", "stop", "[]").getString("message"));
		// stop disables dispatch for the same activity. isUse then just follows whether the
		// adapter is enabled.
		assertSame(activity, nfc.getDisabledActivity());
		assertEquals("true", call("Nfc", "isUse", "[]").getString("message"));
		nfc.setEnabled(false);
		assertEquals("false", call("Nfc", "isUse", "[]").getString("message"));
	}

	@Test
	public void startWithNfcOffAnswersErrorAndOffersTheSettings() throws Exception {
		nfc.setEnabled(false);
		// With NFC off, start answers errorCode 7 and offers a dialog whose positive button opens
		// the NFC settings.
		assertEquals(7, call("Nfc", "start", "[]").getInt("errorCode"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
