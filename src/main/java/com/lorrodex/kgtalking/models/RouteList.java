/*
 * Ordered, growable list of Route items; addAll appends another RouteList's routes after the
 * current ones, and getList returns the live backing list.
 */
package com.lorrodex.kgtalking.models;

import java.util.ArrayList;
import java.util.List;

public class RouteList {
	private List<Route> list = new ArrayList<Route>();
	
	public RouteList() {}
	
	public List<Route> getList() {
		return list;
	}

	public int getItemCount() {
		return list.size();
	}

	public void addItem( Route route ) {
		list.add(route);
	}

	public Route getItem( int position ) {
		return list.get( position );
	}
	
	public void addAll(RouteList _list) {
		list.addAll(_list.getList());
	}
	
}
