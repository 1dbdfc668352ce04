/*
 * Key for one image: a loading strategy plus a URL. The hash is computed once in the constructor
 * and reused by equals and hashCode, so identifiers work as map keys in the cache and for request
 * matching.
 */
package com.evvivo.tools.image;

import java.net.URL;

public class ImageIdentifier {

	/**
	 * Codes 0 to 7 and 2001 have cases in ImageLoadingStrategy.instance; 100, 1000 and 2000 have
	 * none and make it throw.
	 */
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_MARKER = 1;
	public static final int TYPE_MARKER_SELECTED = 2;
	public static final int TYPE_ICON = 3;
	public static final int TYPE_LOGO = 4;
	public static final int TYPE_THUMBNAIL = 5;
	public static final int TYPE_DASHBOARD_ICON = 6;
	public static final int TYPE_MARKER_MAP = 7;
	public static final int TYPE_ADIMAGE = 100;
	public static final int TYPE_ORIGSIZE = 1000;
	@SuppressWarnings("WeakerAccess")
	public static final int TYPE_ARGB = 2000;
	public static final int TYPE_ARGB_ARCHITECT = 2001;

	public final ImageLoadingStrategy type;
	public final URL url;
	private final int hash;

	public ImageIdentifier(ImageLoadingStrategy type, URL url) {
		this.type = type;
		this.url = url;
		// Both fields are final, so the cached hash stays valid. type must be non-null, while url
		// may be null.
		this.hash = this.computeHash();
	}

	private int computeHash() {
		final int prime = 31;
		int result = 1;
		result = prime * result + type.hashCode();
		// A null url contributes 0, giving 31 * (31 + type hash).
		result = prime * result + (url == null ? 0 : url.hashCode());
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
		ImageIdentifier other = (ImageIdentifier) obj;
		// Equal hashes alone are not enough: strategy and url must match too.
		return hash == other.hashCode() && type.equals(other.type) && (url == null ? other.url == null : url.equals(other.url));
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public String toString() {
		StringBuilder out = new StringBuilder();
		return out.append("ImageIdentifier_[type=").append(type).append("_url=").append(url).append("]").toString();
	}

}
