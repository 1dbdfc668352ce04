package com.lorrodex.kgtalking.helpers;

import android.location.Location;

public class GeoHelper {
	/**
	 * 
	 * @param loc1 (Location - reference)
	 * @param lat2 (latitude)
	 * @param long2 (longitude)
	 * @return distance (float) in m
	 */
	public static float getDistanceBetween(Location loc1, double lat2, double long2){
		// distanceBetween writes the result into a caller-supplied array; index 0 holds the
		// distance in metres.
		float [] distance = new float[1];
		Location.distanceBetween(loc1.getLatitude(), loc1.getLongitude(), lat2, long2, distance);
		return distance[0];
	}
}
