/*
 * Checks the Database api through the bridge. exec runs a batch of statements on a named database
 * and reports each one's success. query returns the total row count together with a slice of rows
 * chosen by start and end indexes.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseApiTest extends BridgeTestSupport {

	private JSONObject result(String action, String args) throws Exception {
		JSONObject callback = call("Database", action, args);
		assertEquals(0, callback.getInt("errorCode"));
		return new JSONObject(callback.getString("message"));
	}

	@Test
	public void execThenQueryARangeOfRows() throws Exception {
		// The third statement targets a table that doesn't exist, so it reports false while the
		// first two succeed.
		assertEquals("[true,true,false]", result("exec", "[[\"CREATE TABLE t(n integer)\", "
				+ "\"INSERT INTO t VALUES(1),(2),(3)\", \"INSERT INTO missing VALUES(1)\"], {\"dbName\": \"d.db\"}]")
				.getJSONArray("result").toString());
		JSONObject page = result("query", "[\"SELECT n FROM t ORDER BY n\", {\"dbName\": \"d.db\", \"startIndex\": 1, \"endIndex\": 2}]");
		// count is the whole result, 3, while startIndex 1 to endIndex 2 returns only the second
		// row, with its value as a string.
		assertEquals(3, page.getInt("count"));
		assertEquals("[{\"n\":\"2\"}]", page.getJSONArray("result").toString());
	}

	@Test
	public void queryWithoutEndRunsToTheLastRowAndPastTheEndIsEmpty() throws Exception {
		result("exec", "[[\"CREATE TABLE t(n integer)\", \"INSERT INTO t VALUES(1),(2),(3)\"], {\"dbName\": \"d.db\"}]");
		assertEquals("[{\"n\":\"2\"},{\"n\":\"3\"}]", result("query",
				"[\"SELECT n FROM t ORDER BY n\", {\"dbName\": \"d.db\", \"startIndex\": 1}]").getJSONArray("result").toString());
		// A startIndex of 5, past the 3 rows, gives an empty array rather than an error.
		assertEquals("[]", result("query",
				"[\"SELECT n FROM t\", {\"dbName\": \"d.db\", \"startIndex\": 5}]").getJSONArray("result").toString());
	}
}
