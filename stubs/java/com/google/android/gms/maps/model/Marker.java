// Stand-in for Google Play services Maps (com.google.android.gms.maps.model.Marker); Play services is absent here.
package com.google.android.gms.maps.model;

/** A marker placed on a GoogleMap (a snapshot of its MarkerOptions). */
public final class Marker {
    private final LatLng position;
    private final String title;
    private final String snippet;
    private final BitmapDescriptor icon;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        icon = options.getIcon();
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    /** Test hook (not in the Maps API): the marker's image. */
    public BitmapDescriptor getIcon() {
        return icon;
    }
}
