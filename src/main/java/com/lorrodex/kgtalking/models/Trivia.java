package com.lorrodex.kgtalking.models;

/**
 * One trivia line (poi_info row) of a place.
 */
public class Trivia {
	private String id;
	private String poi_id;
	private String text;

	/**
	 * poi_id is the id of the place this line belongs to.
	 */
	public Trivia(String id, String poi_id, String text) {
		this.id = id;
		this.poi_id = poi_id;
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
