/*
 * Tests Util actions that start other screens. The popup actions launch PopupWebViewActivity,
 * which the popup helper builds from the sent intent to reach its WebView. mailto starts a chooser
 * wrapping a send intent. The settings strings and base URLs given in the JSON arguments are
 * checked on the popup's WebView.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.sz.fspmobile.api.PopupWebViewActivity;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class UtilApiTest extends BridgeTestSupport {

	/** Calls the popup action and starts PopupWebViewActivity with the intent it sent. */
	private WebView popup(String action, String args) throws Exception {
		assertEquals(ErrorCode.OK.ordinal(), call("Util", action, args).getInt("errorCode"));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The intent must name PopupWebViewActivity. The activity is then built with that same
		// intent, so it reads the arguments exactly as the bridge sent them.
		assertEquals(PopupWebViewActivity.class.getName(), intent.getComponent().getClassName());
		PopupWebViewActivity popup = Robolectric.buildActivity(PopupWebViewActivity.class, intent).setup().get();
		ViewGroup content = popup.findViewById(android.R.id.content);
		// Relies on the popup's layout: a LinearLayout as the content's first child, with the
		// WebView as that layout's second child.
		return (WebView) ((LinearLayout) content.getChildAt(0)).getChildAt(1);
	}

	@Test
	public void popupShowsTheUrlWithTheSettingsString() throws Exception {
		WebView view = popup("popupWebViewUrl", "[{\"popupViewUrl\": \"http://127.0.0.1/notice.html\","
				+ " \"webSettings\": \"cache=n;zoom=n;fontsize=20;charset=EUC-KR\"}]");
		assertEquals("http://127.0.0.1/notice.html", shadowOf(view).getLastLoadedUrl());
		WebSettings settings = view.getSettings();
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		assertEquals(false, settings.supportZoom());
		assertEquals(false, settings.getBuiltInZoomControls());
		assertEquals(20, settings.getDefaultFontSize());
		assertEquals("euc-kr", settings.getDefaultTextEncodingName());
	}

	@Test
	public void popupShowsTheHtmlOnTheImageFolder() throws Exception {
		ShadowWebView view = shadowOf(popup("popupWebViewByteString",
				"[{\"popupViewByteString\": \"<p>Hello</p>\", \"baseUrl\": \"IMAGE\"}]"));
		assertEquals("<p>Hello</p>", view.getLastLoadDataWithBaseURL().data);
		// baseUrl IMAGE loads the HTML against a file URL ending in a .nomedia folder, so relative
		// paths in the HTML resolve inside that folder.
		assertTrue(view.getLastLoadDataWithBaseURL().baseUrl.matches("file:///.*/\\.nomedia/"));
	}

	@Test
	public void mailtoStartsAChooserWithTheMail() throws Exception {
		// The comma-separated addresses become the EXTRA_EMAIL array of a send intent, which is
		// wrapped under EXTRA_INTENT in an ACTION_CHOOSER intent.
		call("Util", "mailto", "[{\"mail\": \"kim@example.com,lee@example.com\", \"subject\": \"Hi\", \"body\": \"See you\"}]");
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"kim@example.com", "lee@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("See you", mail.getStringExtra(Intent.EXTRA_TEXT));
	}
}
