/*
 * Keeps a RecyclingBitmapDrawable's display count in step with what this view shows, raising it
 * for the new drawable and lowering it for the one replaced.
 */
package com.sz.fspmobile.api.image;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that tells a RecyclingBitmapDrawable when it starts and stops showing it.
 */
public class RecyclingImageView extends ImageView {

	public RecyclingImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		Drawable previous = getDrawable();
		super.setImageDrawable(drawable);
		// The new drawable is counted before the old one is released, so setting the same drawable
		// again goes 1, 2, 1 and never touches 0, which would recycle it.
		if (drawable instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) drawable).setIsDisplayed(true);
		}
		if (previous instanceof RecyclingBitmapDrawable) {
			((RecyclingBitmapDrawable) previous).setIsDisplayed(false);
		}
	}
}
