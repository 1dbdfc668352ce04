package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.DisplayMetrics;

import unnamed.HashCodeHelper;

/**
 * A strategy for loading marker bitmaps.
 * 
 */
public class MarkerLoadingStrategy extends ImageLoadingStrategy {
	/** Scale-with-density flag; only used for the hash code. */
	private final boolean scaleWithDensity;

	/** The hash code for this object. */
	private final int cachedHash;
        
    /**
     * The resource id goes into the hash and into equals.
     */
    private final int markerResId;

    /**
	 * Constructs a marker loading strategy.
	 * 
	 * @param aScaleWithDensity
	 *            the scale-with-density flag
	 * @param aMarkerResId 
	 *            resource id of the marker background bitmap
	 */
	public MarkerLoadingStrategy(final boolean aScaleWithDensity, final int aMarkerResId) {
		scaleWithDensity = aScaleWithDensity;
		cachedHash = HashCodeHelper.hash(HashCodeHelper.hash(23, scaleWithDensity), aMarkerResId);
		markerResId = aMarkerResId;
	}

	@Override
	public boolean equals(final Object anotherObject) {
		boolean isEqual = true;

		if (this == anotherObject) {
			isEqual = true;
		} else if (anotherObject == null || !(anotherObject instanceof MarkerLoadingStrategy)) {
			isEqual = false;
		} else {
			final MarkerLoadingStrategy other = (MarkerLoadingStrategy) anotherObject;
			if (cachedHash != other.cachedHash || markerResId != other.markerResId) {
				isEqual = false;
			}

		}

		return isEqual;
	}

	@Override
	public int hashCode() {
		return cachedHash;
	}

	@Override
	public Bitmap modifyBitmapAfterLoading(final Context aContext, final byte[] aBitmapAsBytes) {
		if (aBitmapAsBytes == null) {
			return null;
		}

		int displayMetricsDensity = aContext.getResources().getDisplayMetrics().densityDpi;
		// The icon is fit within 32x32 with its aspect ratio kept. Density is the device's dpi, so
		// the decode density math in ImageUtil targets device pixels.
		Bitmap bitmap = ImageUtil.resize(aBitmapAsBytes, Bitmap.Config.ARGB_8888, 0, 0, 32, 32, true,
                ImageUtil.RESIZE_MODE_MAX_SIZE, displayMetricsDensity);

		if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
			// There was an error or the icon was too small.
			bitmap = null;
		} else {

			Bitmap anchorBitmap = ImageUtil.getBitmapById(aContext.getResources(), markerResId, false);
			// A marker resource that fails to decode, such as an XML drawable, stays null and
			// fails the load below.
			anchorBitmap = anchorBitmap != null ? anchorBitmap.copy(Bitmap.Config.ARGB_8888, true) : null;

			if (anchorBitmap == null || anchorBitmap.getWidth() <= 0 || anchorBitmap.getHeight() <= 0) {
				bitmap = null;
			} else {

				int xPosition = (anchorBitmap.getWidth() - bitmap.getWidth()) / 2;
				// slightly above the vertical center
				int yPosition = (int) ((anchorBitmap.getHeight() - bitmap.getHeight()) / 2 * 0.85);

				Canvas canvas = new Canvas(anchorBitmap);
				// Density 0 stops the canvas from rescaling the icon while drawing.
				canvas.setDensity(0);
				canvas.drawBitmap(bitmap, xPosition, yPosition, new Paint());
				// The anchor bitmap is tagged with the default density, so it is later scaled as a
				// default-density bitmap.
				anchorBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);

				bitmap = anchorBitmap;
			}
		}

		return bitmap;
	}
}
