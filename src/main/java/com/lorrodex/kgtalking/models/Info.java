package com.lorrodex.kgtalking.models;

/**
 * One useful-info entry (info row: _id, title, description).
 */
public class Info {
	private String id;
	private String title;
	private String description;

	/**
	 * The values are set only here and never change.
	 */
	public Info(String id, String title, String description) {
		this.id = id;
		this.title = title;
		this.description = description;
	}
}
