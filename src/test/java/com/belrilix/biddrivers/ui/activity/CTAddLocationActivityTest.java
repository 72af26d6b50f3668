/*
 * Runs the customer's stop picker with a Geocoder shadow in place of a geocoding service.
 * FakeGeocoder names a point after its coordinates and answers every search with one address at
 * the static found. The test opens the stops screen and picks stop 1 by a map tap and stop 2 by an
 * address search. done() presses Done and hands the picker's result back to the stops screen,
 * which then shows the name and stores the point in mLonLat.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.KeyEvent;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.parse.ParseGeoPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A stop chosen by a tap on the map and one found by an address search each come back to
 * the stops screen with their point and name.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CTAddLocationActivityTest.FakeGeocoder.class)
public class CTAddLocationActivityTest {

    /**
     * Static because the shadow has no reference to the test, and it must be set before a search
     * is typed.
     */
    static LatLng found;

    /** Geocoder without a service: a point is named after its coordinates; a search finds one address at {@link #found}. */
    @Implements(Geocoder.class)
    public static class FakeGeocoder {
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            // Locale.US fixes the decimal point, so the test can build the same name with the same
            // format and compare strings.
            address.setAddressLine(0, String.format(Locale.US, "Street at %.4f %.4f", latitude, longitude));
            return Collections.singletonList(address);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int maxResults) {
            Address address = new Address(Locale.US);
            // The stops screen shows these two lines joined by ", ", so a search for "Quay" yields
            // "Quay Road, Harbour Town".
            address.setAddressLine(0, name + " Road");
            address.setAddressLine(1, "Harbour Town");
            address.setLatitude(found.latitude);
            address.setLongitude(found.longitude);
            return Collections.singletonList(address);
        }
    }

    private static void done(CTLocationsActivity stops, CTAddLocationActivity add) {
        add.getSupportActionBar().getCustomView().findViewById(R.id.action_done).performClick();
        // Robolectric does not deliver an activity result by itself, so the picker's intent,
        // result code and result data are passed to the stops screen here.
        shadowOf(stops).receiveResult(add.getIntent(), shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
    }

    @Test
    public void mapTapAndAddressSearchGiveStops() throws Exception {
        // reverse geocodes finish in the order they were asked for
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ParseGeoPoint home = at(anywhere());
        signUp(newEmail("customer"), UserModel.TYPE_CLIENT);
        // This static request is set before the stops screen is built.
        CTLocationsActivity.mRequest = new TruckRequestModel();
        CTLocationsActivity stops = Robolectric.buildActivity(CTLocationsActivity.class).setup().get();

        stops.findViewById(R.id.layout_stop1).performClick();
        CTAddLocationActivity add = next(CTAddLocationActivity.class);
        GoogleMap map = map(add);
        // The picker starts with one marker, and the tap must move it rather than add a second.
        waitFor(() -> map.getMarkers().size() == 1);
        LatLng tap = new LatLng(home.getLatitude() + 0.01, home.getLongitude() - 0.01);
        map.click(tap);
        // For a tap 0.01 degree north and 0.01 west of home, the expected name is that point's
        // coordinates to four decimals, as the shadow's getFromLocation formats them.
        String tapName = String.format(Locale.US, "Street at %.4f %.4f", tap.latitude, tap.longitude);
        waitFor(() -> tapName.equals(add.atc_location.getText().toString()));
        assertEquals(tap, map.getMarkers().get(0).getPosition());
        done(stops, add);
        assertEquals(tapName, stops.txt_stop1.getText().toString());
        // Slot 0 of mLonLat holds stop 1, and it must match the tap within 1e-9.
        assertEquals(tap.latitude, stops.mLonLat[0].getLatitude(), 1e-9);
        assertEquals(tap.longitude, stops.mLonLat[0].getLongitude(), 1e-9);

        // The found point is 0.02 degree south and 0.02 east of home, set before the search so the
        // shadow returns it.
        found = new LatLng(home.getLatitude() - 0.02, home.getLongitude() + 0.02);
        stops.findViewById(R.id.layout_stop2).performClick();
        CTAddLocationActivity search = next(CTAddLocationActivity.class);
        GoogleMap searchMap = map(search);
        search.atc_location.requestFocus();
        search.atc_location.setText("Quay");
        // A single suggestion is expected, since the shadow returns one address.
        waitFor(() -> search.adapter.getCount() == 1);
        // the suggestion is chosen with the keyboard (a list selection needs non-touch mode)
        search.atc_location.showDropDown();
        // Idling the main looper lets the popup show before the key press.
        shadowOf(Looper.getMainLooper()).idle();
        // DPAD_DOWN selects the first suggestion, and performCompletion then takes the selected
        // item as the choice.
        search.atc_location.onKeyDown(KeyEvent.KEYCODE_DPAD_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        search.atc_location.performCompletion();
        // The single marker must move to the found address's point.
        waitFor(() -> searchMap.getMarkers().size() == 1 && found.equals(searchMap.getMarkers().get(0).getPosition()));
        done(stops, search);
        assertEquals("Quay Road, Harbour Town", stops.txt_stop2.getText().toString());
        // Slot 1 of mLonLat holds stop 2.
        assertEquals(found.latitude, stops.mLonLat[1].getLatitude(), 1e-9);
        assertEquals(found.longitude, stops.mLonLat[1].getLongitude(), 1e-9);
    }
}
