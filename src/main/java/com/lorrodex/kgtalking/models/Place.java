package com.lorrodex.kgtalking.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One place (poi row): id, name, HTML description, position, altitude and the id of its image or
 * audio resource ("" when there is none). Distance in metres is set by PlaceList.updateDistances
 * and stays -1 until a location is known.
 */
public class Place {
	private String id;
	private String name;
	private String description;
	private double latitude;
	private double longitude;
	private double altitude;
	private String image_id;
	/**
	 * Negative means unknown. getDistanceFormated and DistanceComparator rely on this.
	 */
	private double distance = -1;

	public Place(String id, String name, String description, double latitude, double longitude, double altitude) {
		// An empty image id means the place has no image or audio resource.
		this(id, name, description, latitude, longitude, altitude, "");
	}

	public Place(String id, String name, String description, double latitude, double longitude, double altitude, String image_id) {
		this.id = id;
		this.name = name;
		this.description = description;
		this.latitude = latitude;
		this.longitude = longitude;
		this.altitude = altitude;
		this.image_id = image_id;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getAltitude() {
		return altitude;
	}

	public String getImage_id() {
		return image_id;
	}

	public double getDistance() {
		return distance;
	}

	public void setDistance(double distance) {
		this.distance = distance;
	}

	/**
	 * "350 m" below a kilometre, "1.2 km" from there on; "" while the distance is unknown.
	 */
	public String getDistanceFormated() {
		if (distance < 0)
			return "";
		// The check is made before rounding, so 999.6 gives "1000 m".
		if (distance < 1000)
			return Math.round(distance) + " m";
		// Uses the default locale: 1234 m gives "1.2 km" or "1,2 km".
		return String.format("%.1f km", distance / 1000);
	}

	/**
	 * The place as one entry of the "pois" array that the AR world's newData() reads.
	 */
	public JSONObject toWKTJSONObject() throws JSONException {
		JSONObject poi = new JSONObject();
		poi.put("id", id);
		poi.put("name", name);
		poi.put("description", description);
		poi.put("latitude", latitude);
		poi.put("longitude", longitude);
		poi.put("altitude", altitude);
		// Sent as -1 while unknown. The image id is not part of the entry.
		poi.put("distance", distance);
		return poi;
	}
}
