/*
 * Captures the activity window's decor view into a PNG file in the directory from getTempFilePath
 * and returns its absolute path. execute dispatches the "screenshot" action, answers any other
 * name with INVALID_METHOD, and logs and maps any exception to an ERROR result carrying its
 * message. Each capture writes the same file name, so a later capture replaces the earlier file.
 */
package com.sz.fspmobile.api;

import android.graphics.Bitmap;
import android.view.View;

import com.sz.fspmobile.api.base.BaseFSPApi;
import com.sz.fspmobile.api.spec.FSPResult;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONArray;

public class ScreenCaptureApi extends BaseFSPApi {
	
	/**
	 * Fixed name, reused by every capture.
	 */
	final static private String tmpName = "screenshot.png";

	@Override
	public FSPResult execute(String actionName, JSONArray args, String callbackId) {

		FSPResult result = null;

		try {
			if (actionName.equals("screenshot")) {
				result = screenshot();
			} else {
				result = new FSPResult(FSPResult.ErrorCode.INVALID_METHOD);
			}
		} catch (Exception e) {
			logger.writeException("ScreenCaptureApi", e);
			result = new FSPResult(FSPResult.ErrorCode.ERROR, e.getMessage());
		}

		return result;
	}

	protected FSPResult screenshot() throws Exception {


		View v = getActivity().getWindow().getDecorView();
		// The cache must be enabled before getDrawingCache returns a bitmap. It is switched off
		// again once the file is written or the write fails.
		v.setDrawingCacheEnabled(true);
		Bitmap bm = v.getDrawingCache();

		File file = null;
		try {
			file = new File(getTempFilePath(getActivity()), tmpName);
			// createNewFile returns false when the file already exists; the FileOutputStream then
			// truncates it, so the old image is overwritten.
			file.createNewFile();
			OutputStream fos = new FileOutputStream(file);
			try {
				// PNG is lossless, so the quality argument of 100 has no effect on the output.
				bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
			} finally {
				// The stream is closed even when compress throws.
				fos.close();
			}
		} catch (IOException e) {
			// Rethrown so execute reports it as an ERROR result; the outer finally still turns the
			// drawing cache off.
			throw e;
		} finally {
			v.setDrawingCacheEnabled(false);
		}
		
		return new FSPResult(FSPResult.ErrorCode.OK, file.getAbsolutePath());
	}

}
