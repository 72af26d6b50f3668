/*
 * Tracks the device position in a sticky service. onCreate registers one listener for GPS updates,
 * and for network updates too when that provider is on, each at most every 10 s or 10 m. Each fix
 * goes to the shared LocationUtil object and to UserModel.UpdateLocation. When GPS is switched on
 * or off, ErrorGPSActivity is closed or opened. onDestroy unregisters the listener and clears the
 * static flag that isRunning reports.
 */
package com.belrilix.biddrivers.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.ErrorGPSActivity;
import com.belrilix.biddrivers.util.LocationUtil;
import com.parse.ParseGeoPoint;

/**
 * Keeps the device's position: stores each fix in LocationUtil and on the signed-in user, and opens
 * ErrorGPSActivity while GPS is off.
 */
public class LocationService extends Service {

    private static final long MIN_TIME = 10000;      // ms between updates
    private static final float MIN_DISTANCE = 10;    // metres between updates

    /**
     * The flag is static so callers can check it without binding. onCreate sets it and onDestroy
     * clears it.
     */
    private static boolean running = false;

    private LocationManager mLocationManager;

    public static boolean isRunning() {
        return running;
    }

    /**
     * One listener instance is registered for both providers, so the single removeUpdates call in
     * onDestroy drops both registrations.
     */
    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            LocationUtil.getInstance().mCurrentLocation = location;
            UserModel.UpdateLocation(new ParseGeoPoint(location.getLatitude(), location.getLongitude()));
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                ErrorGPSActivity.CloseMe();
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                ErrorGPSActivity.OpenMe();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        requestUpdates();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it has been killed, and the
        // new instance's onCreate registers the listener again.
        return START_STICKY;
    }

    private void requestUpdates() {
        try {
            // GPS is requested even while it is off, so that provider changes still reach this
            // listener; the network provider is added only if it is enabled at this moment.
            mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME, MIN_DISTANCE, mListener);
            if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME, MIN_DISTANCE, mListener);
            }
        } catch (SecurityException e) {
            // location permission not granted yet
            e.printStackTrace();
        }
        // This check sits outside the try, so the GPS screen still opens when a request above
        // failed for lack of permission.
        if (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            ErrorGPSActivity.OpenMe();
        }
    }

    @Override
    public void onDestroy() {
        running = false;
        mLocationManager.removeUpdates(mListener);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
