/*
 * Tracks one bid user on a map, redrawing their position and the stops of a request. onCreate
 * needs the static bidedUserObj set beforehand, and mRequestObj for the stops; without a user it
 * finishes at once, otherwise it requests the map asynchronously and starts a timer. onMapReady,
 * and each timer tick that sees a changed location, clear the map and call showMap. showMap places
 * the user marker, loads the request's places in the background and frames the camera. The timer
 * is cancelled in onDestroy.
 */
package com.belrilix.biddrivers.ui.activity;

import android.graphics.Color;
import android.os.Bundle;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.MyMath;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DeliveryMapActivity extends BaseActionBarActivity implements OnMapReadyCallback {

    /**
     * Set in onCreate so inner callbacks and other classes can reach the running screen.
     */
    public static DeliveryMapActivity instance = null;
    private GoogleMap googleMap;
    private Timer updateLocationTimer;
    private TimerTask updateLocationTimerTask;
    /**
     * Location object last drawn by the timer path; it starts null, so the first fetch that
     * returns a location counts as a change.
     */
    private ParseGeoPoint oldGeoPoint;

    /**
     * Must be assigned by the caller before this activity starts; replaced by the freshly fetched
     * user whenever the timer sees a changed location.
     */
    public static ParseUser bidedUserObj = null;
    /**
     * Request whose places are drawn as stops; passed to PlaceModel.GetLocations on every redraw.
     */
    public static ParseObject mRequestObj = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // With no user to track there is nothing to show, so the screen closes and returns before
        // the layout or the timer are set up.
        if (bidedUserObj == null) {
            finish();
            return;
        }

        SetTitle(R.string.Tracking, -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_delivery_map);
        MessageUtil.showToast(instance, R.string.CANCEL);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later through onMapReady; until then googleMap stays null, which the
        // timer callback checks before drawing.
        mapFragment.getMapAsync(this);

        startTimer();
    }

    @Override
    public void onMapReady(GoogleMap googleMapParam) {

        googleMap = googleMapParam;
        MapsInitializer.initialize(instance);
        // Clearing first keeps a redraw from stacking duplicate markers and polylines.
        googleMap.clear();
        showMap();
    }

    public void startTimer() {
        updateLocationTimer = new Timer();
        updateLocationTimerTask = new TimerTask() {

            @Override
            public void run() {
                // The timer runs on its own background thread, so the work is posted to the UI
                // thread, where map calls must happen; ticks after the activity starts finishing
                // are skipped.
                if (!isFinishing()) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {

                            String email = bidedUserObj.getUsername();
                            int type = bidedUserObj.getInt("type");
                            // Re-fetches the tracked user by the same email and type to read their
                            // latest lonLat.
                            UserModel.GetUserByEmailType(email, type, new UserListener() {
                                @Override
                                public void done(ParseUser objUser, String e) {
                                    if (e == null) {

                                        ParseGeoPoint gp = objUser.getParseGeoPoint("lonLat");
                                        // Redraws only when the fetched location object is not the
                                        // one stored last and the map is ready; a failed fetch
                                        // (non-null e) leaves the map as it is.
                                        if (gp != oldGeoPoint && googleMap != null) {
                                            bidedUserObj = objUser;
                                            oldGeoPoint = gp;
                                            googleMap.clear();
                                            showMap();
                                        }
                                    }
                                }
                            });
                        }
                    });
                }
            }
        };
        // First tick after 1000 ms, then one every 60000 ms, i.e. once a minute.
        updateLocationTimer.scheduleAtFixedRate(updateLocationTimerTask, 1000, 60000);
    }

    @Override
    protected void onDestroy() {
        if (updateLocationTimer != null) {
            // Cancelling stops the timer thread, so no new ticks are scheduled once the activity
            // is destroyed.
            updateLocationTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Draws the tracked user and the request's stops, then frames the camera on the user and this
     * device's last known position. The stops arrive asynchronously, so they can be added after
     * the camera update is prepared, and they are not part of the framed bounds.
     */
    private void showMap() {
        double lat, lon;
        // A user without lonLat gets no marker and is left out of the bounds.
        ParseGeoPoint curGeoPoint = bidedUserObj.getParseGeoPoint("lonLat");
        if (curGeoPoint != null) {
            lat = curGeoPoint.getLatitude();
            lon = curGeoPoint.getLongitude();
            // Anchor (0.5, 0.9) puts the position at the horizontal centre of the icon, 90% of the
            // way down.
            googleMap.addMarker(new MarkerOptions()
                    .position(new LatLng(lat, lon))
                    .snippet(bidedUserObj.getString("fullName"))
                    .anchor(0.5f, 0.9f)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red)));
        }

        // Device's own last position; it is always included in the bounds below.
        ParseGeoPoint myGeoPoint = UserModel.GetLastGeoPoint();

        // The progress dialog stays up until the places callback hides it, whatever the outcome.
        dlg_progress.show();
        PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
            @Override
            public void done(List<ParseObject> _placeObjs, String e) {
                dlg_progress.hide();
                if (e == null) {
                    PolylineOptions polylineOptions;
                    // Only one, two or three places are drawn; any other count, including zero,
                    // leaves just the user marker.
                    if (_placeObjs.size() == 1) {
                        ParseGeoPoint pgp1 = _placeObjs.get(0).getParseGeoPoint("lonLat");
                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(pgp1.getLatitude(), pgp1.getLongitude()))
                                .title("Stop1")
                                .anchor(0.5f, 0.875f)
                                .snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));
                    } else if (_placeObjs.size() == 2) {
                        ParseGeoPoint pgp1 = _placeObjs.get(0).getParseGeoPoint("lonLat");
                        ParseGeoPoint pgp2 = _placeObjs.get(1).getParseGeoPoint("lonLat");

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(pgp1.getLatitude(), pgp1.getLongitude()))
                                .title("Stop1")
                                .anchor(0.5f, 0.875f)
                                .snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(pgp2.getLatitude(), pgp2.getLongitude()))
                                .title("Stop2")
                                .anchor(0.5f, 0.875f)
                                .snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow2)));

                        // Two stops are joined by a single red segment 5 screen pixels wide.
                        polylineOptions = new PolylineOptions()
                                .add(new LatLng(pgp1.getLatitude(), pgp1.getLongitude()),
                                        new LatLng(pgp2.getLatitude(), pgp2.getLongitude()))
                                .width(5).color(Color.RED);
                        googleMap.addPolyline(polylineOptions);
                    } else if (_placeObjs.size() == 3) {
                        ParseGeoPoint pgp1 = _placeObjs.get(0).getParseGeoPoint("lonLat");
                        ParseGeoPoint pgp2 = _placeObjs.get(1).getParseGeoPoint("lonLat");
                        ParseGeoPoint pgp3 = _placeObjs.get(2).getParseGeoPoint("lonLat");

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(pgp1.getLatitude(), pgp1.getLongitude()))
                                .title("Stop1")
                                .anchor(0.5f, 0.875f)
                                .snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(pgp2.getLatitude(), pgp2.getLongitude()))
                                .title("Stop2")
                                .anchor(0.5f, 0.875f)
                                .snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow2)));

                        googleMap.addMarker(new MarkerOptions()
                                .position(new LatLng(pgp3.getLatitude(), pgp3.getLongitude()))
                                .title("Stop3")
                                .anchor(0.5f, 0.875f)
                                .snippet("")
                                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow3)));

                        // Repeating the first point closes the route into a triangle, Stop1 →
                        // Stop2 → Stop3 → Stop1.
                        polylineOptions = new PolylineOptions()
                                .add(new LatLng(pgp1.getLatitude(), pgp1.getLongitude()),
                                        new LatLng(pgp2.getLatitude(), pgp2.getLongitude()),
                                        new LatLng(pgp3.getLatitude(), pgp3.getLongitude()),
                                        new LatLng(pgp1.getLatitude(), pgp1.getLongitude()))
                                .width(5).color(Color.RED);
                        googleMap.addPolyline(polylineOptions);
                    }
                }
            }
        });

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        if (curGeoPoint != null) {
            LatLng curpoint = new LatLng(curGeoPoint.getLatitude(), curGeoPoint.getLongitude());
            builder.include(curpoint);
        }

        LatLng myPoint = new LatLng(myGeoPoint.getLatitude(), myGeoPoint.getLongitude());
        builder.include(myPoint);

        LatLngBounds latLngBounds = builder.build();
        // diff is 2000·√2/2 ≈ 1414.21, so an offset of diff in both directions has length √(diff²
        // + diff²) = 2000.
        Double diff = (2000.0 * Math.sqrt(2.0)) / 2;

        LatLng dCenter = latLngBounds.getCenter();
        // Adding points offset both ways from the centre keeps the bounds from collapsing when the
        // user and the device are at or near one spot; with both at the same point, the bounds
        // would otherwise be a single point.
        LatLng nePoint = MyMath.move(dCenter, diff, diff);
        LatLng swPoint = MyMath.move(dCenter, -diff, -diff);
        builder.include(nePoint);
        builder.include(swPoint);

        latLngBounds = builder.build();

        int padding = AppGlobals.padding; // offset from edges of the map in pixels
        // newLatLngBounds fits the whole bounds inside the map view, leaving padding pixels on
        // each edge.
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(latLngBounds, padding);

        // A newLatLngBounds update with padding can only be applied once the map has been laid
        // out, so it is applied from the first camera change callback instead of directly here.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition arg0) {
                // Move camera.
                googleMap.moveCamera(cu);
                // moveCamera jumps straight to the bounds, then animateCamera targets the same
                // update.
                googleMap.animateCamera(cu);
                // Remove listener to prevent position reset on camera move.
                googleMap.setOnCameraChangeListener(null);
            }
        });
    }
}
