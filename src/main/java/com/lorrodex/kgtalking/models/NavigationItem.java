/*
 * Plain holder for one navigation entry: a type (TYPE_NORMAL or TYPE_HEADER), its text and an int
 * drawable.
 */
package com.lorrodex.kgtalking.models;

public class NavigationItem {
	
	public int type;
	public String text;
	public int drawable;
	
	static public int TYPE_NORMAL = 1;
	static public int TYPE_HEADER = 2;
	
	public NavigationItem() { }
	
	public NavigationItem( int type, String text, int drawable ){
		this.type = type;
		this.text = text;
		this.drawable = drawable;
	}
	
}
