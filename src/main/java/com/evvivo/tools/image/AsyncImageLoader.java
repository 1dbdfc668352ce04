/*
 * Loads bitmaps from URLs in the background, with at most ten loads running at once, through
 * static queues guarded by the class lock. loadimage answers from ImageUtil's cache, fails at once
 * for URLs marked not loadable that may not be retried, and otherwise merges the request with an
 * equal pending or running one before calling processQueue. Each task downloads and decodes on a
 * worker thread. On completion it caches the bitmap or marks the URL, frees its slot and starts
 * queued work, and only then notifies the requesters.
 */
package com.evvivo.tools.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.net.URL;
import java.util.LinkedList;

import unnamed.CameraCompat;

public class AsyncImageLoader extends AsyncTask<Object, Void, Bitmap> {

	private static final int MAX_CONCURRENT_LOADS = 10;
	/**
	 * Raised in processQueue and lowered in onLoadFinished, both under the class lock.
	 */
	private static int activeLoads = 0;
	private static LinkedList<ImageRequestObject> runningRequests = new LinkedList<ImageRequestObject>();

	private static LinkedList<ImageRequestObject> pendingRequests = new LinkedList<ImageRequestObject>();

	private final ImageRequestObject requestObject;

	private AsyncImageLoader(ImageRequestObject requestObject) {
		this.requestObject = requestObject;
	}

	private static synchronized void processQueue() {
		// If a dequeued request has no requester whose activity is still alive, it is dropped and
		// the next one is taken.
		while (activeLoads < MAX_CONCURRENT_LOADS && !pendingRequests.isEmpty()) {
			ImageRequestObject nextObj = pendingRequests.remove();
			if (nextObj.requesters != null) {
				// skip the request when no requester is still alive
				boolean valid = false;
				// An empty requester list leaves valid false, so such a request is dropped as
				// well.
				for (ImageRequestObject.Requester requester : nextObj.requesters) {
					// A context that is not an Activity always counts as alive.
					valid = (requester.context instanceof Activity) ? (!((Activity) requester.context).isFinishing()) : true;
					if (valid) {
						break;
					}
				}
				if (!valid) {
					continue;
				}
			}

			// The task is recorded as running while the class lock is held, so its completion
			// handler, which takes the same lock, always finds it in the list.
			CameraCompat.executeTask(new AsyncImageLoader(nextObj), null);
			runningRequests.add(nextObj);

			activeLoads++;
		}
	}

	public static synchronized void loadimage(ImageRequestObject requestObject) {

		final Bitmap image = ImageUtil.imageCacher.getImage(requestObject);
		if (image != null) {
			requestObject.imageLoaded(image);
		} else {
			if (ImageUtil.urlsNotLoadable.containsKey(requestObject.iid.url) && !ImageUtil.canRetryUrl(requestObject.iid.url)) {
				requestObject.failure(new Exception("Image from URL '" + requestObject.iid.url + "' not loadable! URL is in List of not loadable URL's"));
			} else {
				// Requests match by identifier, that is strategy plus URL. With A pending and an
				// equal B arriving, B takes A's requesters and goes to the front; with A running,
				// B's requesters join A and no second download starts.
				int pendIndex = pendingRequests.indexOf(requestObject);
				int runIndex = runningRequests.indexOf(requestObject);
				if (pendIndex != -1) {
					ImageRequestObject alreadyInQueue = pendingRequests.remove(pendIndex);
					requestObject.addAllListener(alreadyInQueue);
					pendingRequests.addFirst(requestObject);
				} else if (runIndex != -1) {
					ImageRequestObject alreadyInQueue = runningRequests.get(runIndex);
					alreadyInQueue.addAllListener(requestObject);
				} else {
					// New requests go to the front, so the newest request is served first.
					pendingRequests.addFirst(requestObject);
				}
				processQueue();
			}
		}
	}

	public static synchronized void loadimage(URL url, int type, Object loadingId, ImageLoadedListener imgListener, Context context) {
		loadimage(new ImageRequestObject(new ImageIdentifier(ImageLoadingStrategy.instance(context, type), url), loadingId, imgListener, context));
	}

	protected Bitmap loadBitmap(Object... params) {
		// Needs at least one requester, since the first one's context is used for download and
		// decoding.
		final Context ctx = this.requestObject.requesters.get(0).context;

		byte[] data = ImageUtil.loadBitmapFromURL(ctx, this.requestObject.iid.url);

		return this.requestObject.iid.type.modifyBitmapAfterLoading(ctx, data);
	}

	protected void onLoadFinished(Bitmap result) {
		synchronized (AsyncImageLoader.class) {
			if (result != null) {
				ImageUtil.imageCacher.addImage(requestObject, result);
			} else {
				// Stores the failure time for the URL, which the retry check in loadimage looks
				// up.
				ImageUtil.urlsNotLoadable.put(requestObject.iid.url, System.currentTimeMillis());
			}
			runningRequests.remove(requestObject);
			activeLoads--;
			processQueue();
		}
		// Requesters are notified after the lock is released, so slow listeners do not block other
		// threads queueing loads.
		if (result != null) {
			requestObject.imageLoaded(result);
		} else {
			requestObject.failure(new Exception("Image from URL '" + this.requestObject.iid.url + "' not loadable! Error while loading"));
		}
	}

	@Override
	protected Bitmap doInBackground(Object[] params) {
		return this.loadBitmap(params);
	}

	@Override
	protected void onPostExecute(Bitmap result) {
		onLoadFinished(result);
	}

}
