/*
 * Exercises the Camera and MultipleImageSelect apis against a provider registered under the media
 * authority. Pictures are written under the activity's files directory and inserted with rising
 * added times. The camera, album and crop activities they start are answered by hand through the
 * shadow activity, and answers are read from the bridge callback. Work that ends on background
 * threads is awaited by polling the main looper.
 */
package com.sz.fspmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sz.fspmobile.api.image.MultipleImageSelectActivity;
import com.sz.fspmobile.stubs.MediaStoreProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaStore;

@RunWith(RobolectricTestRunner.class)
public class CameraApiTest extends BridgeTestSupport {

	/**
	 * Most calls share these bounds. A 400x300 picture comes back 120x90 and keeps its aspect
	 * ratio.
	 */
	private static final String SIZE = "\"targetWidth\":120, \"targetHeight\":120";
	/**
	 * Each addImage takes the next DATE_ADDED value and increments it, so within a test every
	 * later image is strictly newer than the ones before it.
	 */
	private long added = 1000;

	@Before
	public void registerMediaStore() {
		// The activity already exists here, because the superclass's @Before runs first.
		Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
		// Robolectric's ImageDecoder can't read a provider's file descriptor, so the picker's
		// thumbnails come from Robolectric's thumbnail stub.
		ShadowMediaStore.setStubBitmapForThumbnails(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
	}

	/** Writes a w x h picture (JPEG with a camera make in its EXIF, or PNG) and adds it to the media store. */
	private Uri addImage(String folder, String name, int w, int h, int orientation) throws Exception {
		// The folder part of the path is the name the picker later lists, such as Camera or Shots.
		File file = writeImage(new File(activity.getFilesDir(), "DCIM/" + folder + "/" + name), w, h);
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		// The orientation is kept in the store row, not in the file. A 90 here turns a 400x300
		// picture into 90x120.
		values.put(MediaStore.Images.Media.ORIENTATION, orientation);
		values.put(MediaStore.Images.Media.DATE_ADDED, added++);
		return activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	private static File writeImage(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff336699);
		// The format comes from the extension. Only JPEGs get EXIF, written after compressing,
		// because compress adds no make tag.
		boolean png = file.getName().endsWith(".png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, out);
		}
		if (!png) {
			ExifInterface exif = new ExifInterface(file.getAbsolutePath());
			exif.setAttribute(ExifInterface.TAG_MAKE, "TestCam");
			exif.saveAttributes();
		}
		return file;
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls at most 200 times at 25 ms, about five seconds, idling the main looper each round
		// so posted callbacks run. The last assert fails the test if the condition never held.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			ShadowLooper.idleMainLooper();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The callback after the NO_RESULT one, once background work has sent it. */
	private JSONObject awaitResult() throws Exception {
		await(() -> {
			try {
				// errorCode 1 is the NO_RESULT answer sent while background work still runs, so
				// any other code is the final answer.
				return lastCallback("cb").getInt("errorCode") != 1;
			} catch (Exception e) {
				// Only getInt's JSONException lands here, since BooleanSupplier can't throw
				// checked exceptions. A missing callback already fails through lastCallback's
				// AssertionError, which this catch doesn't take.
				throw new AssertionError(e);
			}
		});
		return lastCallback("cb");
	}

	private static Bitmap decodeFile(String url) {
		assertTrue(url, url.startsWith("file://"));
		return BitmapFactory.decodeFile(url.substring(7));
	}

	private static Bitmap decodeBase64(String data) {
		byte[] bytes = android.util.Base64.decode(data, android.util.Base64.DEFAULT);
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	private static void assertSize(int w, int h, Bitmap bitmap) {
		assertNotNull(bitmap);
		// Comparing one "WxH" string makes a failure show both sides at once.
		assertEquals(w + "x" + h, bitmap.getWidth() + "x" + bitmap.getHeight());
	}

	private IntentForResult answer(int requestCode, int resultCode, Intent data) {
		// Takes the oldest pending startActivityForResult and checks its request code. It then
		// delivers the result back to the host, which runs the api's result handling, and returns
		// the started request so callers can inspect its intent.
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		shadowOf(activity).receiveResult(started.intent, resultCode, data);
		return started;
	}

	private int id(Activity a, String name) {
		// Layout ids carry an fsp_ prefix. getIdentifier returns 0 for an unknown name, and
		// findViewById then finds nothing.
		return a.getResources().getIdentifier("fsp_" + name, "id", a.getPackageName());
	}

	@Test
	public void getPictureSavesTheCameraPictureResizedWithItsExif() throws Exception {
		addImage("Camera", "old.png", 40, 30, 0);
		// The first answer is errorCode 1, because the capture activity is still pending.
		assertEquals(1, call("Camera", "getPicture", "[{" + SIZE + "}]").getInt("errorCode"));
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).peekNextStartedActivityForResult().intent.getAction());
		// A capture is simulated by inserting the new picture and returning its uri as the result
		// under 43210, the camera request code these tests expect.
		Uri taken = addImage("Camera", "new.jpg", 400, 300, 0);
		answer(43210, Activity.RESULT_OK, new Intent().setData(taken));
		JSONObject result = lastCallback("cb");
		assertEquals(0, result.getInt("errorCode"));
		// 400x300 scaled into 120x120 bounds: 120/400 = 0.3, giving 120x90.
		assertSize(120, 90, decodeFile(result.getString("message")));
		assertEquals("TestCam", new ExifInterface(result.getString("message").substring(7)).getAttribute(ExifInterface.TAG_MAKE));
	}

	@Test
	public void getPictureFromAlbumAnswersBase64RotatedAndDeletesThePick() throws Exception {
		Uri picked = addImage("Camera", "a.jpg", 400, 300, 90);
		// returnType D puts the image into the message as base64 instead of a file URL, and
		// deleteFile y asks for the picked row to be removed.
		call("Camera", "getPictureFromAlbum", "[{" + SIZE + ", \"returnType\":\"D\", \"deleteFile\":\"y\"}]");
		answer(43211, Activity.RESULT_OK, new Intent().setData(picked));
		JSONObject result = lastCallback("cb");
		assertEquals(0, result.getInt("errorCode"));
		// The row's 90 orientation swaps the sides, so 400x300 ends up 90x120.
		assertSize(90, 120, decodeBase64(result.getString("message")));
		try (Cursor c = activity.getContentResolver().query(picked, null, null, null, null)) {
			// An empty cursor shows the picked row is gone from the store.
			assertEquals(0, c.getCount());
		}
	}

	@Test
	public void getByteStringAnswersTheFileAsBase64() throws Exception {
		File file = writeImage(new File(activity.getFilesDir(), "b.png"), 200, 100);
		// Only targetWidth is given, so 200x100 scales by 50/200 to 50x25.
		JSONObject result = call("Camera", "getByteString", "[{\"targetWidth\":50, \"fileName\":\"" + Uri.fromFile(file) + "\"}]");
		assertEquals(0, result.getInt("errorCode"));
		assertSize(50, 25, decodeBase64(result.getString("message")));
	}

	private JSONObject crop(Uri taken, Intent cropped) throws Exception {
		// cropWidth and cropHeight are both 1; the crop activity is answered under 43215.
		call("Camera", "getPicture", "[{" + SIZE + ", \"crop\":\"YES\", \"cropWidth\":1, \"cropHeight\":1}]");
		answer(43210, Activity.RESULT_OK, new Intent().setData(taken));
		// The crop activity is started only after background work, so the test polls for it
		// instead of reading it at once.
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		answer(43215, Activity.RESULT_OK, cropped);
		return lastCallback("cb");
	}

	@Test
	public void cropWithoutResultDataAnswersTheCropOrAnError() throws Exception {
		Uri taken = addImage("Camera", "a.jpg", 400, 300, 0);
		// Null crop data still answers OK, with a 120x90 picture sized from the 400x300 capture.
		JSONObject result = crop(taken, null);
		assertEquals(0, result.getInt("errorCode"));
		assertSize(120, 90, decodeFile(result.getString("message")));
		// No data and no newer image in the store: there is nothing to read.
		assertEquals(7, crop(taken, new Intent()).getInt("errorCode"));
	}

	@Test
	public void albumPicksThatCannotBeReadAnswerErrors() throws Exception {
		Uri gone = addImage("Camera", "a.jpg", 40, 30, 0);
		// Deleting the file leaves a store row that points at nothing, so reading this pick fails.
		new File(activity.getFilesDir(), "DCIM/Camera/a.jpg").delete();
		Uri fine = addImage("Camera", "b.jpg", 40, 30, 0);
		// The last pick reads fine, but its file can't be written to a folder that doesn't exist.
		for (Uri picked : new Uri[] {Uri.parse("content://nowhere/1"), gone, fine}) {
			call("Camera", "getPictureFromAlbum", "[{" + SIZE + ", \"fileName\":\"none/x.jpg\"}]");
			answer(43211, Activity.RESULT_OK, new Intent().setData(picked));
			// The uri is the assertion message, so a failure tells which of the three picks it
			// was.
			assertEquals(picked.toString(), 7, lastCallback("cb").getInt("errorCode"));
		}
	}

	private MultipleImageSelectActivity openPicker(String argsJson) {
		call("MultipleImageSelect", "getPictureFromAlbum", argsJson);
		IntentForResult started = shadowOf(activity).peekNextStartedActivityForResult();
		assertEquals(43211, started.requestCode);
		// Robolectric doesn't launch the started picker, so it is built by hand from the intent
		// the api started.
		return Robolectric.buildActivity(MultipleImageSelectActivity.class, started.intent).setup().get();
	}

	@Test
	public void multipleImageSelectReturnsTheTickedImagesResized() throws Exception {
		addImage("Camera", "a.jpg", 400, 300, 0);
		addImage("Camera", "b.jpg", 400, 300, 90);
		addImage("Shots", "c.png", 400, 300, 0);
		MultipleImageSelectActivity picker = openPicker("[{" + SIZE + "}]");
		ListView folders = picker.findViewById(id(picker, "gridList"));
		// The count is one more than the folders (Camera, Shots); the one-folder test sees 2. Row
		// 1 is the Camera folder.
		await(() -> folders.getAdapter().getCount() == 3);
		View camera = folders.getAdapter().getView(1, null, folders);
		assertEquals("Camera", ((TextView) camera.findViewById(id(picker, "txtForderName"))).getText().toString());
		camera.performClick();
		GridView grid = picker.findViewById(id(picker, "gridDetail"));
		// Clicking a folder fills the grid in the background; Camera holds two of the three
		// pictures.
		await(() -> grid.getAdapter().getCount() == 2);
		assertEquals("Camera", ((TextView) picker.findViewById(id(picker, "txtTitle"))).getText().toString());
		View first = grid.getAdapter().getView(0, null, grid);
		ImageView thumb = first.findViewById(id(picker, "thumbImage"));
		// Thumbnails load off the main thread. Waiting here shows the loader delivered the 8x8
		// bitmap from registerMediaStore.
		await(() -> thumb.getDrawable() != null);
		// Both images are ticked before OK, so the picker returns two entries.
		first.performClick();
		grid.getAdapter().getView(1, null, grid).performClick();
		picker.findViewById(id(picker, "btnOk")).performClick();
		assertTrue(picker.isFinishing());
		// The picker's own result code and intent are forwarded to the host under the album
		// request code, as the system would do after it finishes.
		answer(43211, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONArray files = new JSONArray(awaitResult().getString("message"));
		assertEquals(2, files.length());
		// One entry is rotated to 90x120 and one is 120x90, matching the 90 and 0 orientations of
		// the two Camera pictures.
		assertSize(90, 120, decodeFile(files.getString(0)));
		assertSize(120, 90, decodeFile(files.getString(1)));
	}

	@Test
	public void multipleImageSelectEndsItsThreads() throws Exception {
		addImage("Camera", "a.jpg", 40, 30, 0);
		MultipleImageSelectActivity picker = openPicker("[{}]");
		ListView folders = picker.findViewById(id(picker, "gridList"));
		// There is one folder here, so the list holds 2 rows.
		await(() -> folders.getAdapter().getCount() == 2);
		GridView grid = picker.findViewById(id(picker, "gridDetail"));
		folders.getAdapter().getView(0, null, folders).performClick();
		await(() -> grid.getVisibility() == View.VISIBLE);
		// Passes once no live thread's class is a nested class of MultipleImageSelectActivity,
		// meaning its loader threads have ended.
		await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getClass().getName().startsWith(MultipleImageSelectActivity.class.getName() + "$")));
	}

