package com.lorrodex.kgtalking.models;

import java.util.List;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

import static org.junit.Assert.*;

/** The coordinates column as KML writes it: tuples split by any white space, altitude optional. */
public class RouteTest {

    @Test
    public void wayPointsKeepTheirOrderAcrossAnyWhiteSpace() {
        // KML gives longitude before latitude, and GeoPoint takes latitude first, so each pair
        // comes back swapped.
        List<GeoPoint> points = new Route("1", "Walk", "", "\n  20.9171,44.0139,0\n\t20.9162,44.0144   20.8945,44.024,205\n", "1,2").getWayPoint();
        assertEquals(3, points.size());
        assertEquals(new GeoPoint(44.0139, 20.9171), points.get(0));
        assertEquals(new GeoPoint(44.0144, 20.9162), points.get(1));
        assertEquals(new GeoPoint(44.024, 20.8945), points.get(2));
        // Built without a coordinates string, a route has no way points.
        assertTrue(new Route("2", "Empty", "").getWayPoint().isEmpty());
    }
}
