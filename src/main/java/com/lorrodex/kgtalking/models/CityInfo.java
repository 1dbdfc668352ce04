package com.lorrodex.kgtalking.models;

/**
 * One info page shown while a city downloads.
 */
public class CityInfo {
	private String title;
	private String description;

	/**
	 * Both values are set only here and never change.
	 */
	public CityInfo(String title, String description) {
		this.title = title;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}
}
