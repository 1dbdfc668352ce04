package com.lorrodex.kgtalking.helpers;

import com.lorrodex.kgtalking.models.Place;

import java.util.Comparator;

/**
 * Orders places by their last computed distance, nearest first.
 */
public class DistanceComparator implements Comparator<Place> {
	@Override
	public int compare(Place lhs, Place rhs) {
		// Unknown distances (-1) sort before every known one.
		return Double.compare(lhs.getDistance(), rhs.getDistance());
	}
}
