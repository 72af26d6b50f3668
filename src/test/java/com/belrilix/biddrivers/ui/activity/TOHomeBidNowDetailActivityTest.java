/*
 * Robolectric tests of a truck owner's bid screen. The first test posts a request as a new
 * customer and signs in an approved owner. It then walks from home to the bid-now list, the detail
 * screen and the preview map, submits a price, and checks the bid, the request's biddedUser, the
 * notification and the push on the server. The second test builds the detail screen directly from
 * its static request field. It then steps one user through the refusals in order: not yet
 * approved, a price that is not a number, a price below the minimum, and no Stripe account. Last
 * it checks the reject path.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.UserModel;
import com.google.android.gms.maps.GoogleMap;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * An approved truck owner finds a nearby request in the bid-now list, looks at it and its
 * preview map, and bids; then the checks before a bid and the rejection of a request.
 */
@RunWith(RobolectricTestRunner.class)
public class TOHomeBidNowDetailActivityTest {

    @Test
    public void approvedOwnerBidsOnNearbyRequest() throws Exception {
        ParseGeoPoint here = anywhere();
        // The stop lies 0.2 degrees of latitude north of the owner's position.
        ParseGeoPoint stop = new ParseGeoPoint(here.getLatitude() + 0.2, here.getLongitude());
        ParseUser customer = signUp(newEmail("bid-customer"), UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("Piano", stop);
        // Created after the request was posted, so the owner is the signed-in user for the rest of
        // the test.
        ParseUser me = approvedTruckOwner(here);

        tapHome(R.id.btn_to_request);
        tapRequest(next(TOHomeBidNowListActivity.class).lst_requests, "Piano");
        TOHomeBidNowDetailActivity detail = next(TOHomeBidNowDetailActivity.class);
        TextView distance = detail.findViewById(R.id.txt_distance);
        // The expected text is twice the owner-to-stop distance: 0.2 degrees is about 13.82 miles,
        // so about "(27.64 Mi)".
        waitFor(() -> distance.getText().toString().equals(String.format("(%.2f Mi)", 2 * here.distanceInMilesTo(stop))));
        detail.findViewById(R.id.btn_preview).performClick();
        GoogleMap map = map(next(PreviewMapActivity.class));
        // The route draws as one polyline; the marker at index 1 carries the first stop's title.
        waitFor(() -> map.getPolylines().size() == 1);
        assertEquals("Stop1", map.getMarkers().get(1).getTitle());

        detail.edt_price.setText("12.5");
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.Added), waitForToast());
        // With a single bid on the request, index 0 is the one just submitted.
        JSONObject bid = find("Bids", new JSONObject().put("request", pointer(request))).getJSONObject(0);
        assertEquals(12.5, bid.getDouble("price"), 0.001);
        assertEquals(me.getObjectId(), bid.getJSONObject("owner").getString("objectId"));
        JSONObject row = rest("GET", "classes/TruckRequest/" + request.getObjectId(), null);
        assertEquals(me.getObjectId(), row.getJSONArray("biddedUser").getJSONObject(0).getString("objectId"));
        JSONObject note = find("Notification", new JSONObject().put("request", pointer(request))).getJSONObject(0);
        // Recipient id and type are joined into one string, so a single assertion checks both.
        assertEquals(customer.getObjectId() + " " + NotificationModel.TYPE_TO_ADDED_BID,
                note.getJSONObject("toUser").getString("objectId") + " " + note.getInt("type"));
        assertFalse(recorded("pushes.jsonl", customer.getObjectId()).isEmpty());
    }

    @Test
    public void bidNeedsApprovalPriceAndStripeAccountAndRejectIsKept() throws Exception {
        signUp(newEmail("reject-customer"), UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("Crates", anywhere());
        String email = newEmail("checker");
        // This owner is not approved yet, so the first submit must be refused for that reason.
        ParseUser me = truckOwner(email, anywhere());
        TOHomeBidNowDetailActivity.mRequestObj = request;
        TOHomeBidNowDetailActivity detail = Robolectric.buildActivity(TOHomeBidNowDetailActivity.class).setup().get();
        detail.edt_price.setText("20");
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.msg_profile_no_approved), waitForToast());

        // Approves the owner and clears accountId over REST. Signing in again loads the changed
        // user into the app.
        rest("PUT", "users/" + me.getObjectId(), new JSONObject().put("state", UserModel.TYPE_USER_APPROVE).put("accountId", ""));
        login(email);
        // "." is not a number, so it is refused as having no price.
        detail.edt_price.setText(".");
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.valid_No_price), waitForToast());
        // Together with the next case, this shows that 4.99 is refused and 5 passes the price
        // check.
        detail.edt_price.setText("4.99");
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.valid_invalid_bid_amount_short), waitForToast());
        detail.edt_price.setText("5");
        detail.findViewById(R.id.btn_submit).performClick();
        // With accountId empty, a dialog other than the progress dialog appears. Its positive
        // button opens BrowserActivity, and no bid is saved.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != detail.dlg_progress);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(BrowserActivity.class);
        JSONObject where = new JSONObject().put("request", pointer(request));
        assertEquals(0, find("Bids", where).length());

        detail.chk_reject.setChecked(true);
        // Clears earlier toasts, so waitForToast returns the reject message and not an older one.
        ShadowToast.reset();
        detail.findViewById(R.id.btn_submit).performClick();
        assertEquals(detail.getString(R.string.Rejected), waitForToast());
        JSONObject row = rest("GET", "classes/TruckRequest/" + request.getObjectId(), null);
        // Rejecting puts the owner in rejectedUser and leaves biddedUser empty.
        assertEquals(me.getObjectId(), row.getJSONArray("rejectedUser").getJSONObject(0).getString("objectId"));
        assertEquals(0, row.getJSONArray("biddedUser").length());
    }
}
