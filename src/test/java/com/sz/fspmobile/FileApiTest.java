/*
 * Runs the File bridge api under Robolectric against a local HTTP server and checks uploads,
 * downloads, MIME type and size lookups and the file picker dialog. setUp makes each AsyncTask run
 * on a real thread that is recorded in tasks. finish joins those threads and only then reads the
 * last callback, so every asynchronous test must call finish before it asserts on server state.
 * handle answers every request: a GET gets a body naming its URI, and a POST body is split into
 * multipart parts stored in parts. Every reply uses the status and answer fields, which tests
 * change before they call the api.
 */
package com.sz.fspmobile;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.MimeTypeMap;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class FileApiTest extends BridgeTestSupport {

	private HttpServer server;
	/**
	 * Threads started by the overridden AsyncTask executor. finish joins every one of them, and
	 * threads from earlier calls in the same test are already done by then.
	 */
	private final List<Thread> tasks = new ArrayList<Thread>();
	/** Multipart parts the server parsed: field name to "filename|Content-Type|data". */
	private final Map<String, String> parts = new HashMap<String, String>();
	/**
	 * Status code of every reply. Tests set it to 404 or 500 to force a failure, then back to 200.
	 */
	private int status = 200;
	/**
	 * Body of a POST reply. A value starting with { is sent as JSON, anything else as text/plain,
	 * so the api's result data is either an object or a plain string.
	 */
	private String answer = "{\"saved\":2}";

	@Before
	public void setUp() throws Exception {
		// Each background task gets its own new thread instead of the default executor, and is
		// added to tasks so finish can wait for it.
		ShadowPausedAsyncTask.overrideExecutor(r -> {
			Thread t = new Thread(r);
			tasks.add(t);
			t.start();
		});
		// Only txt and png are registered, so an extension such as zzz finds no mapping and the
		// api has to use its own default type.
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain");
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("png", "image/png");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path goes to handle. The HTTPS test later registers the same handler on its own
		// server.
		server.createContext("/", this::handle);
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws java.io.IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		// A GET reply echoes the raw request URI, so download tests can see exactly how the api
		// encoded the path and the query.
		byte[] out = ("payload of " + ex.getRequestURI()).getBytes(UTF_8);
		if (ex.getRequestMethod().equals("POST")) {
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			// The delimiter is whatever follows boundary= in the header, with the two leading
			// dashes that mark each delimiter inside the body.
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			// ISO-8859-1 maps each byte to one char, so split and substring keep byte positions
			// and each piece can be turned back into UTF-8 text without loss.
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
				// A real part starts with CRLF right after its delimiter. The empty piece before
				// the first delimiter and the closing -- piece are skipped.
				if (!part.startsWith("\r\n")) {
					continue;
				}
				// Headers end at the first blank line. The data runs from just after it up to the
				// CRLF before the next delimiter, hence the minus 2.
				int split = part.indexOf("\r\n\r\n");
				String head = new String(part.substring(0, split).getBytes(ISO_8859_1), UTF_8);
				String data = new String(part.substring(split + 4, part.length() - 2).getBytes(ISO_8859_1), UTF_8);
				// Stored as filename|Content-Type|data, where a missing filename or type becomes
				// the text null. The \b before name keeps filename= from matching as the field
				// name, since in filename the e before name leaves no word boundary.
				parts.put(find("\\bname=\"([^\"]*)\"", head), find("filename=\"([^\"]*)\"", head) + "|"
						+ find("Content-Type: ([^\r]*)", head) + "|" + data);
			}
			out = answer.getBytes(UTF_8);
			ex.getResponseHeaders().add("Content-Type", answer.startsWith("{") ? "application/json; charset=utf-8" : "text/plain");
		}
		// The length is the exact byte count, so the client receives a fixed-length body.
		ex.sendResponseHeaders(status, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private static String find(String regex, String text) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Returns the first group of the first match, or null when the pattern is absent.
		return m.find() ? m.group(1) : null;
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private String fileUri(String name, String text) throws Exception {
		File file = new File(activity.getFilesDir(), name);
		Files.write(file.toPath(), text.getBytes(UTF_8));
		return Uri.fromFile(file).toString();
	}

	/** Waits for the api's background tasks, then answers the callback they left. */
	private JSONObject finish() throws Exception {
		// Each join is capped at 20 seconds so a stuck task cannot hang the run.
		for (Thread t : tasks) {
			t.join(20000);
		}
		return lastCallback("cb");
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), UTF_8);
	}

	@Test
	public void uploadPostsTwoFilesWithNamesTypesAndFields() throws Exception {
		// Arguments by position: the URL, then comma-separated file URIs, comma-separated upload
		// names, comma-separated MIME types, and finally extra form fields as an object.
		JSONArray args = new JSONArray().put(url("/up")).put(fileUri("a.txt", "first") + "," + fileUri("b.png", "second"))
				.put("보고서.txt,그림.png").put("text/plain,image/png").put(new JSONObject().put("user", "김"));
		call("File", "upload", args.toString(), "cb", false);
		// Before any background work ends, the api has already answered cb with errorCode 1 and
		// keepCallback true. This pending answer keeps the callback open for the final result.
		JSONObject first = parseCallback(shadowOf(activity.webView).getLastLoadedUrl(), "cb");
		assertEquals(1, first.getInt("errorCode"));
		assertTrue(first.getBoolean("keepCallback"));

		// The final message is itself JSON: code holds the HTTP status as a string, and data holds
		// the server reply parsed as JSON.
		JSONObject result = new JSONObject(finish().getString("message"));
		assertEquals("200", result.getString("code"));
		assertEquals(2, result.getJSONObject("data").getInt("saved"));
		// Files are sent as fields fspUpload0, fspUpload1 in list order, and the given names and
		// types replace the local ones.
		assertEquals("보고서.txt|text/plain|first", parts.get("fspUpload0"));
		assertEquals("그림.png|image/png|second", parts.get("fspUpload1"));
		// The extra field has no filename, so the stored name is the text null, and its type
		// carries a UTF-8 charset that lets the non-ASCII value arrive intact.
		assertEquals("null|text/plain; charset=utf-8|김", parts.get("user"));
	}

	@Test
	public void uploadOfUrlAndFilesAloneUsesDefaultNamesAndTypes() throws Exception {
		answer = "stored";
		// Only the URL and the files are given, so names come from the local files and types from
		// MimeTypeMap.
		call("File", "upload", new JSONArray().put(url("/up")).put(fileUri("a.txt", "x") + "," + fileUri("c.zzz", "y")).toString(), "cb", false);
		JSONObject result = new JSONObject(finish().getString("message"));
		assertEquals("200", result.getString("code"));
		// answer does not start with {, so data comes back as the plain string.
		assertEquals("stored", result.getString("data"));
		assertEquals("a.txt|text/plain|x", parts.get("fspUpload0"));
		// zzz has no mapping, so the type falls back to the literal file.
		assertEquals("c.zzz|file|y", parts.get("fspUpload1"));
	}

	@Test
	public void uploadFailuresAnswerTheirCodes() throws Exception {
		// A missing file list and an empty one are both rejected at once, before any request is
		// made.
		for (String args : new String[] { "[\"" + url("/up") + "\"]", "[\"" + url("/up") + "\", \"\"]" }) {
			JSONObject result = call("File", "upload", args);
			// The failure comes back synchronously as errorCode 7 with an inner code of 4, so no
			// task runs and finish is not needed.
			assertEquals(7, result.getInt("errorCode"));
			assertEquals(4, new JSONObject(result.getString("message")).getInt("code"));
		}
		// A 500 reply ends the upload with code -1 rather than with the status itself.
		status = 500;
		call("File", "upload", new JSONArray().put(url("/up")).put(fileUri("a.txt", "x")).toString(), "cb", false);
		assertEquals("-1", new JSONObject(finish().getString("message")).getString("code"));

		// A listed file that cannot be opened fails the upload instead of being left out.
		status = 200;
		// This file is never written, so opening it fails.
		String missing = Uri.fromFile(new File(activity.getFilesDir(), "missing.txt")).toString();
		call("File", "upload", new JSONArray().put(url("/up")).put(fileUri("a.txt", "x") + "," + missing).toString(), "cb", false);
		assertEquals("-1", new JSONObject(finish().getString("message")).getString("code"));
	}

	@Test
	public void uploadSendsAllOfAStreamThatReportsNothingAvailable() throws Exception {
		// The content URI's stream reports zero available bytes. The expected part data shows the
		// whole stream was still read to its end.
		Uri uri = Uri.parse("content://docs/item/7");
		InputStream stream = new FilterInputStream(new ByteArrayInputStream("whole content".getBytes(UTF_8))) {
			@Override
			public int available() {
				return 0;
			}
		};
		shadowOf(activity.getContentResolver()).registerInputStream(uri, stream);
		// One upload name and no type are given. The type comes back as file even though item.txt
		// has a mapped extension, so the type is not taken from the upload name.
		call("File", "upload", new JSONArray().put(url("/up")).put(uri.toString()).put("item.txt").toString(), "cb", false);
		assertEquals("200", new JSONObject(finish().getString("message")).getString("code"));
		assertEquals("item.txt|file|whole content", parts.get("fspUpload0"));
	}

	@Test
	public void uploadWithHttpsOptionKeepsThePlatformCertificateChecks() throws Exception {
		// Kept so the test can check that the HTTPS option does not replace the process-wide
		// default socket factory.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Nothing listens on port 1: the connection fails.
		call("File", "upload", new JSONArray().put("https://127.0.0.1:1/up").put(fileUri("a.txt", "x")).put("").put("")
				.put(new JSONObject()).put(true).toString(), "cb", false);
		// The sixth argument true turns on the HTTPS option, and the failed connection still ends
		// as code -1.
		assertEquals("-1", new JSONObject(finish().getString("message")).getString("code"));
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());

		// A self-signed certificate the platform does not trust.
		File store = new File(activity.getFilesDir(), "self.p12");
		char[] password = "storepass".toCharArray();
		// Runs the JDK keytool to create a PKCS12 store holding a new self-signed RSA key for
		// CN=127.0.0.1. Exit code 0 means the store was written.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA",
				"-alias", "self", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(),
				"-storepass", "storepass").inheritIO().start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream(store), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Key managers only: the server presents the self-signed certificate, and the null trust
		// managers and null random source take the defaults.
		context.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(context));
		https.createContext("/", this::handle);
		https.start();
		try {
			call("File", "upload", new JSONArray().put("https://127.0.0.1:" + https.getAddress().getPort() + "/up")
					.put(fileUri("a.txt", "x")).put("").put("").put(new JSONObject()).put(true).toString(), "cb", false);
			// The upload fails because nothing trusts that certificate. The missing part shows the
			// request never reached handle.
			assertEquals("-1", new JSONObject(finish().getString("message")).getString("code"));
			assertFalse(parts.containsKey("fspUpload0"));
		} finally {
			// Stopped in finally so that a failed assertion does not leave the port bound.
			https.stop(0);
		}
	}

	@Test
	public void downloadSavesUnderTheGivenNameInDownloads() throws Exception {
		// saveName in the second argument picks the file name inside the public Downloads folder.
		call("File", "download", new JSONArray().put(url("/files/data.txt"))
				.put(new JSONObject().put("saveName", "saved.txt")).toString(), "cb", false);
		assertEquals(1, parseCallback(shadowOf(activity.webView).getLastLoadedUrl(), "cb").getInt("errorCode"));
		assertEquals(0, finish().getInt("errorCode"));
		File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "saved.txt");
		assertEquals("payload of /files/data.txt", read(saved));
		// After saving, the api starts a view intent for the saved file, with its type taken from
		// the extension.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void downloadEncodesTheLastSegmentOrTheQueryValues() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// With no saveName, the file is named by the decoded last path segment, while the request
		// itself encodes the space as %20.
		call("File", "download", new JSONArray().put(url("/files/my report.txt")).toString(), "cb", false);
		assertEquals(0, finish().getInt("errorCode"));
		assertEquals("payload of /files/my%20report.txt", read(new File(downloads, "my report.txt")));

		// The query value is percent-encoded from its UTF-8 bytes, with the space as %20 rather
		// than +. Keys, = and & stay as written.
		call("File", "download", new JSONArray().put(url("/get?name=가 b&n=1"))
				.put(new JSONObject().put("saveName", "q.txt")).toString(), "cb", false);
		assertEquals(0, finish().getInt("errorCode"));
		assertEquals("payload of /get?name=%EA%B0%80%20b&n=1", read(new File(downloads, "q.txt")));

		// An empty query value stays empty and the download still succeeds.
		call("File", "download", new JSONArray().put(url("/get?name=&n=1"))
				.put(new JSONObject().put("saveName", "e.txt")).toString(), "cb", false);
		assertEquals(0, finish().getInt("errorCode"));
		assertEquals("payload of /get?name=&n=1", read(new File(downloads, "e.txt")));
	}

	@Test
	public void downloadKeepsASaveNameWithParentSegmentsInDownloads() throws Exception {
		File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		// Only the final name of ../data.txt is kept, so the file lands in Downloads and nothing
		// is written to its parent.
		call("File", "download", new JSONArray().put(url("/files/data.txt"))
				.put(new JSONObject().put("saveName", "../data.txt")).toString(), "cb", false);
		assertEquals(0, finish().getInt("errorCode"));
		assertEquals("payload of /files/data.txt", read(new File(downloads, "data.txt")));
		assertFalse(new File(downloads.getParentFile(), "data.txt").exists());
	}

	@Test
	public void downloadFailureAnswersAnError() throws Exception {
		// A 404 ends the task with errorCode 7 and an inner code of 3.
		status = 404;
		call("File", "download", new JSONArray().put(url("/files/gone.txt")).toString(), "cb", false);
		JSONObject result = finish();
		assertEquals(7, result.getInt("errorCode"));
		assertEquals(3, new JSONObject(result.getString("message")).getInt("code"));
	}

	@Test
	public void mimeTypeAndSizeOfAFileUri() throws Exception {
		String uri = fileUri("a.txt", "12345");
		// Both calls answer synchronously, and the size is the byte count: 5 for the five ASCII
		// characters.
		assertEquals("text/plain", call("File", "getFileMimeType", new JSONArray().put(uri).toString()).getString("message"));
		assertEquals("5", call("File", "getFileSize", new JSONArray().put(uri).toString()).getString("message"));
		// Not in MimeTypeMap: FileApi's own table, by the lowercased extension.
		assertEquals("application/x-hwp", call("File", "getFileMimeType", "[\"file:///sdcard/DOC.HWP\"]").getString("message"));
	}

	/**
	 * Creates a docs folder, four files and one hidden file in external storage, then opens the
	 * picker filtered to TXT. The dialog is left showing, and the storage root is returned.
	 */
	private File storageWithFiles() throws Exception {
		File root = Environment.getExternalStorageDirectory();
		new File(root, "docs").mkdirs();
		for (String name : new String[] { "docs/in.txt", "a.txt", "B.TXT", "c.png", ".hidden.txt" }) {
			Files.write(new File(root, name).toPath(), name.getBytes(UTF_8));
		}
		call("File", "openFileDialog", "[{\"fileExtension\":\"TXT\"}]", "cb", false);
		return root;
	}

	private static List<String> items(AlertDialog dialog) {
		// The compared names are the toString of each adapter item, in adapter order.
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).toString());
		}
		return names;
	}

	private int iconOf(AlertDialog dialog, int position) {
		TextView view = (TextView) dialog.getListView().getAdapter().getView(position, null, dialog.getListView());
		// The left compound drawable is the row icon, and Robolectric records the resource it was
		// created from.
		return shadowOf(view.getCompoundDrawables()[0]).getCreatedFromResId();
	}

	private int drawable(String name) {
		// Resolves a drawable id by name in the app package, and gives 0 if no such drawable
		// exists.
		return activity.getResources().getIdentifier(name, "drawable", activity.getPackageName());
	}

	@Test
	public void openFileDialogListsFoldersAndFilteredFilesAndAnswersTheChosenPath() throws Exception {
		File root = storageWithFiles();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The folder comes first, then matching files in plain string order, where B.TXT sorts
		// before a.txt. The upper-case TXT filter still matches a.txt, c.png is filtered out, and
		// .hidden.txt is left out even though it ends in txt.
		assertEquals("[docs, B.TXT, a.txt]", items(dialog).toString());
		assertEquals(drawable("fsp_fileapi_dir_icon"), iconOf(dialog, 0));
		assertEquals(drawable("fsp_fileapi_file_icon"), iconOf(dialog, 2));

		// Clicking a folder opens a new dialog for it, headed by .. to go back up.
		shadowOf(dialog).clickOnItem(0);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[.., in.txt]", items(dialog).toString());
		shadowOf(dialog).clickOnItem(1);
		assertEquals("file://" + new File(root, "docs/in.txt").getAbsolutePath(), lastCallback("cb").getString("message"));
	}

	@Test
	public void openFileDialogGoesBackUpAndAnswersEmptyWhenCancelled() throws Exception {
		storageWithFiles();
		// The first click enters docs, and the second clicks .. to return to the root listing.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("[docs, B.TXT, a.txt]", items(dialog).toString());
		// Cancelling answers success with an empty message rather than an error.
		dialog.cancel();
		JSONObject result = lastCallback("cb");
		assertEquals(0, result.getInt("errorCode"));
		assertEquals("", result.getString("message"));
	}
}
