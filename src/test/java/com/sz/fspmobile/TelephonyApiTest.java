/*
 * Tests the telephony actions. CellLocation reads the GSM cell from the shadow TelephonyManager,
 * Phone starts call and dial intents, and Sms sends one text per comma-separated number through
 * the shadow SmsManager. The Sms tests fire the sent PendingIntent by hand to play the radio's
 * reports. They check that a send's callback answers 1 until as many reports as texts have
 * arrived, and that overlapping sends keep separate counts.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class TelephonyApiTest extends BridgeTestSupport {

	@Test
	public void cellLocationAnswersTheCellIdAndAreaCode() throws Exception {
		GsmCellLocation cell = new GsmCellLocation();
		// The area code comes first, so 4660 comes back as lac and 51966 as cellId.
		cell.setLacAndCid(4660, 51966);
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setCellLocation(cell);
		assertEquals("{\"cellId\":51966,\"lac\":4660}", call("CellLocation", "getLocation", "[]").getString("message"));
	}

	@Test
	public void callStartsTheCallIntent() throws Exception {
		assertEquals("true", call("Phone", "call", "[\"010-1234-5678\"]").getString("message"));
		// The shadow activity queues each started intent, so the call's intent is read back here.
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, started.getAction());
		assertEquals("tel:010-1234-5678", started.getDataString());
	}

	@Test
	public void dialStartsTheDialIntentAndAnEmptyNumberAnswersFalse() throws Exception {
		assertEquals("true", call("Phone", "dial", "[\"+82 2 555\"]").getString("message"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, started.getAction());
		// The part after the scheme is the number exactly as given, with the plus sign and spaces
		// intact.
		assertEquals("+82 2 555", started.getData().getSchemeSpecificPart());
		assertEquals("false", call("Phone", "dial", "[\"\"]").getString("message"));
		// An empty number answers false and starts nothing, so no further intent is queued.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void sendTextsEachNumberAndEachSendAnswersItsOwnCallback() throws Exception {
		ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
		// Two numbers, so two texts are sent, and the last one goes to 0102. With no reports yet,
		// s1 answers 1.
		call("Sms", "send", "[{\"callNo\":\"0101,0102\",\"msg\":\"hi\"}]", "s1", false);
		assertEquals(1, lastCallback("s1").getInt("errorCode"));
		ShadowSmsManager.TextSmsParams sent = sms.getLastSentTextMessageParams();
		assertEquals("0102", sent.getDestinationAddress());
		assertEquals("hi", sent.getText());
		// The same sent intent fired twice counts as both reports. After one, s1 still answers 1;
		// after the second, it answers 0.
		sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
		assertEquals(1, lastCallback("s1").getInt("errorCode"));
		sent.getSentIntent().send(activity, Activity.RESULT_OK, null);
		assertEquals(0, lastCallback("s1").getInt("errorCode"));

		call("Sms", "send", "[{\"callNo\":\"0103\",\"msg\":\"again\"}]", "s2", false);
		// A radio-off result ends s2 with code 7 and the name of the error as its message.
		sms.getLastSentTextMessageParams().getSentIntent().send(activity, SmsManager.RESULT_ERROR_RADIO_OFF, null);
		JSONObject r = lastCallback("s2");
		assertEquals(7, r.getInt("errorCode"));
		assertEquals("ERROR_RADIO_OFF", r.getString("message"));
	}

	@Test
	public void overlappingSendsEachAnswerTheirOwnCallback() throws Exception {
		// as Android 14 does for the manifest's target 34, refuse a receiver for the app's own
		// broadcasts that does not say whether it is exported
		activity.getApplicationInfo().targetSdkVersion = 34;
		// Cleared in finally because system properties outlive the test.
		System.setProperty("robolectric.validateReceiverExportFlags", "true");
		try {
			ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
			call("Sms", "send", "[{\"callNo\":\"0101,0102\",\"msg\":\"a\"}]", "a", false);
			PendingIntent first = sms.getLastSentTextMessageParams().getSentIntent();
			// b starts while both of a's texts are still unreported.
			call("Sms", "send", "[{\"callNo\":\"0103\",\"msg\":\"b\"}]", "b", false);
			PendingIntent second = sms.getLastSentTextMessageParams().getSentIntent();
			// Android 12 refuses a PendingIntent that is neither mutable nor immutable
			assertTrue(shadowOf(second).isImmutable());
			// b's single report finishes b at once. a needs both of its own reports, so each send
			// keeps its own count.
			second.send(activity, Activity.RESULT_OK, null);
			assertEquals(0, lastCallback("b").getInt("errorCode"));
			first.send(activity, Activity.RESULT_OK, null);
			first.send(activity, Activity.RESULT_OK, null);
			assertEquals(0, lastCallback("a").getInt("errorCode"));
		} finally {
			System.clearProperty("robolectric.validateReceiverExportFlags");
		}
	}
}
