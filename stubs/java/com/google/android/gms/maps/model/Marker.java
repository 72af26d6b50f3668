// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker); Play services is absent here.
package com.google.android.gms.maps.model;

/** A marker placed on a GoogleMap, as its MarkerOptions describe it. */
public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** Test hook (not in the Maps API): the marker's image. */
    public BitmapDescriptor getIcon() {
        return options.getIcon();
    }
}
