/*
 * Map overlay that draws the user's position as a dot image, optionally with a translucent
 * accuracy circle under it and an angel image above it. setLocation stores the Location for its
 * accuracy and passes it on as the GeoPoint that draw projects to screen pixels. Each image is
 * anchored on that pixel point and counter-rotated by the map orientation so it stays upright on
 * screen.
 */
package com.lorrodex.kgtalking.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

import com.lorrodex.kgtalking.R;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.SimpleLocationOverlay;

public class MyMapLocation extends SimpleLocationOverlay {
	private Bitmap angel;
	private Bitmap dot;
	private Matrix angelMatrix;
	private Matrix dotMatrix;
	private boolean drawAngel;
	private boolean drawAccuracy;
	private Paint mCirclePaint;
	private Paint paint;
	private Location currLocation;
	private Context mContext;

	public MyMapLocation(Context ctx) {
		super(ctx);

		mContext = ctx;
		angelMatrix = new Matrix();
		dotMatrix = new Matrix();
		drawAngel = false;
		drawAccuracy = false;

		angel = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.map_angel).copy( Bitmap.Config.ARGB_8888 , true);
		dot = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_maps_indicator_current_position).copy( Bitmap.Config.ARGB_8888 , true);

		paint = new Paint();
		paint.setColor( Color.BLUE );
		paint.setAntiAlias( true );

		mCirclePaint = new Paint();
		mCirclePaint.setColor(Color.BLUE);
		mCirclePaint.setAntiAlias(true);
	}

	@Override
	public void draw(Canvas c, MapView osmv, boolean shadow) {
		Point mMapCoords = new Point();
		GeoPoint myLocation = this.getMyLocation();
		osmv.getProjection().toPixels(myLocation, mMapCoords);
		// Needs a Location from setLocation first, since it reads currLocation's accuracy in
		// metres and converts it to pixels at the equator scale.
		if ( drawAccuracy ) {
			float radius = osmv.getProjection().metersToEquatorPixels( currLocation.getAccuracy() );
			// The same circle is drawn twice: a fill at alpha 10 and an outline at alpha 50, both
			// out of 255.
			mCirclePaint.setAlpha( 10 );
			mCirclePaint.setStyle( Paint.Style.FILL);
			c.drawCircle( mMapCoords.x, mMapCoords.y, radius, mCirclePaint );
			mCirclePaint.setAlpha( 50 );
			mCirclePaint.setStyle( Paint.Style.STROKE );
			c.drawCircle( mMapCoords.x, mMapCoords.y, radius, mCirclePaint );
		}
		angelMatrix.reset();
		if (drawAngel) { 
			// Anchors the angel's bottom-centre on the point: a 40 by 60 image is shifted by (-20,
			// -60), so it stands above the location, then it is rotated and moved there.
			angelMatrix.postTranslate( -angel.getWidth()/2,-angel.getHeight());
			angelMatrix.postRotate( -osmv.getMapOrientation() );
			angelMatrix.postTranslate( mMapCoords.x, mMapCoords.y);
			c.drawBitmap(angel, angelMatrix, paint);
		}

		dotMatrix.reset();
		//first translate from global coords to local image coords
		dotMatrix.postTranslate( -dot.getWidth()/2,  -dot.getHeight()/2 );
		//now rotate, according to map orientation
		dotMatrix.postRotate( -osmv.getMapOrientation() );
		//now translate to current pixels location on map
		dotMatrix.postTranslate( mMapCoords.x, mMapCoords.y );
		c.drawBitmap( dot, dotMatrix, paint );
	}

	public void setDrawAngel(boolean val){
		drawAngel = val;
	}

	public void setDrawAccuracy(boolean val) {
		drawAccuracy = val;
	}

	/**
	 * Keeps the Location for accuracy drawing and sets the overlay's GeoPoint through the
	 * inherited setLocation overload.
	 */
	public void setLocation(Location loc){
		currLocation = loc;
		setLocation(new GeoPoint(loc));
	}
}
