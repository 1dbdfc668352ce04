package com.lorrodex.kgtalking.models;

import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.List;

/**
 * One walking route. coordinates holds the path as KML-style tuples "lon,lat[,alt]" separated by
 * white space; pois holds the comma-separated ids of the route's places.
 */
public class Route {
	private String id;
	private String name;
	private String desc;
	private String coordinates;
	private String pois;

	public Route(String id, String name, String desc) {
		// Empty coordinates give no waypoints, and empty pois give no places.
		this(id, name, desc, "", "");
	}

	public Route(String id, String name, String desc, String coordinates, String pois) {
		this.id = id;
		this.name = name;
		this.desc = desc;
		this.coordinates = coordinates;
		this.pois = pois;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getPois() {
		return pois;
	}

	/**
	 * The path points in the order stored, e.g. "20.91,44.01,0 20.92,44.02,0" gives
	 * (44.01, 20.91) then (44.02, 20.92).
	 */
	public List<GeoPoint> getWayPoint() {
		List<GeoPoint> points = new ArrayList<GeoPoint>();
		// Trimming and splitting on any white space accepts spaces and newlines. An empty string
		// yields one "" tuple, which is skipped.
		for (String tuple : coordinates.trim().split("\\s+")) {
			if (tuple.length() == 0)
				continue;
			String[] parts = tuple.split(",");
			// Longitude comes first in the tuple, but GeoPoint takes latitude first. Altitude is
			// dropped. A tuple without a comma, or one that is not a number, throws.
			points.add(new GeoPoint(Double.parseDouble(parts[1]), Double.parseDouble(parts[0])));
		}
		return points;
	}
}
