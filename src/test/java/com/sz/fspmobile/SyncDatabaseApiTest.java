/*
 * Tests the SyncDatabase actions. Covered: SQL exec and query on named or default databases,
 * change tracking that initDatabase starts in fsp_sync_item with FLAG values, sync settings in
 * fsp_sync_info, and startSync against SyncServer or a bare HttpServer. The helpers build the JSON
 * argument arrays. sync also records WebView URLs through RecordingWebView and parses the first
 * one, because startSync's answer arrives as a loaded URL. Most sync tests run two client
 * databases against one server to show rows flowing from one client to the other.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sz.fspmobile.api.spec.FSPResult;
import com.sz.fspmobile.stubs.SyncServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SyncDatabaseApiTest.RecordingWebView.class)
public class SyncDatabaseApiTest extends BridgeTestSupport {

	/** Keeps every URL loaded, as startSync answers before the bridge's own NO_RESULT. */
	@Implements(WebView.class)
	public static class RecordingWebView extends ShadowWebView {
		/**
		 * Static, and cleared in sync() just before each startSync, so index 0 is that call's
		 * first answer.
		 */
		static final List<String> urls = new ArrayList<String>();

		@Implementation
		protected void loadUrl(String url) {
			urls.add(url);
			super.loadUrl(url);
		}
	}

	/**
	 * Schema of the table most tests track. client() creates it before initDatabase runs.
	 */
	private static final String ITEM = "CREATE TABLE item(id integer primary key, name text)";
	private SyncServer server;

	@After
	public void stopServer() {
		// Null in tests that start no server.
		if (server != null) server.stop();
	}

	private JSONObject run(String action, String args) throws Exception {
		JSONObject callback = call("SyncDatabase", action, args);
		// Every action run through here must answer 0. Its message is itself JSON, carrying a data
		// array.
		assertEquals(0, callback.getInt("errorCode"));
		return new JSONObject(callback.getString("message"));
	}

	private void exec(String db, String... sqls) throws Exception {
		// Builds [[sql, ...], {dbName: db}], so all the statements go in one call.
		run("exec", new JSONArray().put(new JSONArray(Arrays.asList(sqls))).put(new JSONObject().put("dbName", db)).toString());
	}

	private String rows(String db, String sql) throws Exception {
		return run("query", new JSONArray().put(sql).put(new JSONObject().put("dbName", db)).toString()).getJSONArray("data").toString();
	}

	private void client(String db) throws Exception {
		exec(db, ITEM);
		// The table must exist before initDatabase. Rows written afterwards show up in its
		// tracking table, as the first test checks.
		run("initDatabase", new JSONArray().put(db).toString());
	}

	/** Syncs db as client, each table to its path; answers the first callback it sent. */
	private JSONObject sync(String db, String client, String... tablesAndPaths) throws Exception {
		JSONArray info = new JSONArray();
		// Arguments come in pairs, table name then server path. For example, ("item", "/item",
		// "note", "/note") gives two entries, each with a URL built by server.url from the path
		// and the client name.
		for (int i = 0; i < tablesAndPaths.length; i += 2) {
			info.put(new JSONObject().put("tableName", tablesAndPaths[i]).put("syncURL", server.url(tablesAndPaths[i + 1], client)));
		}
		RecordingWebView.urls.clear();
		call("SyncDatabase", "startSync", new JSONArray().put(info).put(new JSONObject().put("dbName", db)).toString(), "sync", true);
		// The answer is read from the first recorded URL, not from the call's return value.
		return parseCallback(RecordingWebView.urls.get(0), "sync");
	}

	@Test
	public void tracksChangesAndKeepsSyncSettings() throws Exception {
		exec("t.db", ITEM);
		// initDatabase answers result "true" inside the data array.
		assertEquals("true", run("initDatabase", "[\"t.db\"]").getJSONArray("data").getJSONObject(0).getString("result"));
		// Insert rows 1 and 2, rename 1, delete 2. The tracking table ends with only row 1,
		// carrying the new name and flag I; row 2, inserted and deleted before any sync, leaves no
		// row.
		exec("t.db", "INSERT INTO item VALUES(1, 'a'), (2, 'b')", "UPDATE item SET name = 'c' WHERE id = 1", "DELETE FROM item WHERE id = 2");
		assertEquals("[{\"id\":\"1\",\"name\":\"c\",\"FLAG\":\"I\"}]", rows("t.db", "SELECT id, name, FLAG FROM fsp_sync_item"));
		// Both counts report the one pending record.
		assertEquals("1", run("getSyncTable", "[\"t.db\", \"item\"]").getJSONArray("data").getJSONObject(0).getString("record"));
		assertEquals("1", run("getSyncTableAll", "[\"t.db\"]").getJSONArray("data").getJSONObject(0).getString("record"));
		String setting = "SELECT SYNC_TIME_VALUE, SYNC_URL FROM fsp_sync_info";
		run("setSyncTable", "[[{\"tableName\": \"item\", \"syncTime\": \"20240101\", \"syncURL\": \"http://sync\"}], {\"dbName\": \"t.db\"}]");
		// org.json escapes each slash in strings, hence http:\/\/sync.
		assertEquals("[{\"SYNC_TIME_VALUE\":\"20240101\",\"SYNC_URL\":\"http:\\/\\/sync\"}]", rows("t.db", setting));
		assertEquals("[true]", call("SyncDatabase", "remove", "[\"t.db\", \"item\"]").getString("message"));
		// remove resets item's settings so a -1 appears. setSyncTableAll then stores 7, and
		// removeAll brings back -1.
		assertTrue(rows("t.db", setting).contains("\"-1\""));
		assertEquals("true", call("SyncDatabase", "setSyncTableAll", "[\"t.db\", 7]").getString("message"));
		assertTrue(rows("t.db", setting).contains("\"7\""));
		assertEquals("true", call("SyncDatabase", "removeAll", "[\"t.db\"]").getString("message"));
		assertTrue(rows("t.db", setting).contains("\"-1\""));
	}

	@Test
	public void withoutADbNameTheDefaultDatabaseIsUsed() throws Exception {
		// An empty options object means the default database. Each statement answers its own
		// result, and the insert into a table that does not exist gives false.
		assertEquals("[true,true,false]", run("exec", "[[\"CREATE TABLE d(a)\", \"INSERT INTO d VALUES('x')\", "
				+ "\"INSERT INTO missing VALUES(1)\"], {}]").getJSONArray("data").toString());
		assertEquals("[{\"a\":\"x\"}]", run("query", "[\"SELECT a FROM d\", {}]").getJSONArray("data").toString());
		assertTrue(activity.getDatabasePath("fsp_mobile_sync.db").exists());
	}

	@Test
	public void startSyncSendsChangesAndTakesInOtherClientsRows() throws Exception {
		server = new SyncServer();
		client("b.db");
		exec("b.db", "INSERT INTO item VALUES(2, 'from b')");
		// B syncs first so its row 2 is on the server before A syncs.
		sync("b.db", "B", "item", "/sync");
		client("a.db");
		exec("a.db", "INSERT INTO item VALUES(1, 'from a')");
		JSONObject answer = sync("a.db", "A", "item", "/sync");
		assertEquals(0, answer.getInt("errorCode"));
		assertEquals("from a", server.row("item", "1").getString("name"));
		// A now holds its own row and B's. Its tracking table is empty after the successful sync,
		// so nothing is sent twice.
		assertEquals("[{\"id\":\"1\",\"name\":\"from a\"},{\"id\":\"2\",\"name\":\"from b\"}]", rows("a.db", "SELECT * FROM item ORDER BY id"));
		assertEquals("[]", rows("a.db", "SELECT * FROM fsp_sync_item"));
	}

	@Test
	public void updatesAndDeletesReachAClientWithoutChangesOfItsOwn() throws Exception {
		server = new SyncServer();
		client("b.db");
		exec("b.db", "INSERT INTO item VALUES(1, 'one'), (2, 'two')");
		sync("b.db", "B", "item", "/sync");
		client("a.db");
		// A's first sync only pulls B's rows 1 and 2. Its later update and delete become A's only
		// changes, and B, with none of its own pending, receives both.
		sync("a.db", "A", "item", "/sync");
		exec("a.db", "UPDATE item SET name = 'uno' WHERE id = 1", "DELETE FROM item WHERE id = 2");
		sync("a.db", "A", "item", "/sync");
		assertEquals(0, sync("b.db", "B", "item", "/sync").getInt("errorCode"));
		assertEquals("[{\"id\":\"1\",\"name\":\"uno\"}]", rows("b.db", "SELECT * FROM item"));
	}

	@Test
	public void twoTablesOnTwoUrlsEachGetTheirOwnRowsOnEverySync() throws Exception {
		server = new SyncServer();
		exec("c.db", ITEM, "CREATE TABLE note(id integer primary key, body text)");
		run("initDatabase", "[\"c.db\"]");
		exec("c.db", "INSERT INTO item VALUES(1, 'first')");
		sync("c.db", "C", "item", "/item");
		exec("c.db", "INSERT INTO item VALUES(2, 'second')", "INSERT INTO note VALUES(1, 'memo')");
		// The second sync posts item's row 2 to /item and note's row 1 to /note. /item received
		// item on both syncs, hence [item, item].
		assertEquals(0, sync("c.db", "C", "item", "/item", "note", "/note").getInt("errorCode"));
		assertEquals(Arrays.asList("item", "item"), server.tablesPostedTo("/item"));
		assertEquals(Arrays.asList("note"), server.tablesPostedTo("/note"));
		assertEquals("memo", server.row("note", "1").getString("body"));
	}

	@Test
	public void withoutANetworkStartSyncAnswersCode4() throws Exception {
		server = new SyncServer();
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			// Mobile and wifi both report DISCONNECTED. The message's nested JSON must carry code
			// 4 and the text checked below.
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		JSONObject answer = new JSONObject(sync("n.db", "N", "item", "/sync").getString("message"));
		assertEquals("4", answer.getString("code"));
		assertEquals("internet connection is not", answer.getString("data"));
	}

	@Test
	public void aTableWithoutAPrimaryKeyIsNotGivenAnotherTablesKey() throws Exception {
		exec("k.db", ITEM, "CREATE TABLE log(msg text)");
		// Called directly rather than through run, so its errorCode is not checked.
		call("SyncDatabase", "initDatabase", "[\"k.db\"]");
		// log has no primary key, yet an insert into it still succeeds after initDatabase.
		assertEquals("[true]", run("exec", "[[\"INSERT INTO log VALUES('x')\"], {\"dbName\": \"k.db\"}]").getJSONArray("data").toString());
	}

	@Test
	public void aDeviceWithoutMobileRadioSyncsOverWifi() throws Exception {
		server = new SyncServer();
		client("w.db");
		exec("w.db", "INSERT INTO item VALUES(1, 'wifi')");
		ConnectivityManager manager = activity.getSystemService(ConnectivityManager.class);
		// Null info for TYPE_MOBILE plays a device without a mobile radio. The connected wifi
		// alone must let the sync through.
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(0, sync("w.db", "W", "item", "/sync").getInt("errorCode"));
		assertEquals("wifi", server.row("item", "1").getString("name"));
	}

	@Test
	public void syncFailuresComeBackAsErrors() throws Exception {
		server = new SyncServer();
		client("f.db");
		// Stopped before syncing so the connection fails, and the answer must be ERROR.
		server.stop();
		assertEquals(FSPResult.ErrorCode.ERROR.ordinal(), sync("f.db", "F", "item", "/sync").getInt("errorCode"));
		// Port 0 lets the system choose a free port, which is read back through getAddress.
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.createContext("/", (HttpExchange e) -> {
			e.getRequestBody().readAllBytes();
			// /busy answers 503. /html answers 200 with the four-byte body <ok>. Both must come
			// back as ERROR.
			e.sendResponseHeaders(e.getRequestURI().getPath().equals("/busy") ? 503 : 200, 4);
			e.getResponseBody().write("<ok>".getBytes());
			e.close();
		});
		http.start();
		try {
			for (String path : new String[] {"/busy", "/html"}) {
				String url = "http://127.0.0.1:" + http.getAddress().getPort() + path;
				RecordingWebView.urls.clear();
				call("SyncDatabase", "startSync", "[[{\"tableName\": \"item\", \"syncURL\": \"" + url + "\"}], {\"dbName\": \"f.db\"}]", "sync", true);
				assertEquals(path, FSPResult.ErrorCode.ERROR.ordinal(), parseCallback(RecordingWebView.urls.get(0), "sync").getInt("errorCode"));
			}
		} finally {
			// In finally so the server stops even when an assertion fails.
			http.stop(0);
		}
	}

	@Test
	public void syncingOneTableWhileAnotherHasChangesStillSyncs() throws Exception {
		server = new SyncServer();
		client("o.db");
		exec("o.db", "INSERT INTO item VALUES(1, 'o')");
		sync("o.db", "O", "item", "/sync");
		client("p.db");
		exec("p.db", "CREATE TABLE note(id integer primary key, body text)");
		run("initDatabase", "[\"p.db\"]");
		exec("p.db", "INSERT INTO note VALUES(1, 'later')");
		// p.db has a pending note change, but only item is synced. The sync must still succeed and
		// pull O's row.
		assertEquals(0, sync("p.db", "P", "item", "/sync").getInt("errorCode"));
		assertEquals("[{\"id\":\"1\",\"name\":\"o\"}]", rows("p.db", "SELECT * FROM item"));
	}
}
