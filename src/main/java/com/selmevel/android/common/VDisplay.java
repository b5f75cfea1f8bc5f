package com.selmevel.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ScrollView;

/**
 * Static display helpers: the question text sizes (set from the "text_size" setting), dp/px
 * conversion, the display size and width classes, and a bitmap snapshot of a view.
 */
public final class VDisplay {

	public static final int DEFAULT_TEXT_SIZE = 18;

	private static int sTextSize = DEFAULT_TEXT_SIZE;

	private VDisplay() {
	}

	/** Sets the base text size (sp, 10..26) that the textSize* getters derive from. */
	public static void setTextSize(int size) {
		sTextSize = size;
	}

	public static int textSizeMedium() {
		return sTextSize;
	}

	public static int textSizeSmall() {
		return Math.max(sTextSize - 4, 8);
	}

	public static int textSizeLarge() {
		return sTextSize + 4;
	}

	/** textSizeMedium in px. */
	public static int getTextPxSizeMedium(Context context) {
		return getPixels(context, textSizeMedium());
	}

	public static float getDensity(Context context) {
		return context.getResources().getDisplayMetrics().density;
	}

	/** Converts dp to px. */
	public static int getPixels(Context context, int dp) {
		return Math.round(dp * getDensity(context));
	}

	/** Display size in px (x = width, y = height). */
	public static Point getPxSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	/** Display size in dp (x = width, y = height). */
	public static Point getDpSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(Math.round(dm.widthPixels / dm.density), Math.round(dm.heightPixels / dm.density));
	}

	public static boolean isWidthLessThan400dp(Context context) {
		return getDpSize(context).x < 400;
	}

	public static boolean isWidthLessThan640dp(Context context) {
		return getDpSize(context).x < 640;
	}

	/** A snapshot of a view; of a scroll view, its whole content. */
	public static Bitmap getBitmapFromView(View view) {
		View v = view;
		if (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0)
			v = ((ScrollView) view).getChildAt(0);
		Bitmap bitmap = Bitmap.createBitmap(Math.max(v.getWidth(), 1), Math.max(v.getHeight(), 1),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		if (view.getBackground() != null)
			view.getBackground().draw(canvas);
		else
			canvas.drawColor(Color.BLACK);
		v.draw(canvas);
		return bitmap;
	}
}
