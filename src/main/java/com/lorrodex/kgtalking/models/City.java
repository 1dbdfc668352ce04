/*
 * Holds one downloadable city as read from data.txt: its names, the database and version-file URLs
 * and its size as text, plus its info pages. The info pages are set after construction and stay
 * null until setInfo is called.
 */
package com.lorrodex.kgtalking.models;

import java.util.List;

/**
 * A downloadable city from data.txt: database url, version file url, size in MB and info pages.
 */
public class City {
	private String name;
	private String short_name;
	private String url;
	private String version_url;
	private String size;
	private List<CityInfo> info;

	public City(String name, String short_name, String url, String version_url, String size) {
		this.name = name;
		this.short_name = short_name;
		this.url = url;
		this.version_url = version_url;
		this.size = size;
	}

	public String getShort_name() {
		return short_name;
	}

	public String getUrl() {
		return url;
	}

	public String getVersion_url() {
		return version_url;
	}

	public String getSize() {
		return size;
	}

	public List<CityInfo> getInfo() {
		return info;
	}

	public void setInfo(List<CityInfo> info) {
		this.info = info;
	}
}
