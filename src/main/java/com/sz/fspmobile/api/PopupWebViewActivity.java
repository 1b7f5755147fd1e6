/*
 * Shows a close button above a WebView, in a window sized by intent extras, and loads content
 * handed over through the static STRING_URL. The caller must set STRING_URL before starting the
 * activity, because onCreate reads it once, at the end. Extras choose the button height, the
 * window size, optional web settings, and whether the string is loaded as a URL or as HTML.
 */
package com.sz.fspmobile.api;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.sz.fspmobile.api.base.WebViewUtility;

/**
 * A popup WebView with a close button. It shows the URL (popupUrlType "URL") or the HTML
 * (popupUrlType "ByteString", on baseUrl) that UtilApi left in STRING_URL.
 */
public class PopupWebViewActivity extends Activity {

	public static String STRING_URL = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, as the platform requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Intent intent = getIntent();

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		Button close = new Button(this);
		close.setText("Close");
		// Zero or a missing extra keeps the button's natural height.
		int buttonSize = intent.getIntExtra("buttonSize", 0);
		close.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				buttonSize > 0 ? buttonSize : LayoutParams.WRAP_CONTENT));
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		String webSettings = intent.getStringExtra("webSettings");
		if (webSettings != null && webSettings.length() > 0) {
			WebViewUtility.setWebSettings(webView.getSettings(), WebViewUtility.parseAttributes(webSettings));
		}
		layout.addView(close);
		// Height 0 with weight 1 lets the WebView fill whatever space the button leaves.
		layout.addView(webView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		setContentView(layout);

		// Missing or non-positive sizes give a full-screen window.
		int width = intent.getIntExtra("popupViewWidth", 0);
		int height = intent.getIntExtra("popupViewHeight", 0);
		getWindow().setLayout(width > 0 ? width : LayoutParams.MATCH_PARENT,
				height > 0 ? height : LayoutParams.MATCH_PARENT);

		if ("ByteString".equals(intent.getStringExtra("popupUrlType"))) {
			String baseUrl = intent.getStringExtra("baseUrl");
			if (baseUrl != null && baseUrl.startsWith("/")) {
				baseUrl = "file://" + baseUrl + "/";
			}
			webView.loadDataWithBaseURL(baseUrl, STRING_URL, "text/html", "UTF-8", null);
		} else {
			webView.loadUrl(STRING_URL);
		}
	}
}
