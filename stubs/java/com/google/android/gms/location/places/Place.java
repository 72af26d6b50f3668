// Stand-in for the Play services Places SDK (com.google.android.gms.location.places.Place); Play services is absent here.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/** A place found by id. */
public final class Place {
    private final LatLng latLng;

    Place(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }
}
