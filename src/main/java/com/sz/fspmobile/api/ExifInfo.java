/*
 * Carries EXIF tags from one image file to another. readExifInfo loads a fixed set of tags from
 * the input path into a map and keeps the orientation apart; writeExifInfo writes them into the
 * output file and saves it. Set the input path before reading and the output path before writing.
 * orientation is public, so a caller can change it between the two calls.
 */
package com.sz.fspmobile.api;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies the EXIF of a source image onto a resized copy of it, with the orientation given.
 */
public class ExifInfo {

	private static final String[] TAGS = {
		ExifInterface.TAG_DATETIME, ExifInterface.TAG_MAKE, ExifInterface.TAG_MODEL,
		ExifInterface.TAG_FLASH, ExifInterface.TAG_WHITE_BALANCE, ExifInterface.TAG_FOCAL_LENGTH,
		ExifInterface.TAG_EXPOSURE_TIME, ExifInterface.TAG_APERTURE, ExifInterface.TAG_ISO,
		ExifInterface.TAG_GPS_LATITUDE, ExifInterface.TAG_GPS_LATITUDE_REF,
		ExifInterface.TAG_GPS_LONGITUDE, ExifInterface.TAG_GPS_LONGITUDE_REF,
		ExifInterface.TAG_GPS_ALTITUDE, ExifInterface.TAG_GPS_ALTITUDE_REF,
		ExifInterface.TAG_GPS_DATESTAMP, ExifInterface.TAG_GPS_TIMESTAMP,
		ExifInterface.TAG_GPS_PROCESSING_METHOD
	};

	private String inImage;
	private String outImage;
	private Map<String, String> values = new HashMap<String, String>();

	public String orientation;

	public void setInImage(String inImage) {
		this.inImage = inImage;
	}

	public void setOutImage(String outImage) {
		this.outImage = outImage;
	}

	public void readExifInfo() throws IOException {
		ExifInterface exif = new ExifInterface(inImage);
		for (String tag : TAGS) {
			String value = exif.getAttribute(tag);
			// Tags the source lacks are skipped, so they never blank out values the output file
			// already has.
			if (value != null) {
				values.put(tag, value);
			}
		}
		orientation = exif.getAttribute(ExifInterface.TAG_ORIENTATION);
	}

	public void writeExifInfo() throws IOException {
		ExifInterface exif = new ExifInterface(outImage);
		for (Map.Entry<String, String> entry : values.entrySet()) {
			exif.setAttribute(entry.getKey(), entry.getValue());
		}
		// A null orientation leaves the output file's own orientation tag as it was.
		if (orientation != null) {
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
		}
		exif.saveAttributes();
	}
}
