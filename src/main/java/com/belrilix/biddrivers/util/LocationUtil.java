package com.belrilix.biddrivers.util;

import android.location.Location;

/**
 * Holds the device's last known location (written by LocationService; null until the first fix).
 */
public class LocationUtil {

    private static LocationUtil instance;

    public Location mCurrentLocation = null;

    public static synchronized LocationUtil getInstance() {
        if (instance == null) {
            instance = new LocationUtil();
        }
        return instance;
    }
}
