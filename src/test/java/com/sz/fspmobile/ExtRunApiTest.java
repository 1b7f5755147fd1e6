/*
 * Checks that ExtRun actions start the expected external activities. These are browser, dialer,
 * contacts and sms intents, and launching an installed app found by its launcher label. Every
 * intent they start must carry FLAG_ACTIVITY_NEW_TASK.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.sz.fspmobile.api.base.ExtApiHelper;
import com.sz.fspmobile.api.log.DefaultFSPLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExtRunApiTest extends BridgeTestSupport {

	private Intent started() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// Masking keeps only the NEW_TASK bit, so other flags on the intent don't affect the
		// check.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}

	@Test
	public void browserDialerAndContactsStartTheirIntents() throws Exception {
		call("ExtRun", "browser", "[\"www.example.com\"]");
		Intent browser = started();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse("http://www.example.com"), browser.getData());
		call("ExtRun", "dialer", "[\"0101234\"]");
		Intent dialer = started();
		assertEquals(Intent.ACTION_DIAL, dialer.getAction());
		assertEquals(Uri.parse("tel:0101234"), dialer.getData());
		assertEquals("true", call("ExtRun", "contact", "[]").getString("message"));
		assertEquals(Uri.parse("content://contacts/people"), started().getData());
	}

	@Test
	public void smsOpensTheMessagingAppWithOrWithoutANumber() throws Exception {
		// The text after ? becomes the number. Plain "sms" gives an empty smsto: uri.
		call("ExtRun", "run", "[\"sms?0101234\"]");
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:0101234"), sms.getData());
		call("ExtRun", "run", "[\"sms\"]");
		sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals(Uri.parse("smsto:"), sms.getData());
	}

	@Test
	public void runStartsTheLauncherAppWithThatLabel() throws Exception {
		ResolveInfo memo = new ResolveInfo();
		memo.activityInfo = new ActivityInfo();
		memo.activityInfo.packageName = "com.example.memo";
		memo.activityInfo.name = "com.example.memo.MemoActivity";
		memo.nonLocalizedLabel = "Memo";
		// The shadow package manager answers the launcher query with this one app, labelled by
		// nonLocalizedLabel.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), memo);
		// the launcher list is read once per process
		ExtApiHelper.getSharedInstance(activity, new DefaultFSPLogger()).loadPackageInfo(activity);
		// run answers "true" when a label matches and "false" when none does.
		assertEquals("true", call("ExtRun", "run", "[\"Memo\"]").getString("message"));
		assertEquals(new ComponentName("com.example.memo", "com.example.memo.MemoActivity"), started().getComponent());
		assertEquals("false", call("ExtRun", "run", "[\"Nothing\"]").getString("message"));
	}
}
