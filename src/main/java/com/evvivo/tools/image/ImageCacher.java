/*
 * Memory cache of decoded bitmaps keyed by ImageIdentifier, each held through a SoftReference so
 * the garbage collector may reclaim it; a reclaimed entry reads as a miss.
 */
package com.evvivo.tools.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

class ImageCacher {

	public static final String TAG = "ImageCacher";

	private final ConcurrentMap<ImageIdentifier, SoftReference<Bitmap>> cache = new ConcurrentHashMap<ImageIdentifier, SoftReference<Bitmap>>();

	public void addImage(ImageIdentifier iid, Bitmap bm) {
		// A stale entry whose bitmap was collected is removed so putIfAbsent can store the new
		// bitmap; a live entry is kept and the new bitmap is not stored.
		if (this.cache.get(iid) != null && this.cache.get(iid).get() == null) {
			this.cache.remove(iid);
		}
		this.cache.putIfAbsent(iid, new SoftReference<Bitmap>(bm));
	}

	public void addImage(ImageRequestObject imageRequestObject, Bitmap bitmap) {
		addImage(imageRequestObject.iid, bitmap);
	}

	public void clearCach() {
		this.cache.clear();
	}

	/**
	 * A collected reference yields null but its entry stays until addImage or logCacheStatus
	 * removes it.
	 */
	public Bitmap getImage(ImageIdentifier imageIdentifier) {
		SoftReference<Bitmap> ref = this.cache.get(imageIdentifier);
		Bitmap result = null;
		if (ref != null) {
			result = ref.get();
		} else {
			cache.remove(imageIdentifier);
		}

		return result;
	}

	public Bitmap getImage(ImageRequestObject imageRequestObject) {
		return getImage(imageRequestObject.iid);
	}

	public void logCacheStatus() {
		// drops entries whose bitmaps have been collected
		for (final Iterator<ImageIdentifier> iterator = this.cache.keySet().iterator(); iterator.hasNext();) {
			final ImageIdentifier currentKey = iterator.next();
			final SoftReference<Bitmap> currentReference = this.cache.get(currentKey);
			if (currentReference == null || currentReference.get() == null) {
				iterator.remove();
			}
		}
	}
}
