package com.selmevel.android.library.imagezoom.graphics;

import android.graphics.Bitmap;

/**
 * Drawable that provides access to its underlying Bitmap
 */
public interface IBitmapDrawable {
	/**
	 * Gives callers the Bitmap behind this drawable, not just the Drawable.
	 */
	Bitmap getBitmap();
}
