/*
 * Mutable pair of a description text and an osmdroid GeoPoint, both set through the setters from
 * the constructor.
 */
package com.lorrodex.kgtalking.models;

import org.osmdroid.util.GeoPoint;

public class Turn {
	private String desc;
	private GeoPoint point;

	public Turn(String desc, GeoPoint point) {
		setDesc(desc);
		setPoint(point);
	}
	
	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public void setPoint(GeoPoint point) {
		this.point = point;
	}

}
