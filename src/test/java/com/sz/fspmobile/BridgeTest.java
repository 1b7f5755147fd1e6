/*
 * Runs two end-to-end checks of the prompt bridge. A value stored by one call is read back by a
 * second call. An api name that was never registered answers API_NOT_FOUND.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest extends BridgeTestSupport {

	@Test
	public void registeredApiAnswersThroughThePrompt() throws Exception {
		// The stored value holds an apostrophe and angle brackets, so reading it back equal shows
		// it crosses the prompt JSON and the javascript: callback URL unchanged.
		assertEquals(ErrorCode.OK.ordinal(), call("SharedData", "setValue", "[\"name\", \"it's <b>\"]").getInt("errorCode"));
		JSONObject result = call("SharedData", "getValue", "[\"name\"]");
		assertEquals(ErrorCode.OK.ordinal(), result.getInt("errorCode"));
		assertEquals("it's <b>", result.getString("message"));
	}

	@Test
	public void unregisteredApiAnswersApiNotFound() throws Exception {
		assertEquals(ErrorCode.API_NOT_FOUND.ordinal(), call("Nothing", "go", "[]").getInt("errorCode"));
	}
}
