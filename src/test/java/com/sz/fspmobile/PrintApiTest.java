package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;

import com.sz.fspmobile.api.spec.FSPResult.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrintApiTest extends BridgeTestSupport {

	@Test
	public void printAnswersOk() throws Exception {
		assertEquals(ErrorCode.OK.ordinal(), call("Print", "print", "[]").getInt("errorCode"));
	}
}
