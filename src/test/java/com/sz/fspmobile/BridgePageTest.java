/*
 * Exercises the bridge on the example activity through the WebView's clients and the manager. It
 * covers async answers, activity results and new intents routed back to the api that asked, link
 * handling, load and SSL errors, JavaScript dialogs, page settings and script loading. Most checks
 * read the URL last loaded into the view or the latest dialog. Where the code posts work to the
 * main looper, the test idles it first.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.os.Vibrator;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.sz.fspmobile.api.base.WebAttributes;
import com.sz.fspmobile.api.base.WebViewUtility;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNfcAdapter;

/** The bridge's own jobs: async calls, results and lifecycle, links, errors, dialogs, scripts. */
@RunWith(RobolectricTestRunner.class)
public class BridgePageTest extends BridgeTestSupport {

	private static final int OK = ErrorCode.OK.ordinal();
	private static final int NO_RESULT = ErrorCode.NO_RESULT.ordinal();

	@Test
	public void asyncActionAnswersNoResultAndThenTheResult() throws Exception {
		JSONObject first;
		// Threads alive before the call, so the api's own thread can be told apart from them and
		// waited for.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		// The api's thread vibrates through the shadow vibrator, which needs the main queue's
		// lock: holding it keeps the thread's result back until NO_RESULT has been read.
		synchronized (Looper.getMainLooper().getQueue()) {
			call("Notification", "vibrator", "[2]", "v", true);
			first = parseCallback(shadowOf(activity.webView).getLastLoadedUrl(), "v");
		}
		assertEquals(NO_RESULT, first.getInt("errorCode"));
		// The interim answer keeps the callback open for the result that follows.
		assertTrue(first.getBoolean("keepCallback"));
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (!before.contains(thread)) {
				// Waits up to 10 seconds for each new thread to finish.
				thread.join(10000);
			}
		}
		// the api's thread hands the result to the UI thread, which loads it into the WebView
		assertEquals(NO_RESULT, parseCallback(shadowOf(activity.webView).getLastLoadedUrl(), "v").getInt("errorCode"));
		// Reading the last callback must now give OK, after the NO_RESULT seen above.
		assertEquals(OK, lastCallback("v").getInt("errorCode"));
		// The argument 2 becomes 2000 milliseconds of vibration.
		assertEquals(2000, shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void asyncFlagOnAnActionThatIsNotAsyncAnswersAtOnce() throws Exception {
		// With async set, an action that is not async still answers OK straight away, not
		// NO_RESULT.
		call("Notification", "getSoundMode", "[]", "s", true);
		assertEquals(OK, parseCallback(shadowOf(activity.webView).getLastLoadedUrl(), "s").getInt("errorCode"));
	}

	@Test
	public void malformedArgumentsAnswerJsonError() throws Exception {
		// The truncated array cannot be parsed, so the call answers JSON_ERROR.
		assertEquals(ErrorCode.JSON_ERROR.ordinal(), call("Print", "print", "[1,").getInt("errorCode"));
	}

	@Test
	public void activityResultReachesTheApiThatStartedIt() throws Exception {
		call("Barcode", "getValue", "[]", "scan", false);
		// Starting the scanner answers NO_RESULT; the result comes back through the activity's
		// request-code map.
		assertEquals(NO_RESULT, lastCallback("scan").getInt("errorCode"));
		Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(scan, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4901234567894"));
		JSONObject result = lastCallback("scan");
		assertEquals(OK, result.getInt("errorCode"));
		assertEquals("4901234567894", result.getString("message"));
	}

	@Test
	public void newIntentReachesAnApiThatAsksForLifecycleCodes() throws Exception {
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		call("Nfc", "stop", "[]"); // the listener is process-wide
		call("Nfc", "start", "[]", "tag", false);
		Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES,
				new Parcelable[] {new NdefMessage(NdefRecord.createUri("http://127.0.0.1/tag"))});
		// Delivers the tag as a new intent, which the activity forwards to the manager as
		// NEWINTENT.
		new Instrumentation().callActivityOnNewIntent(activity, tag);
		JSONObject result = lastCallback("tag");
		assertEquals(OK, result.getInt("errorCode"));
		// The message is a JSON array of records, and the first record holds the URI under Data.
		assertEquals("http://127.0.0.1/tag", new JSONArray(result.getString("message")).getJSONObject(0).getString("Data"));
	}

	@Test
	public void linksGoToOtherAppsAndOtherUrlsLoadInTheView() {
		WebView view = activity.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		// tel links open the dialer with the number and are not loaded in the view.
		assertTrue(client.shouldOverrideUrlLoading(view, "tel:0101234"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals(Uri.parse("tel:0101234"), dial.getData());
		client.shouldOverrideUrlLoading(view, "mailto:kim@example.com");
		assertEquals(Uri.parse("mailto:kim@example.com"), shadowOf(activity).getNextStartedActivity().getData());
		client.shouldOverrideUrlLoading(view, "sms:0101234?body=see%20you");
		Intent sms = shadowOf(activity).getNextStartedActivity();
		// sms links split into an address and a decoded body, so %20 becomes a space.
		assertEquals("0101234", sms.getStringExtra("address"));
		assertEquals("see you", sms.getStringExtra("sms_body"));
		client.shouldOverrideUrlLoading(view, "rtsp://127.0.0.1/live");
		assertEquals(Uri.parse("rtsp://127.0.0.1/live"), shadowOf(activity).getNextStartedActivity().getData());
		// http links load in the same view and start no activity.
		assertTrue(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/next.html"));
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals("http://127.0.0.1/next.html", shadowOf(view).getLastLoadedUrl());
		shadowOf(activity.getApplication()).checkActivities(true); // no app here plays rtsp
		// Even with no app that can play rtsp, the link is still claimed and nothing throws.
		assertTrue(client.shouldOverrideUrlLoading(view, "rtsp://127.0.0.1/live"));
	}

	@Test
	public void loadErrorOpensTheErrorPageOrShowsTheMessage() {
		WebView view = activity.webView;
		WebViewClient client = shadowOf(view).getWebViewClient();
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/a");
		// The error is handled through the main looper, so the looper is idled before checking.
		ShadowLooper.idleMainLooper();
		// With no error page set, the view is blanked and a dialog shows the description with the
		// URL in brackets.
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
		assertEquals("no host (http://127.0.0.1/a)",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		activity.errorPageUrl = "file:///android_asset/error.html";
		client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://127.0.0.1/b");
		ShadowLooper.idleMainLooper();
		assertEquals(activity.errorPageUrl, shadowOf(view).getLastLoadedUrl());
		// the error page failing itself shows the message instead of loading it again
		client.onReceivedError(view, WebViewClient.ERROR_FILE_NOT_FOUND, "gone", activity.errorPageUrl);
		ShadowLooper.idleMainLooper();
		assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void sslErrorStopsTheLoad() {
		WebView view = activity.webView;
		SslErrorHandler handler = Shadow.newInstanceOf(SslErrorHandler.class);
		shadowOf(view).getWebViewClient().onReceivedSslError(view, handler,
				new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://127.0.0.1/"));
		// Pressing the dialog's positive button must cancel the load and never proceed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(shadowOf(handler).wasCancelCalled());
		assertFalse(shadowOf(handler).wasProceedCalled());
	}

	@Test
	public void alertConfirmAndPromptDialogsAnswerThePage() {
		WebView view = activity.webView;
		WebChromeClient chrome = shadowOf(view).getWebChromeClient();
		List<String> answers = new ArrayList<String>();
		// Each JsResult's callback records which dialog answered and with what value.
		chrome.onJsAlert(view, "file:///page.html", "Saved", new JsResult(r -> answers.add("alert " + r.getResult())));
		press("Saved", AlertDialog.BUTTON_POSITIVE, null);
		JsResult confirm = new JsResult(r -> answers.add("confirm " + r.getResult()));
		chrome.onJsConfirm(view, "file:///page.html", "Delete?", confirm);
		press("Delete?", AlertDialog.BUTTON_NEGATIVE, null);
		assertTrue(shadowOf(confirm).wasCancelled()); // Robolectric's cancel() only records it
		chrome.onJsPrompt(view, "file:///page.html", "Name?", "Kim",
				new JsPromptResult(r -> answers.add("prompt " + ((JsPromptResult) r).getStringResult())));
		press("Name?", AlertDialog.BUTTON_POSITIVE, "Lee");
		// The cancelled confirm adds no answer, so only the alert and the typed prompt value
		// appear.
		assertEquals(Arrays.asList("alert true", "prompt Lee"), answers);
	}

	private void press(String message, int button, String typed) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Checks that this is the expected dialog before typing into its field and pressing a
		// button.
		assertEquals(message, shadowOf(dialog).getMessage().toString());
		if (typed != null) {
			((EditText) shadowOf(dialog).getView()).setText(typed);
		}
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void pageSettingsFollowTheUrlAndKeepMixedContentOut() throws Throwable {
		// Attributes follow :: after the URL; n turns the menubar off, and cache=n gives
		// LOAD_NO_CACHE.
		WebAttributes attrib = WebViewUtility.parseAttributes("http://127.0.0.1/page.html::menubar=n;cache=n");
		assertFalse(attrib.isMenubar());
		assertEquals(WebSettings.LOAD_NO_CACHE, attrib.getCacheMode());
		WebSettings settings = activity.webView.getSettings();
		WebViewUtility.initWebSettings(settings);
		// initWebSettings must block mixed content.
		assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
	}

	@Test
	public void loadJavaScriptAddsEachGivenScriptThenCallsTheCallback() {
		WebViewUtility.loadJavaScript(activity.webView, new String[] {"js/a.js", "", "js/it's.js"}, "ready");
		String js = shadowOf(activity.webView).getLastLoadedUrl();
		assertTrue(js.startsWith("javascript:(function() {"));
		// The empty name is skipped, so only two scripts are counted.
		assertTrue(js.contains("_jsLoader.totalCount = 2;"));
		// A quote in a name is escaped for the single-quoted script string.
		assertTrue(js.contains("_jsLoader.addJavascript('js/a.js');_jsLoader.addJavascript('js/it\\'s.js');"));
		assertTrue(js.contains(">= _jsLoader.totalCount ) {\t\ttry {ready();"));
		assertTrue(js.contains("scriptEl.onerror = _jsLoader.callback;")); // a script that fails to load still counts
		// With no scripts, the callback is still called.
		WebViewUtility.loadJavaScript(activity.webView, null, "ready");
		assertTrue(shadowOf(activity.webView).getLastLoadedUrl().contains("try {ready();"));
	}
}
