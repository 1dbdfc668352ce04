/*
 * Ordered, growable list of Place items that can be merged with another PlaceList and refreshed
 * with distances from a given location.
 */
package com.lorrodex.kgtalking.models;

import android.location.Location;

import com.lorrodex.kgtalking.helpers.GeoHelper;

import java.util.ArrayList;
import java.util.List;

public class PlaceList {
	private List<Place> list = new ArrayList<Place>();
	
	public PlaceList() {}
	
	public PlaceList(boolean newPlace) {}
	
	public List<Place> getList() {
		return list;
	}

	public int getItemCount() {
		return list.size();
	}

	public void addItem( Place place ) {
		list.add(place);
	}

	public Place getItem( int position ) {
		return list.get( position );
	}
	
	public void addAll(PlaceList _list) {
		list.addAll(_list.getList());
	}
	
	/**
	 * Overwrites every place's distance with GeoHelper's distance from currentLocation to that
	 * place's latitude and longitude; an empty list changes nothing.
	 */
	public void updateDistances( Location currentLocation ) {
		for ( int i = 0 ; i < list.size() ; i++ ) {
			double distance = GeoHelper.getDistanceBetween( currentLocation, list.get(i).getLatitude(), list.get(i).getLongitude());
			list.get(i).setDistance(distance);
		}
	}
}
