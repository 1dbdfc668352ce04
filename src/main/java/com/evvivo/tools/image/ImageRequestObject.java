/*
 * One image load shared by everyone waiting for it: an ImageIdentifier plus a list of requesters,
 * each a context, listener and loadingId. Equality and hash depend only on the identifier, which
 * lets AsyncImageLoader find an equal request in its queues and merge requester lists. Adding
 * listeners and notifying both lock the object, so notifying never sees the list change through
 * these methods.
 */
package com.evvivo.tools.image;

import android.content.Context;
import android.graphics.Bitmap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImageRequestObject {

	public final ImageIdentifier iid;

	public final List<Requester> requesters;

	/**
	 * Starts with no requester, so one must be added before it is queued; otherwise it is dropped
	 * or lacks a context to load with.
	 */
	public ImageRequestObject(URL url, ImageLoadingStrategy type) {
		this.iid = new ImageIdentifier(type, url);
		this.requesters = new ArrayList<Requester>();
	}

	public ImageRequestObject(URL url, ImageLoadingStrategy type, Object loadingId, ImageLoadedListener imgListener, Context context) {
		this.iid = new ImageIdentifier(type, url);
		this.requesters = new ArrayList<Requester>();
		this.requesters.add(new Requester(context, imgListener, loadingId));
	}

	public ImageRequestObject(ImageIdentifier iid, Object loadingId, ImageLoadedListener imgListener, Context context) {
		this.iid = iid;
		this.requesters = new ArrayList<Requester>();
		this.requesters.add(new Requester(context, imgListener, loadingId));
	}

	public synchronized void addListener(ImageLoadedListener imgListener, Object loadingId, Context context) {
		this.requesters.add(new Requester(context, imgListener, loadingId));
	}

	/**
	 * The same Requester objects end up in both lists.
	 */
	public synchronized void addAllListener(ImageRequestObject rqo) {
		this.requesters.addAll(rqo.requesters);
	}

	/**
	 * Listeners run while this object's lock is held, each with its own loadingId.
	 */
	public synchronized void imageLoaded(Bitmap bm) {
		for (Requester requester : requesters) {
			requester.ill.imageLoaded(this.iid, requester.loadingId, bm);
		}
	}

	public synchronized void failure(Exception e) {
		for (Requester requester : requesters) {
			requester.ill.failure(e, this.iid, requester.loadingId);
		}
	}

	@Override
	public int hashCode() {
		// Gives 31 + iid hash, or 31 when iid is null.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.iid == null) ? 0 : this.iid.hashCode());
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
		if (getClass() != obj.getClass()) {
			return false;
		}
		ImageRequestObject other = (ImageRequestObject) obj;
		if (this.iid == null) {
			if (other.iid != null) {
				return false;
			}
		} else if (!this.iid.equals(other.iid)) {
			return false;
		}
		return true;
	}

	/**
	 * Non-static inner class, so each requester also keeps a reference to its enclosing request.
	 */
	public class Requester {

		public Context context;

		public ImageLoadedListener ill;

		public Object loadingId;

		public Requester(Context ctx, ImageLoadedListener ill, Object loadingId) {
			this.context = ctx;
			this.ill = ill;
			this.loadingId = loadingId;
		}

	}
}
