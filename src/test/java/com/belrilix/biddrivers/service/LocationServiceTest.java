/*
 * Follows location tracking from boot to shutdown under Robolectric. The test grants the location
 * permission, enables GPS and signs up a truck owner. It then sends the boot broadcast and runs
 * the service the receiver asked to start. A simulated GPS fix must reach both the LocationUtil
 * singleton and the user's lonLat on the backend. Turning GPS off must open ErrorGPSActivity, and
 * turning it back on must finish it. A second boot broadcast must start nothing.
 */
package com.belrilix.biddrivers.service;

import static com.belrilix.biddrivers.Backend.anywhere;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.user;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.ErrorGPSActivity;
import com.belrilix.biddrivers.util.LocationUtil;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starter starts LocationService after boot (once); the service keeps the position in
 * LocationUtil and on the user, and opens ErrorGPSActivity while GPS is off.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationServiceTest {

    @Test
    public void bootStartsTrackingThatFollowsPositionAndGps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the service starts, so it can register for updates.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ParseUser me = signUp(newEmail("tracked"), UserModel.TYPE_TRUCK_OWNER);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Runs the boot receiver so its service start is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the service is created and given one start
        // command here (flags 0, startId 1).
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);

        ParseGeoPoint here = anywhere();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(here.getLatitude());
        fix.setLongitude(here.getLongitude());
        // The fix carries the current time.
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        // Polls, since the fix is handled asynchronously.
        waitFor(() -> LocationUtil.getInstance().mCurrentLocation != null);
        assertEquals(here.getLatitude(), LocationUtil.getInstance().mCurrentLocation.getLatitude(), 1e-9);
        // Polls the backend row until the saved longitude matches the fix within 1e-9.
        waitFor(() -> {
            JSONObject point = user(me.getObjectId()).optJSONObject("lonLat");
            return point != null && Math.abs(point.getDouble("longitude") - here.getLongitude()) < 1e-9;
        });

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // Delivers the provider change, which should open the GPS error screen.
        shadowOf(Looper.getMainLooper()).idle();
        ErrorGPSActivity error = next(ErrorGPSActivity.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Re-enabling GPS finishes the error screen.
        assertTrue(error.isFinishing());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The first start was already popped, so null means the second boot queued nothing.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
