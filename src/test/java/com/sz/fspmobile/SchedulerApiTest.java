/*
 * Exercises the Scheduler actions save and query against CalendarProviderStandIn, which is
 * registered under the com.android.calendar authority before each test. The helpers build the JSON
 * argument arrays. save passes the event plus a minute-precision date format and returns the
 * message: a new id, or "1" on an update. query passes a column list of '*' plus options and
 * unwraps the data array. The tests cover conditional queries, partial updates, paging by startPos
 * and fetchSize, skipped empty keys with OR joins, and errors for unknown names.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sz.fspmobile.stubs.CalendarProviderStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SchedulerApiTest extends BridgeTestSupport {

	/**
	 * Passed as save's second argument so every dtstart and dtend string is read as yyyyMMddHHmm;
	 * for example, 202401021000 is 2 January 2024 at 10:00.
	 */
	private static final String MINUTES = "{dateFormat:'yyyyMMddHHmm'}";

	@Before
	public void calendarProvider() {
		// Makes calendar requests made through the content resolver under this authority reach
		// CalendarProviderStandIn for every test.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar");
	}

	private String save(String event) throws Exception {
		JSONObject result = call("Scheduler", "save", "[" + event + ", " + MINUTES + "]");
		// The result's JSON is the assertion message, so a failing save shows the bridge's whole
		// answer.
		assertEquals(result.toString(), 0, result.getInt("errorCode"));
		return result.getString("message");
	}

	/** The events a query answers, dates in minutes. */
	private JSONArray query(String options) throws Exception {
		JSONObject result = call("Scheduler", "query", "[['*'], " + options + "]");
		assertEquals(result.toString(), 0, result.getInt("errorCode"));
		// The message is itself a JSON string, so it is parsed again to reach data.
		return new JSONObject(result.getString("message")).getJSONArray("data");
	}

	/**
	 * Saved out of date order (B, A, C) so that the paging test can show results come back ordered
	 * by dtstart (A, B, C), not by insertion.
	 */
	private void threeEvents() throws Exception {
		save("{title:'B', dtstart:'202401021000'}");
		save("{title:'A', dtstart:'202401011000'}");
		save("{title:'C', dtstart:'202401031000'}");
	}

	private static String titles(JSONArray events) throws Exception {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < events.length(); i++) {
			b.append(events.getJSONObject(i).getString("title"));
		}
		return b.toString();
	}

	@Test
	public void savesQueriesAndChangesAnEvent() throws Exception {
		String id = save("{title:'Meeting', dtstart:'202401021000', dtend:'202401021130', eventLocation:'Room 1'}");
		save("{title:'Meeting', dtstart:'202312311000'}");
		// Two conditions joined by AND: title = Meeting, and dtstart >= 2024-01-01 read with
		// condDateFormat. The second saved event, dated 2023-12-31, falls outside, so exactly one
		// row matches.
		String cond = "{condKeys:['title', 'dtstart'], condValues:['Meeting', '2024-01-01'], condOp:['=', '>='],"
				+ " condDateFormat:'yyyy-MM-dd', dateFormat:'yyyyMMddHHmm'}";

		JSONArray found = query(cond);
		assertEquals(1, found.length());
		JSONObject event = found.getJSONObject(0);
		assertEquals(id, event.getString("_id"));
		assertEquals("202401021130", event.getString("dtend"));
		assertEquals("Room 1", event.getString("eventLocation"));

		// Saving with an _id changes that event and answers "1" instead of a new id. The new
		// dtstart, 2024-01-05, still satisfies the condition, so the same query finds the event
		// again.
		assertEquals("1", save("{_id:'" + id + "', title:'Meeting', dtstart:'202401051000', eventLocation:'Room 2'}"));
		event = query(cond).getJSONObject(0);
		assertEquals("202401051000", event.getString("dtstart"));
		assertEquals("Room 2", event.getString("eventLocation"));
	}

	/** Saving only a new title keeps the stored location and description. */
	@Test
	public void saveKeepsFieldsItIsNotGiven() throws Exception {
		String id = save("{title:'Meeting', dtstart:'202401021000', eventLocation:'Room 1', description:'Plan'}");
		save("{_id:'" + id + "', title:'Review'}");
		// An options object with no conditions returns the single saved event.
		JSONObject event = query("{}").getJSONObject(0);
		assertEquals("Review", event.getString("title"));
		assertEquals("Room 1", event.getString("eventLocation"));
		assertEquals("Plan", event.getString("description"));
	}

	@Test
	public void queryStartsAtStartPos() throws Exception {
		threeEvents();
		// startPos is zero-based over A, B, C: 1 skips A, and fetchSize 1 stops after B. Without
		// fetchSize, the rest, BC, follows.
		assertEquals("B", titles(query("{startPos:1, fetchSize:1, dateFormat:'yyyyMMddHHmm'}")));
		assertEquals("BC", titles(query("{startPos:1, dateFormat:'yyyyMMddHHmm'}")));
	}

	/** An empty first key is skipped without leaving its conjunction behind. */
	@Test
	public void querySkipsEmptyKeysAndJoinsWithOr() throws Exception {
		threeEvents();
		// The '' key and its '' value are dropped. 'title;or' joins its condition with OR, so
		// title = A OR title = C gives AC.
		assertEquals("AC", titles(query("{condKeys:['', 'title', 'title;or'], condValues:['', 'A', 'C']}")));
	}

	@Test
	public void queryRefusesUnknownNames() throws Exception {
		threeEvents();
		// One case each: the conjunction xor after the semicolon, the operator ~, and the column
		// name. Each must answer code 7 with a message starting "Unknown".
		String[] bad = {"{condKeys:['title;xor'], condValues:['A']}", "{condKeys:['title'], condValues:['A'], condOp:['~']}",
				"{condKeys:['name'], condValues:['A']}"};
		for (String options : bad) {
			JSONObject result = call("Scheduler", "query", "[['*'], " + options + "]");
			assertEquals(7, result.getInt("errorCode"));
			assertTrue(result.getString("message"), result.getString("message").startsWith("Unknown"));
		}
	}
}
