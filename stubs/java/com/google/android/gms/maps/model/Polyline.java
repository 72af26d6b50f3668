// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Polyline); Play services is absent here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A polyline drawn on a GoogleMap, as its PolylineOptions describe it. */
public final class Polyline {
    private final PolylineOptions options;

    public Polyline(PolylineOptions options) {
        this.options = options;
    }

    public List<LatLng> getPoints() {
        return options.getPoints();
    }

    public float getWidth() {
        return options.getWidth();
    }

    public int getColor() {
        return options.getColor();
    }
}
