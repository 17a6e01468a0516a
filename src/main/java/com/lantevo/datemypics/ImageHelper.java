/*
 * Masks a bitmap to a rounded rectangle: the shape is drawn first, then the bitmap is drawn over
 * it in SRC_IN mode.
 */
package com.lantevo.datemypics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Bitmap helpers shared by the settings and profile screens.
 */
public class ImageHelper {

	/**
	 * Copies the bitmap with its corners rounded by the given radius in pixels. A radius of half
	 * the side or more gives a circle.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels) {
		// ARGB_8888 has an alpha channel, so the area outside the corners stays transparent; the
		// bitmap is drawn into a new one and the input is left unchanged.
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		paint.setAntiAlias(true);
		// Example: a 100 by 100 bitmap with pixels 50 gets a radius of half its side and comes out
		// as a circle. ProfileActivity's 500 is half the side or more for any image up to 1000
		// pixels wide.
		canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);

		// Only the pixels inside the rounded shape keep the bitmap's colours.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
