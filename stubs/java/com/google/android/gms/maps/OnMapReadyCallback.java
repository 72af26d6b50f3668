// Stand-in for Google Play services Maps (com.google.android.gms.maps.OnMapReadyCallback); Play services is absent here.
package com.google.android.gms.maps;

/** Receives the GoogleMap of a SupportMapFragment. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
