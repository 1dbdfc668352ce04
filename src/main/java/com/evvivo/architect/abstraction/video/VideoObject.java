package com.evvivo.architect.abstraction.video;

/**
 * A video of the AR world: the id the world knows it by and the URI it plays from.
 */
public class VideoObject {

	/**
	 * Both fields are fixed at construction.
	 */
	private final long id;
	private final String uri;

	public VideoObject(final long id, final String uri) {
		this.id = id;
		this.uri = uri;
	}

	public long getId() {
		return id;
	}

	public String getUri() {
		return uri;
	}
}
