/*
 * Checks the Barcode api's round trip: the api starts a scanner activity for a result and answers
 * the callback from what comes back. The scan helper runs one full trip. It checks the interim
 * code 1, the scanner action and the fixed request code 43212, feeds back the given result, and
 * returns the callback that result produced.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class BarcodeApiTest extends BridgeTestSupport {

	private JSONObject scan(int resultCode, Intent data) throws Exception {
		assertEquals(1, call("Barcode", "getValue", "[]").getInt("errorCode"));
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		assertEquals(43212, scan.requestCode);
		shadowOf(activity).receiveResult(scan.intent, resultCode, data);
		return lastCallback("cb");
	}

	@Test
	public void getValueAnswersTheScannedTextAndErrorWhenCancelled() throws Exception {
		JSONObject result = scan(Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "4901234567894"));
		assertEquals(0, result.getInt("errorCode"));
		assertEquals("4901234567894", result.getString("message"));
		// A cancelled scan answers error code 7 with the message cancelled.
		result = scan(Activity.RESULT_CANCELED, null);
		assertEquals(7, result.getInt("errorCode"));
		assertEquals("cancelled.", result.getString("message"));
	}
}