	@Test
	public void multipleImageSelectCancelAnswersError() throws Exception {
		addImage("Camera", "a.jpg", 40, 30, 0);
		MultipleImageSelectActivity picker = openPicker("[{}]");
		picker.findViewById(id(picker, "btnCancel")).performClick();
		// Whatever cancel set is forwarded unchanged, so the error and message come from the api's
		// handling of that result.
		answer(43211, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		JSONObject result = lastCallback("cb");
		assertEquals(7, result.getInt("errorCode"));
		assertEquals("cancelled.", result.getString("message"));
	}

	@Test
	public void multipleImageSelectHandsACroppedCameraPictureToCamera() throws Exception {
		// With resizeFile N the answer is the captured file's own path, not a new file.
		call("MultipleImageSelect", "getPicture", "[{\"crop\":\"YES\", \"cropWidth\":1, \"cropHeight\":1, \"resizeFile\":\"N\"}]");
		Uri taken = addImage("Camera", "a.jpg", 400, 300, 0);
		answer(43210, Activity.RESULT_OK, new Intent().setData(taken));
		await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		// The crop request is checked to be the CROP action under 43215, showing that
		// MultipleImageSelect runs Camera's capture-and-crop flow.
		assertEquals("com.android.camera.action.CROP", answer(43215, Activity.RESULT_OK, new Intent().setData(taken)).intent.getAction());
		JSONObject result = lastCallback("cb");
		assertEquals(0, result.getInt("errorCode"));
		assertEquals("file://" + new File(activity.getFilesDir(), "DCIM/Camera/a.jpg").getAbsolutePath(), result.getString("message"));
	}
}
