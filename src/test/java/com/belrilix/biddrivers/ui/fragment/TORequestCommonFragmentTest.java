/*
 * Checks the distance the bid detail screen shows for a request. A client posts a two-stop and a
 * three-stop request, and a truck owner is created at the point "here". The expected text is the
 * sum of the legs from that point through each stop and back, to two decimals, in the unit
 * RADIUS_UNIT selects.
 */
package com.belrilix.biddrivers.ui.fragment;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.TOHomeBidNowDetailActivity;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The distance a truck owner sees for a request: the closed trip from the owner's position through
 * the stops and back, in the owner's unit.
 */
@RunWith(RobolectricTestRunner.class)
public class TORequestCommonFragmentTest {

    @Test
    public void distanceIsTheRoundTripThroughTheStopsInTheOwnersUnit() throws Exception {
        ParseGeoPoint here = anywhere();
        // The stops are offset from the owner's point so every leg has a real length.
        ParseGeoPoint a = new ParseGeoPoint(here.getLatitude() + 0.3, here.getLongitude());
        ParseGeoPoint b = new ParseGeoPoint(here.getLatitude() + 0.3, here.getLongitude() + 0.4);
        ParseGeoPoint c = new ParseGeoPoint(here.getLatitude() - 0.2, here.getLongitude() + 0.1);
        signUp(newEmail("distance-customer"), UserModel.TYPE_CLIENT);
        ParseObject two = postRequest("two stops", a, b);
        ParseObject three = postRequest("three stops", a, b, c);
        truckOwner(newEmail("distance-owner"), here);

        // Unit 1 gives kilometres with "Km" and unit 0 gives miles with "Mi"; a total of 77.456
        // would show as "(77.46 Km)".
        AppPreference.setInt("RADIUS_UNIT", 1);
        double km = here.distanceInKilometersTo(a) + a.distanceInKilometersTo(b) + b.distanceInKilometersTo(here);
        assertEquals(String.format("(%.2f Km)", km), distance(two));
        AppPreference.setInt("RADIUS_UNIT", 0);
        // The three-stop trip adds the leg from b to c before the return from c.
        double mi = here.distanceInMilesTo(a) + a.distanceInMilesTo(b) + b.distanceInMilesTo(c) + c.distanceInMilesTo(here);
        assertEquals(String.format("(%.2f Mi)", mi), distance(three));
    }

    /** The distance the bid screen's request fragment shows for the request. */
    private static String distance(ParseObject request) throws Exception {
        // The screen reads its request from this static field, so the field is set first.
        TOHomeBidNowDetailActivity.mRequestObj = request;
        TextView view = Robolectric.buildActivity(TOHomeBidNowDetailActivity.class).setup().get().findViewById(R.id.txt_distance);
        // The distance is filled in after the screen is shown, so the test polls until the text is
        // not empty.
        waitFor(() -> view.getText().length() > 0);
        return view.getText().toString();
    }
}
