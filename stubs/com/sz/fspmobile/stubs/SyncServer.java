/*
 * Each request goes to handle, which parses the JSON body and passes it to sync under the object's
 * lock. sync stores the posted rows through apply, then gathers the keys that other clients
 * changed since this client was last answered. changes is one log shared by all clients, and
 * synced keeps each client's place in it, so a client is sent a given change only once. A body
 * that is not JSON gets a 400 reply carrying the parser's message.
 */
package com.sz.fspmobile.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stand-in for the app's sync server, the backend that SyncDatabaseApi.startSync posts to.
 * It runs on 127.0.0.1 with a free port and keeps its tables in memory.
 *
 * A client posts, as JSON, each table's tracked rows (with FLAG I/U/D and PROC_TIME) under the
 * table's name, plus "fspTableInfo" naming those tables; or just {"isFSPTableInfo":"false"} when
 * it has no changes. The server applies the rows to its own tables (a row's first column is its
 * key) and answers {"fspSyncData": {"fspTableInfo": [...], table: [rows]}} with the rows other
 * clients changed since this client's last sync: a row that still exists comes with FLAG "I"
 * (the client makes it an update when it has the row), a deleted one with FLAG "D".
 * A client is named by the URL's "client" query parameter.
 */
public class SyncServer {

	private final HttpServer server;
	/** Each table's applied rows, by key. */
	private final Map<String, Map<String, JSONObject>> tables = new HashMap<>();
	/** Each table's key column. */
	private final Map<String, String> keyColumns = new HashMap<>();
	/** Every applied change in order: table, key, client. */
	private final List<String[]> changes = new ArrayList<>();
	/** How many changes each client has been answered up to. */
	private final Map<String, Integer> synced = new HashMap<>();
	/** The tables whose rows came in at each path. */
	private final Map<String, List<String>> posted = new HashMap<>();

	public SyncServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The sync URL at path for the named client. */
	public String url(String path, String client) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path + "?client=" + client;
	}

	/** The server's copy of a row, or null. */
	public synchronized JSONObject row(String table, String key) {
		Map<String, JSONObject> rows = tables.get(table);
		return rows == null ? null : rows.get(key);
	}

	/** The tables whose rows were posted to path, in order. */
	public synchronized List<String> tablesPostedTo(String path) {
		List<String> names = posted.get(path);
		return names == null ? new ArrayList<String>() : new ArrayList<String>(names);
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String client = "";
		String query = exchange.getRequestURI().getQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("client=")) client = pair.substring(7);
		}
		InputStream in = exchange.getRequestBody();
		byte[] reply;
		int status = 200;
		try {
			reply = sync(exchange.getRequestURI().getPath(), client,
					new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			status = 400;
			reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(status, reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	private synchronized JSONObject sync(String path, String client, JSONObject request) throws JSONException {
		JSONArray info = request.optJSONArray("fspTableInfo");
		for (int i = 0; info != null && i < info.length(); i++) {
			String table = info.getJSONObject(i).getString("tableName");
			List<String> names = posted.get(path);
			if (names == null) posted.put(path, names = new ArrayList<String>());
			names.add(table);
			JSONArray rows = request.getJSONArray(table);
			for (int j = 0; j < rows.length(); j++) {
				apply(table, rows.getJSONObject(j), client);
			}
		}
		// The keys other clients changed since this client's last sync, and not since by this client.
		Map<String, Map<String, Boolean>> news = new LinkedHashMap<>();
		int from = synced.containsKey(client) ? synced.get(client) : 0;
		for (int i = from; i < changes.size(); i++) {
			String[] change = changes.get(i);
			if (!news.containsKey(change[0])) news.put(change[0], new LinkedHashMap<String, Boolean>());
			if (change[2].equals(client)) news.get(change[0]).remove(change[1]);
			else news.get(change[0]).put(change[1], true);
		}
		synced.put(client, changes.size());

		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		JSONObject data = new JSONObject();
		JSONArray tableInfo = new JSONArray();
		for (Map.Entry<String, Map<String, Boolean>> table : news.entrySet()) {
			JSONArray rows = new JSONArray();
			for (String key : table.getValue().keySet()) {
				JSONObject row = tables.get(table.getKey()).get(key);
				if (row != null) {
					row = new JSONObject(row.toString()).put("FLAG", "I");
				} else {
					row = new JSONObject().put(keyColumns.get(table.getKey()), key).put("FLAG", "D").put("PROC_TIME", now);
				}
				rows.put(row);
			}
			data.put(table.getKey(), rows);
			tableInfo.put(new JSONObject().put("tableName", table.getKey()).put("syncTime", now).put("recordCount", rows.length()));
		}
		data.put("fspTableInfo", tableInfo);
		return new JSONObject().put("fspSyncData", data);
	}

	private void apply(String table, JSONObject row, String client) throws JSONException {
		String keyColumn = row.keys().next();
		String key = row.getString(keyColumn);
		keyColumns.put(table, keyColumn);
		Map<String, JSONObject> rows = tables.get(table);
		if (rows == null) tables.put(table, rows = new HashMap<String, JSONObject>());
		if ("D".equals(row.optString("FLAG"))) rows.remove(key);
		else rows.put(key, row);
		changes.add(new String[] {table, key, client});
	}
}
