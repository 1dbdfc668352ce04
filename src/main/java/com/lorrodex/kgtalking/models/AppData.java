package com.lorrodex.kgtalking.models;

import java.util.List;

/**
 * One language entry of data.txt with its cities.
 */
public class AppData {
	private String lang;
	private String name;
	/**
	 * Null until setCities is called.
	 */
	private List<City> cities;

	public AppData(String lang, String name) {
		this.lang = lang;
		this.name = name;
	}

	public List<City> getCities() {
		return cities;
	}

	public void setCities(List<City> cities) {
		this.cities = cities;
	}
}
