/*
 * Checks that the Print action hands a job to Android's PrintManager, with the nested shadow
 * capturing each job name instead of printing. The test calls print twice, once before and once
 * after a page load, and compares the recorded names in order.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PrintApiTest.PrintService.class)
public class PrintApiTest extends BridgeTestSupport {

	/** Plays Android's print service: records the name of each job handed to PrintManager. */
	@Implements(PrintManager.class)
	public static class PrintService {
		/**
		 * Static because Robolectric creates the shadow instance and the test never holds it. The
		 * list outlives a single test, so the test clears it before use.
		 */
		static final List<String> jobs = new ArrayList<String>();

		@Implementation
		protected PrintJob print(String printJobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
			jobs.add(printJobName);
			return null;
		}
	}

	/** The job is named after the page's title, or the screen's title while the page has none. */
	@Test
	public void printHandsThePageToThePrintFramework() throws Exception {
		// Cleared first so the list holds only this test's two jobs.
		PrintService.jobs.clear();
		activity.setTitle("Quarterly report");
		assertEquals(ErrorCode.OK.ordinal(), call("Print", "print", "[]").getInt("errorCode"));
		activity.webView.loadUrl("file:///report.html");
		// With no page loaded, the first job took the activity title. After loadUrl, the second
		// job's name is the loaded URL, as the expected list shows.
		assertEquals(ErrorCode.OK.ordinal(), call("Print", "print", "[]").getInt("errorCode"));
		assertEquals(Arrays.asList("Quarterly report", "file:///report.html"), PrintService.jobs);
	}
}
