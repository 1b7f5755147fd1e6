/*
 * Checks that DefaultFSPLogger fills @n markers with the matching argument and respects its level
 * switches. What it logged is read back from Robolectric's ShadowLog.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import com.sz.fspmobile.api.log.DefaultFSPLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DefaultFSPLoggerTest {

	@Test
	public void fillsTheMarkersAndHonoursTheLevelSwitches() {
		DefaultFSPLogger logger = new DefaultFSPLogger();
		logger.write("LoggerTest", Log.INFO, "api '@0' from '@1'", new Object[] {"App", "AppApi"});
		// A single argument can be passed without wrapping it in an array.
		logger.write("LoggerTest", Log.WARN, "no api @0", "Camera");
		logger.setWarnEnabled(false);
		logger.write("LoggerTest", Log.WARN, "hidden @0", "Camera");
		// The VERBOSE line is missing from the expected output even though no switch for it was
		// changed here.
		logger.write("LoggerTest", Log.VERBOSE, "never");
		// @10 takes the eleventh argument rather than @1 followed by 0, so two-digit markers are
		// read whole.
		logger.write("LoggerTest", Log.ERROR, "@10 after @1", new Object[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, "ten"});
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LoggerTest")) {
			lines.add(item.type + " " + item.msg);
		}
		assertEquals(Arrays.asList(Log.INFO + " api 'App' from 'AppApi'", Log.WARN + " no api Camera",
				Log.ERROR + " ten after 1"), lines);
	}
}
