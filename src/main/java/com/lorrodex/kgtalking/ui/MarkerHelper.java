package com.lorrodex.kgtalking.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;

/**
 * Builds map markers: a round pin pointing down (its tip is the bottom centre) with a label.
 */
public class MarkerHelper {

	/**
	 * A 32 x 42 dp pin with text (e.g. the place number) centred in white on its head.
	 */
	public static BitmapDrawable getTextMarker(Context context, float density, String text) {
		// For example, density 2 gives a 64 x 84 bitmap with radius 32.
		int width = (int) (32 * density);
		int height = (int) (42 * density);
		float radius = width / 2f;

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);

		Paint pin = new Paint(Paint.ANTI_ALIAS_FLAG);
		pin.setColor(Color.rgb(0xC6, 0x28, 0x28));
		Path tip = new Path();
		// The triangle runs from 0.4r to 1.6r across at height 1.5r, down to the bottom centre. It
		// is drawn before the circle, so the circle covers its top edge.
		tip.moveTo(radius * 0.4f, radius * 1.5f);
		tip.lineTo(width - radius * 0.4f, radius * 1.5f);
		tip.lineTo(radius, height);
		tip.close();
		canvas.drawPath(tip, pin);
		canvas.drawCircle(radius, radius, radius, pin);

		Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
		label.setColor(Color.WHITE);
		label.setTypeface(Typeface.DEFAULT_BOLD);
		label.setTextAlign(Paint.Align.CENTER);
		label.setTextSize(14 * density);
		// Baseline so the text's vertical middle sits on the head's centre
		float baseline = radius - (label.descent() + label.ascent()) / 2;
		canvas.drawText(text, radius, baseline, label);

		return new BitmapDrawable(context.getResources(), bitmap);
	}
}
