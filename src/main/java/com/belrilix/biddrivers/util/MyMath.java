package com.belrilix.biddrivers.util;

import com.google.android.gms.maps.model.LatLng;

/**
 * Geometry helpers on a spherical Earth.
 */
public class MyMath {

    public static final double EARTH_RADIUS = 6371009.0; // metres

    /**
     * The point northMetres north and eastMetres east of from (negative values go south/west).
     */
    public static LatLng move(LatLng from, double northMetres, double eastMetres) {
        double dLat = northMetres / EARTH_RADIUS;
        double dLon = eastMetres / (EARTH_RADIUS * Math.cos(Math.toRadians(from.latitude)));
        return new LatLng(from.latitude + Math.toDegrees(dLat), from.longitude + Math.toDegrees(dLon));
    }
}
