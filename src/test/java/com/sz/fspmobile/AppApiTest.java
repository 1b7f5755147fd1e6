/*
 * Drives the App api through the bridge against the example activity. It checks that screen
 * actions reach the activity and that its getters answer them back. answer fails the test unless
 * the call answers OK, then returns the message. The last test uses a plain Activity to show that
 * screen actions need a host that implements FSPApiActivity.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Build;
import android.webkit.WebView;

import com.sz.fspmobile.api.base.ApiManager;
import com.sz.fspmobile.api.log.DefaultFSPLogger;
import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppApiTest extends BridgeTestSupport {

	private String answer(String action, String args) throws Exception {
		JSONObject result = call("App", action, args);
		assertEquals(ErrorCode.OK.ordinal(), result.getInt("errorCode"));
		return result.getString("message");
	}

	@Test
	public void deviceInfo() throws Exception {
		JSONObject result = call("App", "getDeviceInfo", "[]");
		assertTrue(result.getBoolean("jsonObject"));
		JSONObject info = new JSONObject(result.getString("message"));
		assertEquals("A", info.getString("osType"));
		assertEquals(String.valueOf(Build.VERSION.SDK_INT), info.getString("sdkVersion"));
		assertTrue(info.getInt("winWidth") > 0 && info.getInt("winHeight") > 0);
		assertEquals("en", info.getString("lang"));
	}

	@Test
	public void hostScreenActionsReachTheActivityAndGettersAnswerThem() throws Exception {
		// Each part starts shown, and show with false must flip the matching getter to false.
		for (String part : new String[] {"Menubar", "Titlebar", "Back", "TitleIcon"}) {
			assertEquals("true", answer("isShow" + part, "[]"));
			assertEquals("true", answer("show" + part, "[false]"));
			assertEquals("false", answer("isShow" + part, "[]"));
		}
		answer("setTitleText", "[\"Orders\"]");
		assertEquals("Orders", answer("getTitleText", "[]"));
		// The orientation goes in as a string and comes back as one; a value that is not a number
		// answers ERROR, as the next test checks.
		answer("setScreenOrientation", "[\"1\"]");
		assertEquals("1", answer("getScreenOrientation", "[]"));
		answer("overrideBack", "[\"history.back()\"]");
		// With overrideBack set, back runs the given script in the page instead of closing the
		// activity.
		activity.onBackPressed();
		assertEquals("javascript:history.back()", shadowOf(activity.webView).getLastLoadedUrl());
		answer("remove", "[]");
		assertTrue(activity.isFinishing());
	}

	@Test
	public void badOrientationAnswersError() throws Exception {
		assertEquals(ErrorCode.ERROR.ordinal(), call("App", "setScreenOrientation", "[\"up\"]").getInt("errorCode"));
	}

	@Test
	public void hostScreenActionsOnAPlainActivityAnswerInvalidAccess() throws Exception {
		Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
		WebView view = new WebView(plain);
		// The three-argument manager gets no FSPApiActivity, and the answer arrives only through
		// the cb callback loaded into the view.
		new ApiManager(view, plain, new DefaultFSPLogger()).execute("App", "showMenubar", "[true]", "cb", false);
		assertEquals(ErrorCode.INVALID_ACCESS.ordinal(),
				parseCallback(shadowOf(view).getLastLoadedUrl(), "cb").getInt("errorCode"));
	}
}
