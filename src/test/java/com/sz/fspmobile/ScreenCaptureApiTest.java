/*
 * Checks that ScreenCapture's screenshot action writes a PNG of the activity's decor view and
 * answers the file path as its message, comparing the image size with the view size.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureApiTest extends BridgeTestSupport {

	@Test
	public void screenshotWritesTheScreenToAPngFile() throws Exception {
		JSONObject result = call("ScreenCapture", "screenshot", "[]");
		assertEquals(0, result.getInt("errorCode"));
		String path = result.getString("message");
		// Bytes 1 to 3 of any PNG file are the ASCII letters PNG, following the first signature
		// byte. This checks the format without decoding the image.
		assertEquals("PNG", new String(Files.readAllBytes(Paths.get(path)), 1, 3, "US-ASCII"));
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Fills outWidth and outHeight without allocating pixels, which is enough to compare
		// sizes.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, size);
		View screen = activity.getWindow().getDecorView();
		// Guards against a 0x0 window, which would let an empty image pass the size comparison.
		assertTrue(screen.getWidth() > 0);
		assertEquals(screen.getWidth() + "x" + screen.getHeight(), size.outWidth + "x" + size.outHeight);
	}
}
