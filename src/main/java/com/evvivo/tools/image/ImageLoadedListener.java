/*
 * Callbacks for when an image loads, fails or times out, each with its identifier and the
 * requester's loadingId.
 */
package com.evvivo.tools.image;

import android.graphics.Bitmap;

public interface ImageLoadedListener {

	public void imageLoaded(ImageIdentifier iid, Object loadingId, Bitmap bm);

	public void failure(Exception e, ImageIdentifier iid, Object loadingId);

	public void timeOut(ImageIdentifier iid, Object loadingId);
}
