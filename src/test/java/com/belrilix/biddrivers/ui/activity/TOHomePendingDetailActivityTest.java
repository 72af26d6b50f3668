package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.belrilix.biddrivers.BidDriversApp;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * A truck owner opens a pending bid on a phone that writes decimal commas, changes its
 * price, then removes the bid, which moves the owner from the request's biddedUser to its
 * rejectedUser and the request out of Pending Bids.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TOHomePendingDetailActivityTest.InstalledApp.class)
public class TOHomePendingDetailActivityTest {

    /**
     * The real Application as on a phone, where the manifest's ACCESS_NETWORK_STATE is granted at
     * install: Parse.initialize sets up the saveEventually queue only with it.
     */
    public static class InstalledApp extends BidDriversApp {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
            super.onCreate();
        }
    }

    @Test
    public void ownerChangesThenRemovesPendingBid() throws Exception {
        signUp(newEmail("pending-customer"), UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("Boxes", anywhere());
        ParseUser me = approvedTruckOwner(anywhere());
        bid(request, 12.5);

        // a phone whose language writes decimals with a comma
        Locale.setDefault(Locale.GERMANY);
        tapHome(R.id.btn_to_pending);
        TOHomePendingListActivity list = next(TOHomePendingListActivity.class);
        tapRequest(list.lst_requests, "Boxes");
        TOHomePendingDetailActivity detail = next(TOHomePendingDetailActivity.class);
        waitFor(() -> detail.edt_price.getText().toString().equals("12.50"));
        assertFalse(detail.txt_updated_at.getText().toString().isEmpty());
        detail.edt_price.setText("20");
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.Saved), waitForToast());
        JSONObject where = new JSONObject().put("request", pointer(request));
        assertEquals(20, find("Bids", where).getJSONObject(0).getDouble("price"), 0.001);

        tapRequest(list.lst_requests, "Boxes");
        TOHomePendingDetailActivity again = next(TOHomePendingDetailActivity.class);
        waitFor(() -> again.edt_price.getText().toString().equals("20.00"));
        again.chk_remove.setChecked(true);
        ShadowToast.reset();
        again.findViewById(R.id.btn_submit).performClick();
        assertEquals(again.getString(R.string.Deleted), waitForToast());
        assertEquals(0, find("Bids", where).length());
        JSONObject row = rest("GET", "classes/TruckRequest/" + request.getObjectId(), null);
        assertEquals(me.getObjectId(), row.getJSONArray("rejectedUser").getJSONObject(0).getString("objectId"));
        assertEquals(0, row.getJSONArray("biddedUser").length());
        tapHome(R.id.btn_to_pending);
        TOHomePendingListActivity relisted = next(TOHomePendingListActivity.class);
        waitFor(() -> relisted.layout_nodata.getVisibility() == View.VISIBLE);
    }
}
