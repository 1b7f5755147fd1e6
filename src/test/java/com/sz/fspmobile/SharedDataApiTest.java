/*
 * Runs the SharedData key-value actions in one sequence: single and bulk set, get of one key and
 * of several comma-separated keys, then removal by one key, by several and of all, reading the
 * whole store through getValueAll after each removal step.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SharedDataApiTest extends BridgeTestSupport {

	/**
	 * getValueAll's message is JSON whose result object holds every stored pair. It is
	 * re-serialized so it can be compared as a string.
	 */
	private String all() throws Exception {
		return new JSONObject(call("SharedData", "getValueAll", "[]").getString("message")).getJSONObject("result").toString();
	}

	@Test
	public void setGetAndRemoveValues() throws Exception {
		assertEquals(0, call("SharedData", "setValue", "[\"a\", \"1\"]").getInt("errorCode"));
		assertEquals(0, call("SharedData", "setValues", "[{\"b\": \"2\", \"c\": \"3\"}]").getInt("errorCode"));
		assertEquals("1", call("SharedData", "getValue", "[\"a\"]").getString("message"));
		JSONObject some = new JSONObject(call("SharedData", "getValues", "[\"b,z\"]").getString("message")).getJSONObject("result");
		assertEquals("2", some.getString("b"));
		// A key that was never set comes back as an empty string rather than being left out.
		assertEquals("", some.getString("z"));
		assertEquals(3, new JSONObject(all()).length());
		call("SharedData", "remove", "[\"a\"]");
		// z was never stored. removes still drops b, which leaves only c.
		call("SharedData", "removes", "[\"b,z\"]");
		assertEquals("{\"c\":\"3\"}", all());
		call("SharedData", "removeAll", "[]");
		assertEquals("{}", all());
	}
}
