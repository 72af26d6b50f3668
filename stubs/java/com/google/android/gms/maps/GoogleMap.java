// Stand-in for Google Play services Maps (com.google.android.gms.maps.GoogleMap); Play services is absent here.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map without a renderer: it keeps the markers, polylines, camera and listeners it is given.
 * Camera changes are reported to the OnCameraChangeListener on the main looper, as the real map does
 * after a move. Test hooks: {@link #getMarkers()}, {@link #getPolylines()}, {@link #click(LatLng)}.
 */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2).build();
    private OnCameraChangeListener onCameraChangeListener;
    private OnMapClickListener onMapClickListener;

    GoogleMap() {
    }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position != null ? update.position : fit(update.bounds);
        handler.post(() -> {
            if (onCameraChangeListener != null)
                onCameraChangeListener.onCameraChange(cameraPosition);
        });
    }

    /** Moves at once (there is nothing to animate); the listener hears of it like a move. */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        onCameraChangeListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    /** Test hook (not in the Maps API): the markers on the map, oldest first. */
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(markers);
    }

    /** Test hook (not in the Maps API): the polylines on the map, oldest first. */
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(polylines);
    }

    /** Test hook (not in the Maps API): a tap on the map at the given point. */
    public void click(LatLng point) {
        if (onMapClickListener != null)
            onMapClickListener.onMapClick(point);
    }

    /** Centre of the bounds, zoomed so that their larger span fills a 256-unit tile (padding is not modelled). */
    private static CameraPosition fit(LatLngBounds bounds) {
        double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
        if (lngSpan < 0)
            lngSpan += 360;
        double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
        double zoom = Math.min(Math.log(360 / lngSpan), Math.log(180 / latSpan)) / Math.log(2);
        return new CameraPosition.Builder().target(bounds.getCenter()).zoom((float) Math.max(2, Math.min(21, zoom))).build();
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }
}
