/*
 * Maps an integer image type to a strategy that decodes downloaded bytes into a Bitmap. instance
 * picks fixed size limits per type, scaled by display density or taken from the system app icon
 * dimension; the three-argument form builds only marker strategies. ModifieLoadedBitmapStrategy
 * keeps the limits, config, resize mode and aspect flag and passes them to ImageUtil.resize. It
 * defines equality over those settings, so types with equal settings give equal ImageIdentifier
 * keys and share cache entries and queued loads.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import unnamed.HashCodeHelper;

public abstract class ImageLoadingStrategy {

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_MARKER = 1;
	public static final int TYPE_MARKER_SELECTED = TYPE_MARKER + 1;
	public static final int TYPE_ICON = 3;
	public static final int TYPE_LOGO = 4;
	public static final int TYPE_THUMBNAIL = 5;
	public static final int TYPE_DASHBOARD_ICON = 6;
	public static final int TYPE_MAP_MARKER_ICON = 7;
	public static final int TYPE_DASHBOARD_ICON_MYWORLD_PROFILE = 8;
	@SuppressWarnings("WeakerAccess")
	public static final int TYPE_ARGB_ARCHITECT = 2001;

	/**
	 * ctx is unused here, and any type other than the two marker types throws.
	 */
	public static ImageLoadingStrategy instance(Context ctx, int type, int markerRes) {
		switch (type) {
			case TYPE_MARKER:
				return new MarkerLoadingStrategy(false, markerRes);
			case TYPE_MARKER_SELECTED:
				return new MarkerLoadingStrategy(true, markerRes);
			default:
				throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}
	}

	/**
	 * The marker types are not handled here and throw; they need the overload that takes
	 * markerRes.
	 */
	public static ImageLoadingStrategy instance(Context ctx, int type) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		float density = metrics.density;
		switch (type) {
			case TYPE_NORMAL:
				// A size of 0 and RESIZE_MODE_NONE are passed to ImageUtil.resize for unscaled types.
				return new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
			case TYPE_MAP_MARKER_ICON:
				// At density 1.5 the limit is round(27.0) = 27 pixels per side.
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(density * 18), Math.round(density * 18), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
			case TYPE_DASHBOARD_ICON:
				// getDimension returns pixels as a float, and the cast truncates the fraction.
				int dim = (int) ctx.getResources().getDimension(android.R.dimen.app_icon_size);
				return new ModifieLoadedBitmapStrategy(0, 0, dim, dim, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
			case TYPE_ICON:
				// At density 2.0 icons are limited to 40 by 40, resized in minimal-change mode.
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(density * 20), Math.round(density * 20), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
			case TYPE_LOGO:
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(density * 72), Math.round(density * 72), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
			case TYPE_THUMBNAIL:
				// Same settings as TYPE_LOGO, so a logo and a thumbnail of the same URL share one
				// cache entry.
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(density * 72), Math.round(density * 72), Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MIN_CHANGE, true);
			case TYPE_DASHBOARD_ICON_MYWORLD_PROFILE:
				int imgDim = (int) ctx.getResources().getDimension(android.R.dimen.app_icon_size);
				// Same settings as TYPE_DASHBOARD_ICON, so both types hit the same cache entries.
				return new ModifieLoadedBitmapStrategy(0, 0, imgDim, imgDim, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_MAX_SIZE, true);
			case TYPE_ARGB_ARCHITECT:
				// Equal to the TYPE_NORMAL strategy, so both types share cached bitmaps.
				return new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, ImageUtil.RESIZE_MODE_NONE, true);
			default:
				throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}

	}

	/**
	 * ImageIdentifier compares strategies with equals, so a subclass that does not override it
	 * matches only its own instance.
	 */
	public abstract Bitmap modifyBitmapAfterLoading(Context ctx, byte[] data);

	public static class ModifieLoadedBitmapStrategy extends ImageLoadingStrategy {

		private final int maxWidth;
		private final int maxHeight;
		private final int minWidth;
		private final int minHeight;
		private final Bitmap.Config config;
		private final int resizeMode;
		private final boolean preserveAspect;
		private final int hash;

		/**
		 * Parameter order puts the minimums before the maximums; instance passes 0 for both
		 * minimums.
		 */
		public ModifieLoadedBitmapStrategy(int minWidth, int minHeight, int maxWidth, int maxHeight, Bitmap.Config config, int resizeMode, boolean preserveAspect) {
			this.minWidth = minWidth;
			this.minHeight = minHeight;
			this.maxWidth = maxWidth;
			this.maxHeight = maxHeight;
			this.config = config;
			this.resizeMode = resizeMode;
			this.preserveAspect = preserveAspect;
			this.hash = this.computeHash();
		}

		/**
		 * All seven fields go into the hash, and equals compares the hash and every field.
		 */
		private int computeHash() {
			final int prime = 23;
			int result = HashCodeHelper.hash(prime, minWidth);
			result = HashCodeHelper.hash(result, minHeight);
			result = HashCodeHelper.hash(result, maxWidth);
			result = HashCodeHelper.hash(result, maxHeight);
			result = HashCodeHelper.hash(result, config);
			result = HashCodeHelper.hash(result, resizeMode);
			result = HashCodeHelper.hash(result, preserveAspect);
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			// instanceof lets a subclass with equal fields compare equal to this class.
			if (!(obj instanceof ModifieLoadedBitmapStrategy)) {
				return false;
			}
			ModifieLoadedBitmapStrategy other = (ModifieLoadedBitmapStrategy) obj;
			// The cached hash is compared first as a cheap mismatch check before the field
			// comparisons.
			return hash == other.hash && minWidth == other.minWidth && minHeight == other.minHeight && maxWidth == other.maxWidth && maxHeight == other.maxHeight
					&& config == other.config && resizeMode == other.resizeMode && preserveAspect == other.preserveAspect;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public Bitmap modifyBitmapAfterLoading(Context ctx, byte[] data) {
			// Null data from a failed download gives a null bitmap, which the loader treats as a
			// failure.
			return data != null ? ImageUtil.resize(data, this.config, minWidth, minHeight, maxWidth, maxHeight, preserveAspect, resizeMode, ctx.getResources().getDisplayMetrics().densityDpi) : null;
		}

	}

}
