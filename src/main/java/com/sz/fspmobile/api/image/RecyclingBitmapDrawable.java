/*
 * Frees a bitmap once it is neither cached nor shown. Views raise and lower a display count, the
 * cache sets a flag, and every change rechecks both. Both setters are synchronized, so checkState
 * always sees a consistent pair.
 */
package com.sz.fspmobile.api.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * A BitmapDrawable that frees its bitmap once it is neither in the memory cache nor shown by a
 * RecyclingImageView.
 */
public class RecyclingBitmapDrawable extends BitmapDrawable {

	private int displayCount = 0;
	private boolean cached = false;

	public RecyclingBitmapDrawable(Resources res, Bitmap bitmap) {
		super(res, bitmap);
	}

	public synchronized void setIsDisplayed(boolean displayed) {
		displayCount += displayed ? 1 : -1;
		checkState();
	}

	public synchronized void setIsCached(boolean isCached) {
		cached = isCached;
		checkState();
	}

	private void checkState() {
		Bitmap bitmap = getBitmap();
		// Example: cached and shown once, then uncached, the count of 1 keeps the bitmap; when the
		// view drops it, the count reaches 0 and the bitmap is recycled.
		if (!cached && displayCount <= 0 && bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}
}
