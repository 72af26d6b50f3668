/*
 * Lets the user pick a point on a map, by tapping it or by choosing a Places autocomplete
 * suggestion, and hands its coordinates and a place name back to the caller. onCreate builds a
 * GoogleApiClient for the Places geo data API, attaches the autocomplete adapter to the text field
 * and requests the map asynchronously. onMapReady then starts from the user's last stored geo
 * point. Map taps and suggestion picks both update mTargetLatLng and call gotoTargetPoint, which
 * redraws one marker and moves the camera; map taps also fill the text field with a looked-up
 * name. The done action returns latitude, longitude and locationName as the result.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Toast;

import com.belrilix.biddrivers.AppConstant;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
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
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.util.BaseTask;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.DeviceUtil;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.Locale;

public class CTAddLocationActivity extends BaseActionBarActivity implements View.OnClickListener, OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener
{
    /**
     * Set in onCreate and used as the Context in onMapReady and onClick.
     */
    public static CTAddLocationActivity instance = null;
    GoogleApiClient mGoogleApiClient;
    PlaceAutocompleteAdapter adapter;
    AutoCompleteTextView atc_location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle(R.string.Add_location, -1);
        ShowActionBarIcons(true, R.id.action_back, R.id.action_done);
        setContentView(R.layout.activity_ct_add_location);

        // enableAutoManage ties connecting and disconnecting the client to this activity's
        // lifecycle under client id 0, and reports connection failures to onConnectionFailed here.
        mGoogleApiClient = new GoogleApiClient.Builder(this).enableAutoManage(this, 0, this).addApi(Places.GEO_DATA_API).build();
        atc_location = (AutoCompleteTextView) findViewById(R.id.atc_location);
        atc_location.setOnItemClickListener(mAutocompleteClickListener);
        // The client and the bounds constant below go to the adapter with a null last argument;
        // the adapter supplies the suggestions the field shows.
        adapter = new PlaceAutocompleteAdapter(this, mGoogleApiClient, BOUNDS_GREATER_SYDNEY, null);
        atc_location.setAdapter(adapter);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    /**
     * Southwest corner first, then northeast, as LatLngBounds requires.
     */
    private static final LatLngBounds BOUNDS_GREATER_SYDNEY =  new LatLngBounds(new LatLng(-34.041458, 150.790100), new LatLng(-33.682247, 151.383362));
    private GoogleMap googleMap;

    /**
     * The currently chosen point, read by gotoTargetPoint and by the done action; it stays null
     * until onMapReady assigns it.
     */
    LatLng mTargetLatLng;
    MarkerOptions mUserMarker;

    /**
     * Called when the map is ready.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        googleMap.getUiSettings().setZoomControlsEnabled(false);
        // BitmapDescriptorFactory, used for the marker icons below, needs the Maps library
        // initialized first.
        MapsInitializer.initialize(instance);

        //
        // Register Map Event
        //
        if (googleMap != null) {
            // A tap makes the tapped point the target, starts a name lookup for it and moves the
            // marker and camera there.
            googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng point) {
                    mTargetLatLng = point;
                    showLocationName(mTargetLatLng.latitude, mTargetLatLng.longitude);
                    gotoTargetPoint();
                }
            });
        }

        //
        // Show first location on map
        //
        ParseGeoPoint lonLat = UserModel.GetLastGeoPoint();
        LatLng latLngOfUser = new LatLng(lonLat.getLatitude(), lonLat.getLongitude());
        // This first lookup's result is not written to the field: isFirst starts false, so
        // onTaskResult only flips it to true, and only later lookups fill the text.
        showLocationName(latLngOfUser.latitude, latLngOfUser.longitude);

        mUserMarker = new MarkerOptions()
                .position(latLngOfUser)
                .title(ParseUser.getCurrentUser().getString("fullName"));
        mUserMarker.snippet(getLatLngString(latLngOfUser));
        mUserMarker.icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red));

        // The user's position becomes the initial target, so done works before any tap or search.
        mTargetLatLng = latLngOfUser;
        if (googleMap != null) {
            googleMap.clear();
            googleMap.addMarker(mUserMarker);
            gotoTargetPoint();
        }
    }

    /**
     * Done puts latitude, longitude and locationName into a RESULT_OK intent, hides the keyboard,
     * then leaves through myBack.
     */
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.action_done:
                Intent intent = new Intent();
                intent.putExtra(AppConstant.EK_LATITUDE, mTargetLatLng.latitude);
                intent.putExtra(AppConstant.EK_LONGITUDE, mTargetLatLng.longitude);
                intent.putExtra(AppConstant.EK_DATA, locationName);
                setResult(RESULT_OK, intent);
                CommonUtil.hideKeyboard(instance, atc_location);
                myBack();
                break;
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e("##### PaAddLocationActivity #####", "Could not connect to Google API Client: Error " + connectionResult.getErrorCode());
    }

    /**
     * Longitude is formatted before latitude, with three decimals in the default locale; lon
     * 151.2093 and lat -33.8688 give "Lon:151.209, Lat:-33.869".
     */
    private String getLatLngString(LatLng position) {
        return String.format(Locale.getDefault(),
                "Tap here to get Location name and Geolocation\nLon:%.3f, Lat:%.3f",
                position.longitude, position.latitude);
    }

    /**
     * locationName is copied from the field before the lookup started by a tap has returned. So it
     * may hold the previous text until onTaskResult overwrites it.
     */
    private void gotoTargetPoint() {
        locationName = atc_location.getText().toString();
        float currentZoom = googleMap.getCameraPosition().zoom;

        CameraPosition.Builder builder = new CameraPosition.Builder()
                .target(mTargetLatLng);
        // Keeps the user's zoom when it is above 12, otherwise zooms to 12; a current zoom of 8
        // becomes 12 and 15 stays 15.
        CameraPosition cameraPosition = builder.zoom(currentZoom > 12 ? currentZoom : 12).build();
        // Clearing first leaves exactly one marker on the map, at the new target.
        googleMap.clear();
        // The anchor puts the tapped point at the icon's horizontal centre, seven eighths of the
        // way down.
        googleMap.addMarker(new MarkerOptions()
                .position(new LatLng(mTargetLatLng.latitude, mTargetLatLng.longitude))
                .title("Stop")
                .anchor(0.5f, 0.875f)
                .snippet("")
                .icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_red)));
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    private void showLocationName(final double latitude, final double longitude) {
        // The work is handed to BaseTask: onTaskRunning returns DeviceUtil.getLocationName for the
        // given coordinates and onTaskResult receives that value.
        BaseTask.run(new BaseTask.TaskListener() {
            @Override
            public void onTaskPrepare(int TaskCode, Object data) {
            }

            @Override
            public Object onTaskRunning(int TaskCode, Object data) {
                return DeviceUtil.getLocationName(latitude, longitude);
            }

            @Override
            public void onTaskProgress(int TaskCode, Object... values) {
            }

            @Override
            public void onTaskResult(int TaskCode, Object result) {
                // A null result leaves the field and locationName unchanged.
                if (result != null) {
                    // The first non-null result is skipped. If the initial lookup returned null,
                    // isFirst is still false and the next non-null result is the one skipped
                    // instead.
                    if (!isFirst)
                        isFirst = true;
                    else {
                        atc_location.setText(((String) result).trim());
                        locationName = (String) result;
                    }
                    // setText makes the AutoCompleteTextView filter and possibly show its
                    // suggestions. Posting the dismiss to the handler closes that dropdown after
                    // the text change has been processed.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            atc_location.dismissDropDown();
                        }
                    });
                }
            }

            @Override
            public void onTaskCancelled(int TaskCode) {
            }
        });
    }

    //
    // When search location
    //
    private boolean isFirst = false;
    /**
     * Returned as EK_DATA; starts empty and is filled by gotoTargetPoint or by a lookup result.
     */
    private String locationName = "";

    /**
     * Picking a suggestion fetches that place's details by id. The result goes to
     * mUpdatePlaceDetailsCallback, and a toast echoes the suggestion's primary text.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            final AutocompletePrediction item = adapter.getItem(position);
            final String placeId = item.getPlaceId();
            final CharSequence primaryText = item.getPrimaryText(null);
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi.getPlaceById(mGoogleApiClient, placeId);
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            Toast.makeText(getApplicationContext(), "Clicked: " + primaryText, Toast.LENGTH_SHORT).show();
        }
    };

    private ResultCallback<PlaceBuffer>  mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            // The PlaceBuffer is released on every path, including this failure path, as the
            // Places API requires.
            if (!places.getStatus().isSuccess()) {
                places.release();
                return;
            }
            // Only the first place is used. The target moves only once the map is ready, and no
            // name lookup runs, so locationName comes from the field text in gotoTargetPoint.
            if (places.getCount() > 0) {
                final Place place = places.get(0);
                if (place != null) {
                    if (googleMap != null) {
                        mTargetLatLng = place.getLatLng();
                        gotoTargetPoint();
                    }
                }
            }
            places.release();
        }
    };
}
