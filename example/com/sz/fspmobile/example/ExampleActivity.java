/*
 * Hosts a WebView whose page reaches the native apis through an ApiManager, and is itself the
 * FSPApiActivity those apis drive. onCreate builds the view, the manager and then the clients
 * around the manager, and every lifecycle callback after that forwards its status code and intent
 * to the manager. Apis that start other activities register under their request code, and each
 * result goes back only to the api that registered that code. The screen setters record flags or
 * call framework methods that the matching getters read back. overrideBack and loadJavascript are
 * the two ways native code runs script in the page.
 */
package com.sz.fspmobile.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.WebView;

import com.sz.fspmobile.api.base.ApiManager;
import com.sz.fspmobile.api.base.FSPApiWebChromeClient;
import com.sz.fspmobile.api.base.FSPApiWebViewClient;
import com.sz.fspmobile.api.log.DefaultFSPLogger;
import com.sz.fspmobile.api.spec.FSPApi;
import com.sz.fspmobile.api.spec.FSPApiActivity;
import com.sz.fspmobile.api.spec.UIStatusChangedListener;

/**
 * The app's part: a screen with a WebView whose page calls the apis through prompt("...",
 * "fsp:[api, action, argsJson, callbackId, async]").
 */
public class ExampleActivity extends Activity implements FSPApiActivity {

	public WebView webView;
	public ApiManager apiManager;
	/** The page shown when a load fails; null shows a message instead. */
	public String errorPageUrl = null;

	/**
	 * Apis waiting for an activity result, keyed by request code; an entry lives from
	 * startActivityForResult until its result arrives.
	 */
	private final SparseArray<FSPApi> resultApis = new SparseArray<FSPApi>();
	private boolean visibleBackButton = true;
	private boolean visibleTitleIcon = true;
	private boolean showMenubar = true;
	private boolean showTitlebar = true;
	/**
	 * Script run instead of the default back action; null keeps the default.
	 */
	private String backCallback = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		// Scripts must be on before any page loads, because the bridge's prompt calls come from
		// page script.
		webView.getSettings().setJavaScriptEnabled(true);
		DefaultFSPLogger logger = new DefaultFSPLogger();
		// The manager must exist before both clients, since each is built around it or the shared
		// logger.
		apiManager = new ApiManager(webView, this, this, logger);
		webView.setWebChromeClient(new FSPApiWebChromeClient(apiManager, logger, this) {});
		webView.setWebViewClient(new FSPApiWebViewClient(this) {
			@Override
			protected String getErrorPageUrl() {
				// The field is read on every load error, so a later change to errorPageUrl takes
				// effect without rebuilding the client.
				return errorPageUrl;
			}
		});
		setContentView(webView);
		// CREATE is reported only after the content is set, so apis see a WebView that is already
		// attached.
		apiManager.onStatusChanged(UIStatusChangedListener.CREATE, getIntent());
	}

	@Override
	protected void onStart() {
		super.onStart();
		apiManager.onStatusChanged(UIStatusChangedListener.START, getIntent());
	}

	@Override
	protected void onResume() {
		super.onResume();
		apiManager.onStatusChanged(UIStatusChangedListener.RESUME, getIntent());
	}

	@Override
	protected void onPause() {
		// Stopping events reach the manager before super and starting events after it, so apis are
		// always told while the activity is fully up.
		apiManager.onStatusChanged(UIStatusChangedListener.PAUSE, getIntent());
		super.onPause();
	}

	@Override
	protected void onStop() {
		apiManager.onStatusChanged(UIStatusChangedListener.STOP, getIntent());
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		apiManager.onStatusChanged(UIStatusChangedListener.DESTORY, getIntent());
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		apiManager.onStatusChanged(UIStatusChangedListener.NEWINTENT, intent);
	}

	@Override
	public void startActivityForResult(FSPApi fspApi, Intent intent, int requestCode) {
		// A second request with the same code replaces the first api, which then never gets its
		// result.
		resultApis.put(requestCode, fspApi);
		startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FSPApi api = resultApis.get(requestCode);
		if (api != null) {
			// The entry is removed before dispatch, so an api that starts a new request with the
			// same code from its handler stays registered.
			resultApis.remove(requestCode);
			api.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onBackPressed() {
		if (backCallback != null) {
			// The back press is consumed here: the activity stays open and only the page script
			// runs.
			webView.loadUrl("javascript:" + backCallback);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void setScreenOrientation(int orientation) {
		setRequestedOrientation(orientation);
	}

	@Override
	public int getScreenOrientation() {
		return getRequestedOrientation();
	}

	@Override
	public void setVisibleBackButton(boolean visible) {
		visibleBackButton = visible;
	}

	@Override
	public boolean isVisibleBackButton() {
		return visibleBackButton;
	}

	@Override
	public void setVisibleTitleIcon(boolean visible) {
		visibleTitleIcon = visible;
	}

	@Override
	public boolean isVisibleTitleIcon() {
		return visibleTitleIcon;
	}

	@Override
	public void setTitleText(String titleText) {
		setTitle(titleText);
	}

	@Override
	public String getTitleText() {
		return getTitle() == null ? null : getTitle().toString();
	}

	@Override
	public boolean isShowMenubar() {
		return showMenubar;
	}

	@Override
	public boolean isShowTitlebar() {
		return showTitlebar;
	}

	@Override
	public void setVisibleMenubar(boolean visible) {
		showMenubar = visible;
	}

	@Override
	public void setVisibleTitlebar(boolean visible) {
		showTitlebar = visible;
	}

	@Override
	public int getHttpTimeOut() {
		return 60000;
	}

	@Override
	public void remove() {
		finish();
	}

	@Override
	public void overrideBack(String jsCallback) {
		// Null or empty clears the override and restores the default back action.
		backCallback = (jsCallback == null || jsCallback.length() == 0) ? null : jsCallback;
	}

	@Override
	public void loadJavascript(String javaCb) {
		webView.loadUrl("javascript:" + javaCb);
	}
}
