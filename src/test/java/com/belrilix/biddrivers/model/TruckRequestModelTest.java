/*
 * Checks which requests GetRequestsForTruckOwner returns to a signed-in truck owner. Seven
 * requests are posted at known distances due north of one point. Some are marked on the backend
 * through REST: one needs a mover and one has a selected user. The owner then bids on one request
 * and rejects another. visible runs the real query and keeps only this test's ids, so other
 * requests on the shared backend cannot change the result. Each step changes one input before the
 * next assertion: the radius unit, then the owner's goods-mover flag.
 */
package com.belrilix.biddrivers.model;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;

import com.belrilix.biddrivers.AppPreference;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The bid-now list (GetRequestsForTruckOwner): open requests within the owner's radius in the
 * owner's unit, not yet bid on or rejected by the owner, needing a goods mover only for owners
 * with one.
 */
@RunWith(RobolectricTestRunner.class)
public class TruckRequestModelTest {

    @Test
    public void bidNowListKeepsOpenRequestsInRangeTheTruckCanTake() throws Exception {
        ParseGeoPoint here = anywhere();
        ParseUser customer = signUp(newEmail("filter-customer"), UserModel.TYPE_CLIENT);
        // 30 km stays listed in both units.
        String near = postRequest("30 km away", north(here, 30)).getObjectId();
        // 65 km is listed in the default unit but drops out after RADIUS_UNIT becomes 1.
        String miles = postRequest("65 km: within 50 mi, not 50 km", north(here, 65)).getObjectId();
        // 90 km is never listed.
        String far = postRequest("90 km away", north(here, 90)).getObjectId();
        ParseObject mover = postRequest("needs a mover", north(here, 10));
        rest("PUT", "classes/TruckRequest/" + mover.getObjectId(), new JSONObject().put("requireMover", true));
        ParseObject bidded = postRequest("bid on", north(here, 10));
        ParseObject rejected = postRequest("rejected", north(here, 10));
        ParseObject taken = postRequest("selected", north(here, 10));
        // Setting selectedUser marks the request as taken, so it is left out of every result
        // below.
        rest("PUT", "classes/TruckRequest/" + taken.getObjectId(), new JSONObject().put("selectedUser", pointer(customer)));
        // Only these ids are compared, because the backend may hold other requests near the same
        // point.
        List<String> mine = Arrays.asList(near, miles, far, mover.getObjectId(), bidded.getObjectId(),
                rejected.getObjectId(), taken.getObjectId());

        String email = newEmail("filter-owner");
        ParseUser owner = truckOwner(email, here);
        bid(bidded, 10);
        join(rejected, "rejectedUser");
        // Excluded here are far (out of range), mover (this owner has no goods mover), taken, and
        // the two requests the owner bid on or rejected.
        assertEquals(set(near, miles), visible(mine));
        AppPreference.setInt("RADIUS_UNIT", 1);
        assertEquals(set(near), visible(mine));

        // Sets the flag directly on the backend row. The next line signs the owner in again, after
        // which the mover request appears.
        rest("PUT", "users/" + owner.getObjectId(), new JSONObject().put("haveGoodsMover", true));
        login(email);
        assertEquals(set(near, miles, mover.getObjectId()), visible(mine));
    }

    private static ParseGeoPoint north(ParseGeoPoint p, double km) {
        // About 111.2 km per degree of latitude, so 30 km adds 30 / 111.2 ≈ 0.27°. The longitude
        // stays the same, so the distance runs purely along the meridian.
        return new ParseGeoPoint(p.getLatitude() + km / 111.2, p.getLongitude());
    }

    private static Set<String> set(String... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    /** Which of the ids the signed-in owner's bid-now query returns. */
    private static Set<String> visible(List<String> ids) throws Exception {
        Set<String> found = new HashSet<>();
        // Holds "pending" until the callback runs. A null error on success also ends the wait. The
        // one-element array lets the lambda assign to it.
        String[] error = {"pending"};
        TruckRequestModel.GetRequestsForTruckOwner(ParseUser.getCurrentUser(), (list, e) -> {
            for (ParseObject request : list) {
                if (ids.contains(request.getObjectId())) {
                    found.add(request.getObjectId());
                }
            }
            // Set after the loop, so by the time the wait ends, found is complete.
            error[0] = e;
        });
        waitFor(() -> !"pending".equals(error[0]));
        assertEquals(null, error[0]);
        return found;
    }
}
