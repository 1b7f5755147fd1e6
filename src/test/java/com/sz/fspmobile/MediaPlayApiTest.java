/*
 * Checks which intent the MediaPlay api starts for a URL and how it gates playback on the network
 * state. Mobile and Wi-Fi states are set through Robolectric's ConnectivityManager by network.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.NetworkInfo.State;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayApiTest extends BridgeTestSupport {

	/**
	 * Both mobile and Wi-Fi are set each time, so a test fixes the full network state the api
	 * sees.
	 */
	private void network(boolean mobile, boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, info(ConnectivityManager.TYPE_MOBILE, mobile));
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info(ConnectivityManager.TYPE_WIFI, wifi));
	}

	private static NetworkInfo info(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED : DetailedState.DISCONNECTED, type, 0, true,
				up ? State.CONNECTED : State.DISCONNECTED);
	}

	/**
	 * play always answers true at once. The returned intent is null when the api asks first
	 * instead of starting anything.
	 */
	private Intent play(String url) throws Exception {
		assertEquals("true", call("MediaPlay", "play", "[\"" + url + "\"]").getString("message"));
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void playStartsTheYoutubeRtspOrVideoIntent() throws Exception {
		network(false, true);
		Intent youtube = play("https://www.youtube.com/watch?v=XJERGbc9uv8");
		// A YouTube watch URL is turned into an http embed URL built from its v parameter.
		assertEquals("http://www.youtube.com/embed/XJERGbc9uv8", youtube.getDataString());
		Intent rtsp = play("rtsp://media.example.com/live");
		assertEquals(Intent.ACTION_VIEW, rtsp.getAction());
		assertEquals("rtsp://media.example.com/live", rtsp.getDataString());
		Intent video = play("http://media.example.com/clip.MP4");
		assertEquals("http://media.example.com/clip.MP4", video.getDataString());
		// Other http URLs get a video type from their extension, and clip.MP4 gives video/mp4, so
		// case does not matter.
		assertEquals("video/mp4", video.getType());
	}

	@Test
	public void playOnMobileDataAsksFirstAndWithNoNetworkAnswersError() throws Exception {
		network(true, true);
		// With mobile data up, play asks first even though Wi-Fi is also up, and starts nothing
		// until the dialog's positive button is clicked.
		assertNull(play("http://media.example.com/clip.3gp"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("video/3gp", shadowOf(activity).getNextStartedActivity().getType());
		network(false, false);
		// With neither network up, play answers errorCode 7.
		assertEquals(7, call("MediaPlay", "play", "[\"http://media.example.com/clip.3gp\"]").getInt("errorCode"));
	}
}
