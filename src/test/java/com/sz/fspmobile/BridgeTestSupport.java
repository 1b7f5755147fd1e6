/*
 * Each call builds the fsp: prompt array, hands it to the WebView's chrome client, idles the main
 * looper, then parses the answer out of the last javascript: URL the WebView loaded. Superclass
 * @Before runs before a subclass's, so every test gets a fresh host before its own setup.
 */
package com.sz.fspmobile;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.JsPromptResult;
import android.webkit.WebChromeClient;

import com.sz.fspmobile.example.ExampleActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the example host and calls apis the way a page does: prompt(msg, "fsp:[...]").
 */
public abstract class BridgeTestSupport {

	protected ExampleActivity activity;

	@Before
	public void startHost() {
		activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
	}

	/** Sends fsp:[api, action, args, callbackId, async] through the page's prompt. */
	protected void call(String api, String action, String argsJson, String callbackId, boolean async) {
		WebChromeClient client = shadowOf(activity.webView).getWebChromeClient();
		// argsJson goes in as a string element, not parsed JSON, and the element order must match
		// the fsp:[...] layout.
		JSONArray prompt = new JSONArray().put(api).put(action).put(argsJson).put(callbackId).put(async);
		// The JsPromptResult's receiver does nothing, so any value given back to the prompt itself
		// is dropped; results are read only from callback URLs.
		client.onJsPrompt(activity.webView, "file:///page.html", "", "fsp:" + prompt,
				new JsPromptResult(r -> { }));
	}

	/** Calls synchronously and answers the callback it loaded. */
	protected JSONObject call(String api, String action, String argsJson) {
		call(api, action, argsJson, "cb", false);
		return lastCallback("cb");
	}

	/** The result in the last javascript: callback for callbackId, after the main looper ran. */
	protected JSONObject lastCallback(String callbackId) {
		// Idling first runs any callback the bridge posted to the main thread; without it the last
		// loaded URL could still belong to an earlier call.
		ShadowLooper.idleMainLooper();
		return parseCallback(shadowOf(activity.webView).getLastLoadedUrl(), callbackId);
	}

	public static JSONObject parseCallback(String url, String callbackId) {
		// Only the last loaded URL is examined, so a later callback for another id makes this
		// fail. For id cb, the JSON read is the text between this prefix and the first ");}
		// catch".
		String head = "javascript:try { fsp.mobile.h.executeCallback('" + callbackId + "', ";
		if (url == null || !url.startsWith(head)) {
			throw new AssertionError("no callback for " + callbackId + ": " + url);
		}
		try {
			return new JSONObject(url.substring(head.length(), url.indexOf(");} catch")));
		} catch (JSONException e) {
			throw new AssertionError(url, e);
		}
	}
}
