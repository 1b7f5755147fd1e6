/*
 * Checks the synchronous calls of the Notification bridge api against Robolectric's vibrator,
 * toast and broadcast shadows. Every call's success is read as errorCode 0.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.view.Gravity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationApiTest extends BridgeTestSupport {

	@Test
	public void beepAnswersOk() throws Exception {
		// Only the errorCode is checked, since the beep leaves nothing here to inspect.
		assertEquals(0, call("Notification", "beep", "[2]").getInt("errorCode"));
	}

	@Test
	public void vibratorVibratesForTheSecondsGiven() throws Exception {
		Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		assertEquals(0, call("Notification", "vibrator", "[1.5]").getInt("errorCode"));
		// The seconds may be fractional and are converted to milliseconds: 1.5 gives 1500.
		assertEquals(1500, shadowOf(vibrator).getMilliseconds());
		call("Notification", "vibrator", "[0]");
		// Zero seconds falls back to a one second vibration.
		assertEquals(1000, shadowOf(vibrator).getMilliseconds());
	}

	@Test
	public void changeSoundModeIsReadBackByGetSoundMode() throws Exception {
		assertEquals(0, call("Notification", "changeSoundMode", "[1]").getInt("errorCode"));
		// The mode that was set is read back as JSON under soundMode.
		assertEquals("{\"soundMode\":1}", call("Notification", "getSoundMode", "[]").getString("message"));
		call("Notification", "changeSoundMode", "[0]");
		assertEquals("{\"soundMode\":0}", call("Notification", "getSoundMode", "[]").getString("message"));
	}

	@Test
	public void toastShowsTheTextAtThePosition() throws Exception {
		assertEquals(0, call("Notification", "toast", "[\"saved\", {\"toastPosition\":\"TOP\",\"imgPosition\":\"NONE\"}]")
				.getInt("errorCode"));
		assertEquals("saved", ShadowToast.getTextOfLatestToast());
		// toastPosition TOP becomes Gravity.TOP on the shown toast.
		assertEquals(Gravity.TOP, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void setBadgeCountBroadcastsTheCount() throws Exception {
		assertEquals(0, call("Notification", "setBadgeCount", "[7]").getInt("errorCode"));
		List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
		// The last broadcast is the badge update, carrying the count and this app's package name.
		Intent badge = sent.get(sent.size() - 1);
		assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
		assertEquals(7, badge.getIntExtra("badge_count", -1));
		assertEquals(activity.getPackageName(), badge.getStringExtra("badge_count_package_name"));
	}
}
