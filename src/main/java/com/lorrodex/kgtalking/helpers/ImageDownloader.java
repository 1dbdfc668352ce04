package com.lorrodex.kgtalking.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads photos stored in the city database's resources table (by their _id) on a background
 * thread and sets them on ImageViews, keeping decoded bitmaps in a memory cache.
 */
public class ImageDownloader {
	private Context context;
	private LruCache<String, Bitmap> cache;
	/**
	 * Two threads, so at most two images load at once; the rest wait in the queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(2);
	/**
	 * Results are posted to the main thread, because views may only be touched there.
	 */
	private Handler handler = new Handler(Looper.getMainLooper());

	public ImageDownloader(Context context) {
		this.context = context;
		// An eighth of the heap, counted in kilobytes
		cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 1024 / 8)) {
			@Override
			protected int sizeOf(String key, Bitmap bitmap) {
				// Must use the same unit as the limit above, kilobytes.
				return bitmap.getByteCount() / 1024;
			}
		};
	}

	/**
	 * Shows the image with the given resource id in imageView. The view is tagged with the id, so
	 * a recycled view only gets the image it last asked for. With cache the bitmap is kept for
	 * later calls.
	 */
	public void download(final String id, final ImageView imageView, final boolean cache) {
		// The tag is set first, so a later call on the same view supersedes this one.
		imageView.setTag(id);
		Bitmap cached = this.cache.get(id);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		// Clears the old picture, so a recycled view does not show another place's photo while
		// loading.
		imageView.setImageBitmap(null);
		// After close, cache misses leave the view empty.
		if (executor.isShutdown())
			return;
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = loadBitmap(id);
				// A failed load leaves the view empty and caches nothing.
				if (bitmap == null)
					return;
				if (cache)
					ImageDownloader.this.cache.put(id, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// The view may have been reused for another id while this one was loading.
						if (id.equals(imageView.getTag()))
							imageView.setImageBitmap(bitmap);
					}
				});
			}
		});
	}

	private Bitmap loadBitmap(String id) {
		try {
			Cursor c = DataBaseHelper.getInstance(context).getImageSingle(id);
			byte[] data = c.getBlob(0);
			c.close();
			return BitmapFactory.decodeByteArray(data, 0, data.length);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Stops pending loads and drops the cached bitmaps.
	 */
	public void close() {
		// Interrupts running loads. Removing the queued posts means no bitmap is set after close.
		executor.shutdownNow();
		handler.removeCallbacksAndMessages(null);
		cache.evictAll();
	}
}
