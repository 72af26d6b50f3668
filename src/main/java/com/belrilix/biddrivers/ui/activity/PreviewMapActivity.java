/*
 * Shows a map preview of a request's route. The user's last known position is a green marker, up
 * to three stops fetched for the request are numbered yellow markers, and a red loop runs from the
 * user through the stops and back. The caller stores the request in the static mRequestObj before
 * launch. onCreate asks the map fragment for its map asynchronously, and onMapReady clears the map
 * and calls showMap. showMap draws the user marker at once, starts the stop fetch, and sets up a
 * camera move that fires on the first camera change, so the framing does not wait for the stops to
 * load.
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
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.util.MyMath;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.List;

public class PreviewMapActivity extends BaseActionBarActivity implements OnMapReadyCallback {

    /**
     * Set to the live activity in onCreate, so callbacks and MapsInitializer can reach a Context.
     */
    public static PreviewMapActivity instance = null;

    /**
     * Request whose stops are previewed; it must be set before this activity starts, because
     * showMap passes it straight to PlaceModel.GetLocations.
     */
    public static ParseObject mRequestObj;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        SetTitle(R.string.Preview, -1);
        ShowActionBarIcons(true, R.id.action_back);
        
        setContentView(R.layout.activity_preview_map);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // Drawing waits for onMapReady; googleMap stays null until then, so showMap cannot run
        // earlier.
        mapFragment.getMapAsync(this);
    }

    /**
     * Assigned only in onMapReady, then used by showMap and by its fetch and camera callbacks.
     */
    private GoogleMap googleMap;
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // Initializes the map services so that BitmapDescriptorFactory can build the marker icons
        // in showMap.
        MapsInitializer.initialize(instance);
        // Removes any markers and lines already on the map before anything is drawn.
        googleMap.clear();

        showMap();
    }

    private void showMap() {
        // Final so the fetch callback can use it; the user's position is both the start and the
        // end of the route.
        final ParseGeoPoint currPoint = UserModel.GetLastGeoPoint();

        // An anchor of 0.5, 0.875 sets the point near the bottom centre of the icon, so the pin
        // tip sits on the location; every marker here uses it.
        googleMap.addMarker(new MarkerOptions().
                position(new LatLng(currPoint.getLatitude(), currPoint.getLongitude())).
                title("I am here").
                anchor(0.5f, 0.875f).
                snippet("").
                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_green)));

        // The progress dialog stays up until the stop list arrives, whether or not the fetch
        // failed.
        dlg_progress.show();
        PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objs, String error) {
                dlg_progress.hide();
                // On error nothing beyond the user marker is drawn, and the error text is not
                // shown.
                if (error == null) {
                    ParseGeoPoint point1 , point2, point3;
                    PolylineOptions polylineOptions = null;
                    // Only one, two or three stops are drawn. An empty list, or more than three
                    // stops, leaves polylineOptions null, so no stop markers or line appear. Each
                    // stop's position is read from its lonLat field.
                    if (objs.size() == 1) {
                        point1 = objs.get(0).getParseGeoPoint("lonLat");
                        googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(point1.getLatitude(), point1.getLongitude())).
                                title("Stop1").
                                anchor(0.5f, 0.875f).
                                snippet("").
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));

                        // The line starts and ends at the user's position to make a closed loop;
                        // with one stop the path is user, Stop1, user.
                        polylineOptions = new PolylineOptions()
                                .add(
                                        new LatLng(currPoint.getLatitude(), currPoint.getLongitude()),
                                        new LatLng(point1.getLatitude(), point1.getLongitude()),
                                        new LatLng(currPoint.getLatitude(), currPoint.getLongitude())
                                )
                                .width(5)
                                .color(Color.RED);

                    } else if (objs.size() == 2) {
                        point1 = objs.get(0).getParseGeoPoint("lonLat");
                        point2 = objs.get(1).getParseGeoPoint("lonLat");
                        googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(point1.getLatitude(), point1.getLongitude())).
                                title("Stop1").
                                anchor(0.5f, 0.875f).
                                snippet("").
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));
                        googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(point2.getLatitude(), point2.getLongitude())).
                                title("Stop2").
                                anchor(0.5f, 0.875f).
                                snippet("").
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow2)));

                        // Two stops give four vertices: user, Stop1, Stop2, user, with stops
                        // joined in the order the list returns them.
                        polylineOptions = new PolylineOptions()
                                .add(
                                        new LatLng(currPoint.getLatitude(), currPoint.getLongitude()),
                                        new LatLng(point1.getLatitude(), point1.getLongitude()),
                                        new LatLng(point2.getLatitude(), point2.getLongitude()),
                                        new LatLng(currPoint.getLatitude(), currPoint.getLongitude())
                                )
                                .width(5)
                                .color(Color.RED);

                    } else if (objs.size() == 3) {
                        point1 = objs.get(0).getParseGeoPoint("lonLat");
                        point2 = objs.get(1).getParseGeoPoint("lonLat");
                        point3 = objs.get(2).getParseGeoPoint("lonLat");
                        googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(point1.getLatitude(), point1.getLongitude())).
                                title("Stop1").
                                anchor(0.5f, 0.875f).
                                snippet("").
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow1)));
                        googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(point2.getLatitude(), point2.getLongitude())).
                                title("Stop2").
                                anchor(0.5f, 0.875f).
                                snippet("").
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow2)));
                        googleMap.addMarker(new MarkerOptions().
                                position(new LatLng(point3.getLatitude(), point3.getLongitude())).
                                title("Stop3").
                                anchor(0.5f, 0.875f).
                                snippet("").
                                icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_yellow3)));

                        polylineOptions = new PolylineOptions()
                                .add(
                                        new LatLng(currPoint.getLatitude(), currPoint.getLongitude()),
                                        new LatLng(point1.getLatitude(), point1.getLongitude()),
                                        new LatLng(point2.getLatitude(), point2.getLongitude()),
                                        new LatLng(point3.getLatitude(), point3.getLongitude()),
                                        new LatLng(currPoint.getLatitude(), currPoint.getLongitude())
                                )
                                .width(5)
                                .color(Color.RED);

                    }
                    // Null when the stop count fell outside one to three.
                    if (polylineOptions != null) {
                        googleMap.addPolyline(polylineOptions);
                    }
                }
            }
        });


        // A bounds built from the single user point has that point as its centre, so center below
        // equals the user's position.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(new LatLng(currPoint.getLatitude(), currPoint.getLongitude()));
        LatLngBounds bounds = builder.build();

        // The offset is 2000·√2/2 ≈ 1414.2 in each direction. If MyMath.move treats its two
        // offsets as perpendicular distances, each corner is 1414.2·√2 = 2000 from the centre,
        // giving a fixed-size square around the user.
        Double length = 2000*Math.sqrt(2)/2;
        LatLng center = bounds.getCenter();
        LatLng northeast = MyMath.move(center, length, length);
        LatLng southwest = MyMath.move(center, -length, -length);
        builder.include(northeast);
        builder.include(southwest);
        // Rebuilding after adding both corners gives the final box; the stops are not part of it.
        bounds = builder.build();

        // The padding is the inset in pixels that newLatLngBounds keeps between the box and the
        // map edges.
        int padding = AppGlobals.padding;
        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);

        // The camera update runs on the first camera change rather than at once. The listener then
        // removes itself, so later pans by the user are not reset.
        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // moveCamera jumps to the box, and animateCamera then targets the same box.
                googleMap.moveCamera(cu);
                googleMap.animateCamera(cu);
                googleMap.setOnCameraChangeListener(null);
            }
        });



    }

}
