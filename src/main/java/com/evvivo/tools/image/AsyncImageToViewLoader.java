/*
 * Puts asynchronously loaded bitmaps into ImageViews. Each loadImage overload builds a new loader
 * for the view, and that loader records a fresh token as the view's newest load. The overload
 * wraps the identifier, or URL with a strategy or type, into an ImageRequestObject whose only
 * listener is that loader, and hands it to AsyncImageLoader. When the bitmap arrives, it is shown
 * on the UI thread only if the loader's token is still the newest for the view, so a slow earlier
 * load cannot overwrite a later one. Failures and timeouts leave the view unchanged.
 */
package com.evvivo.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;

import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public class AsyncImageToViewLoader implements ImageLoadedListener {

	/**
	 * The newest load asked for each view; an older load that ends later leaves the view alone.
	 */
	private static final Map<ImageView, Object> newestLoads = Collections.synchronizedMap(new WeakHashMap<ImageView, Object>());

	private final ImageView imageView;
	private final Animation animation;
	/**
	 * Carries no data; only its identity matters, compared with == against the map entry.
	 */
	private final Object load = new Object();

	private AsyncImageToViewLoader(ImageView imageView, Animation animation) {
		this.imageView = imageView;
		this.animation = animation;
		// Registering in the constructor means any load already in flight for this view stops
		// counting from this point.
		newestLoads.put(imageView, load);
	}

	/**
	 * On a cache hit imageLoaded runs at once on the calling thread, and the view is still updated
	 * through runOnUiThread.
	 */
	private void startLoad(ImageRequestObject requestObject) {
		AsyncImageLoader.loadimage(requestObject);
	}

	public static void loadImage(ImageView imageView, Context context, ImageIdentifier iid) {
		AsyncImageToViewLoader.loadImage(imageView, context, iid, (Animation) null);
	}

	public static void loadImage(ImageView imageView, Context context, ImageIdentifier iid, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		// Requests built from an identifier carry a null loadingId unless one is supplied.
		loader.startLoad(new ImageRequestObject(iid, null, loader, context));
	}

	public static void loadImage(ImageView imageView, Context context, ImageIdentifier iid, Object loadingId) {
		AsyncImageToViewLoader.loadImage(imageView, context, iid, loadingId, null);
	}

	public static void loadImage(ImageView imageView, Context context, ImageIdentifier iid, Object loadingId, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		loader.startLoad(new ImageRequestObject(iid, loadingId, loader, context));
	}

	public static void loadImage(ImageView imageView, Context context, URL url) {
		AsyncImageToViewLoader.loadImage(imageView, context, url, (Animation) null);
	}

	/**
	 * The int type goes through ImageLoadingStrategy.instance(context, type). TYPE_MARKER,
	 * TYPE_MARKER_SELECTED and any unlisted value throw IllegalArgumentException there.
	 */
	public static void loadImage(ImageView imageView, Context context, URL url, int type) {
		AsyncImageToViewLoader.loadImage(imageView, context, url, type, null);
	}

	public static void loadImage(ImageView imageView, Context context, URL url, int type, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		loader.startLoad(new ImageRequestObject(url, ImageLoadingStrategy.instance(context, type), null, loader, context));
	}

	/**
	 * URL overloads without a strategy or type use the TYPE_NORMAL strategy, which leaves the
	 * image unscaled.
	 */
	public static void loadImage(ImageView imageView, Context context, URL url, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		loader.startLoad(new ImageRequestObject(url, ImageLoadingStrategy.instance(context, ImageIdentifier.TYPE_NORMAL), null, loader, context));
	}

	public static void loadImage(ImageView imageView, Context context, URL url, ImageLoadingStrategy strategy) {
		AsyncImageToViewLoader.loadImage(imageView, context, url, strategy, (Animation) null);
	}

	public static void loadImage(ImageView imageView, Context context, URL url, ImageLoadingStrategy strategy, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		loader.startLoad(new ImageRequestObject(url, strategy, null, loader, context));
	}

	public static void loadImage(ImageView imageView, Context context, URL url, ImageLoadingStrategy strategy, Object loadingId) {
		AsyncImageToViewLoader.loadImage(imageView, context, url, strategy, loadingId, null);
	}

	public static void loadImage(ImageView imageView, Context context, URL url, ImageLoadingStrategy strategy, Object loadingId, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		loader.startLoad(new ImageRequestObject(url, strategy, loadingId, loader, context));
	}

	public static void loadImage(ImageView imageView, Context context, URL url, Object loadingId) {
		AsyncImageToViewLoader.loadImage(imageView, context, url, loadingId, null);
	}

	public static void loadImage(ImageView imageView, Context context, URL url, Object loadingId, Animation animation) {
		AsyncImageToViewLoader loader = new AsyncImageToViewLoader(imageView, animation);
		loader.startLoad(new ImageRequestObject(url, ImageLoadingStrategy.instance(context, ImageIdentifier.TYPE_NORMAL), loadingId, loader, context));
	}

	@Override
	public void imageLoaded(final ImageIdentifier iid, final Object loadingId, final Bitmap bm) {
		// Bitmaps are dropped when recycled, when the view's context is not an Activity or is
		// finishing, or when a newer load was asked for the view.
		if (bm != null && !bm.isRecycled() && this.imageView != null && this.imageView.getContext() != null && this.imageView.getContext() instanceof Activity
				&& !((Activity) this.imageView.getContext()).isFinishing() && newestLoads.get(this.imageView) == load) {
			((Activity) this.imageView.getContext()).runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (animation != null) {
						// The animation starts before the bitmap is set, so it runs on the new
						// image.
						imageView.startAnimation(animation);
					}
					imageView.setImageBitmap(bm);
					// Visibility is forced, so callers may hide the view while the load is
					// pending.
					imageView.setVisibility(View.VISIBLE);
					imageView.invalidate();
				}
			});
		}
	}

	@Override
	public void failure(Exception e, ImageIdentifier iid, Object loadingId) {

	}

	@Override
	public void timeOut(ImageIdentifier iid, Object loadingId) {

	}

}
