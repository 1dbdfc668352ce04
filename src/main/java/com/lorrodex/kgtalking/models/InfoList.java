/*
 * Wrapper around an ArrayList of Info items; getList returns the live list, so changes through it
 * show in the count and getItem.
 */
package com.lorrodex.kgtalking.models;

import java.util.ArrayList;
import java.util.List;

public class InfoList {
	private ArrayList<Info> list = new ArrayList<Info>();
	
	public List<Info> getList() {
		return list;
	}

	public int getItemCount() {
		return list.size();
	}

	public void addItem( Info item ) {
		list.add(item);
	}

	public Info getItem( int position ) {
		return list.get( position );
	}
}
