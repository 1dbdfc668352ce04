package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import unnamed.HashCodeHelper;

/**
 * Decides how downloaded bytes become a bitmap; equal strategies let identical requests share one
 * cache entry.
 */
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
	 * Only marker types are accepted here; any other type throws.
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

	public static ImageLoadingStrategy instance(Context ctx, int type) {
		DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
		// Sizes are in dp times density, e.g. 20 dp at density 2.0 gives 40 px for TYPE_ICON.
		float dpi = metrics.density;
		switch (type) {
			case TYPE_NORMAL:
				// A size of 0 and icon type -1 are passed to ImageUtil.resize for unscaled types.
				return new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, -1, true);
			case TYPE_MAP_MARKER_ICON:
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(dpi * 18), Math.round(dpi * 18), Bitmap.Config.ARGB_8888, ImageIdentifier.TYPE_MARKER, true);
			case TYPE_DASHBOARD_ICON:
				// The system app icon size is already in pixels, so no density is applied.
				int dim = (int) ctx.getResources().getDimension(android.R.dimen.app_icon_size);
				return new ModifieLoadedBitmapStrategy(0, 0, dim, dim, Bitmap.Config.ARGB_8888, ImageIdentifier.TYPE_MARKER, true);
			case TYPE_ICON:
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(dpi * 20), Math.round(dpi * 20), Bitmap.Config.ARGB_8888, ImageIdentifier.TYPE_ICON, true);
			case TYPE_LOGO:
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(dpi * 72), Math.round(dpi * 72), Bitmap.Config.ARGB_8888, ImageIdentifier.TYPE_ICON, true);
			case TYPE_THUMBNAIL:
				// Same arguments as TYPE_LOGO, so logos and thumbnails of one URL share a cache
				// entry.
				return new ModifieLoadedBitmapStrategy(0, 0, Math.round(dpi * 72), Math.round(dpi * 72), Bitmap.Config.ARGB_8888, ImageIdentifier.TYPE_ICON, true);
			case TYPE_DASHBOARD_ICON_MYWORLD_PROFILE:
				int imgDim = (int) ctx.getResources().getDimension(android.R.dimen.app_icon_size);
				return new ModifieLoadedBitmapStrategy(0, 0, imgDim, imgDim, Bitmap.Config.ARGB_8888, ImageIdentifier.TYPE_MARKER, true);
			case TYPE_ARGB_ARCHITECT:
				return new ModifieLoadedBitmapStrategy(0, 0, 0, 0, Bitmap.Config.ARGB_8888, -1, true);
			default:
				throw new IllegalArgumentException("The Argument 'type' has to be one of the TYPE_* Statics");
		}

	}

	public abstract Bitmap modifyBitmapAfterLoading(Context ctx, byte[] data);

	public static class ModifieLoadedBitmapStrategy extends ImageLoadingStrategy {

		private final int width;
		private final int height;
		private final int offsetX;
		private final int offsetY;
		private final Bitmap.Config config;
		private final int iconType;
		private final boolean preserveAspect;
		private final int hash;

		public ModifieLoadedBitmapStrategy(int offsetX, int offsetY, int width, int height, Bitmap.Config config, int iconType, boolean preserveAspect) {
			this.offsetX = offsetX;
			this.offsetY = offsetY;
			this.width = width;
			this.height = height;
			this.config = config;
			this.iconType = iconType;
			this.preserveAspect = preserveAspect;
			this.hash = this.computeHash();
		}

		/**
		 * All seven fields go into the hash, and equals compares the hash and every field.
		 */
		private int computeHash() {
			final int prime = 23;
			int result = HashCodeHelper.hash(prime, offsetX);
			result = HashCodeHelper.hash(result, offsetY);
			result = HashCodeHelper.hash(result, width);
			result = HashCodeHelper.hash(result, height);
			result = HashCodeHelper.hash(result, config);
			result = HashCodeHelper.hash(result, iconType);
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
			if (!(obj instanceof ModifieLoadedBitmapStrategy)) {
				return false;
			}
			ModifieLoadedBitmapStrategy other = (ModifieLoadedBitmapStrategy) obj;
			return hash == other.hash && offsetX == other.offsetX && offsetY == other.offsetY && width == other.width && height == other.height
					&& config == other.config && iconType == other.iconType && preserveAspect == other.preserveAspect;
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@SuppressWarnings("SuspiciousNameCombination")
		@Override
		public Bitmap modifyBitmapAfterLoading(Context ctx, byte[] data) {
			// Null data gives null, which the loader records as a failed URL.
			return data != null ? ImageUtil.resize(data, this.config, offsetX, offsetY, width, height, preserveAspect, iconType, ctx.getResources().getDisplayMetrics().densityDpi) : null;
		}

	}

}
