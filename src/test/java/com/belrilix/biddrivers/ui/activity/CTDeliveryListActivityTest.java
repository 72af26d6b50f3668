/*
 * Tests the customer's list of accepted, paid jobs using the backend helpers. setUpPaidJob()
 * builds one request with a bid of 50 that the customer has accepted and paid 55 for. openList()
 * reaches the list from MainActivity, and confirm() presses the positive button of the latest
 * alert. The fields carry the points, users and request from setup into each test's assertions.
 * requestRow() reads the saved TruckRequest back over REST.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.PaidStripe;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.PaymentHistoryModel;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * The customer's accepted, paid jobs: cancel with a refund (refused by the billing
 * stand-in; paid by test-only code), the tracking map (whose timer stops when it is left), and
 * completing a job with a review.
 */
@RunWith(RobolectricTestRunner.class)
public class CTDeliveryListActivityTest {

    /**
     * Filled by setUpPaidJob() and read by both tests.
     */
    private ParseGeoPoint pickup, delivery, truck;
    private ParseUser trucker;
    private String truckerEmail, customerEmail;
    private ParseObject request;

    /** A request whose bid of 50 the customer has accepted and paid, with its PaymentHistory row. */
    private void setUpPaidJob() throws Exception {
        pickup = anywhere();
        // delivery is 0.05 degree north of pickup and the truck 0.05 degree east, so the three map
        // markers sit at distinct points.
        delivery = new ParseGeoPoint(pickup.getLatitude() + 0.05, pickup.getLongitude());
        truck = new ParseGeoPoint(pickup.getLatitude(), pickup.getLongitude() + 0.05);
        truckerEmail = newEmail("trucker");
        trucker = truckOwner(truckerEmail, truck);
        customerEmail = newEmail("customer");
        // Location is set before each sign-up and login: the customer at pickup, and the trucker
        // at truck while it bids.
        at(pickup);
        signUp(customerEmail, UserModel.TYPE_CLIENT);
        request = postRequest("Wardrobe", pickup, delivery);
        at(truck);
        login(truckerEmail);
        bid(request, 50);
        at(pickup);
        login(customerEmail);
        // This is the single bid just placed, and its owner is the trucker.
        ParseObject bid = bids(request).get(0);
        // what the bidder screens save after a paid charge
        request.put("selectedUser", bid.getParseUser("owner"));
        request.put("selectedBid", bid);
        request.put("selectedDate", new Date());
        // Both charge ids are "ch_job" plus the request id, which the refund test expects as the
        // refunded charge.
        request.put("haveChargeId", "ch_job" + request.getObjectId());
        request.put("masterChargeId", "ch_job" + request.getObjectId());
        request.put("paidState", TruckRequestModel.TYPE_JOB_IN_PROGRESS);
        // The selection is saved before the payment row, which points at this request.
        call(l -> request.saveInBackground(e -> l.done(ParseErrorHandler.handle(e))));
        final PaymentHistoryModel payment = new PaymentHistoryModel();
        payment.owner = ParseUser.getCurrentUser();
        payment.truckUser = bid.getParseUser("owner");
        // The customer pays 55 against a bid of 50. The list shows $55.00, and completion credits
        // the trucker's wallet with 50.
        payment.amount = 55;
        payment.request = request;
        payment.description = "";
        call(l -> PaymentHistoryModel.Add(payment, l));
    }

    private static CTDeliveryListActivity openList() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ct_delivery).performClick();
        CTDeliveryListActivity list = next(CTDeliveryListActivity.class);
        // The list must hold exactly this one job before a test acts on it.
        waitFor(() -> list.mDataList.size() == 1);
        return list;
    }

    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private JSONObject requestRow() throws Exception {
        // Reads the server row, so the asserts see what was saved rather than the local request
        // object.
        return rest("GET", "classes/TruckRequest/" + request.getObjectId(), null);
    }

    @Test
    public void customerTracksAndCompletesAJobWithAReview() throws Exception {
        setUpPaidJob();
        CTDeliveryListActivity list = openList();
        View row = row(list.lst_requests, R.id.txt_desc, "Wardrobe");
        // The row shows the amount paid, 55, not the bid of 50.
        assertEquals("$55.00", ((TextView) row.findViewById(R.id.txt_price)).getText().toString());

        // the stand-in refuses to refund a charge it never made: the job stays
        row.findViewById(R.id.btn_cancel).performClick();
        confirm();
        // String.valueOf turns a missing toast into "null", so the check does not throw before a
        // toast appears.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("No such charge"));
        // The refused refund leaves paidState unchanged on the server.
        assertEquals(TruckRequestModel.TYPE_JOB_IN_PROGRESS, requestRow().getInt("paidState"));

        row.findViewById(R.id.layout_container).performClick();
        CTDeliveryDetailActivity detail = next(CTDeliveryDetailActivity.class);
        detail.findViewById(R.id.btn_delivery).performClick();
        // This snapshot of threads alive before the map opens lets any Timer thread the map starts
        // be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The map is built from the intent the delivery button started, so it gets that intent's
        // extras.
        ActivityController<DeliveryMapActivity> screen = Robolectric.buildActivity(DeliveryMapActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        DeliveryMapActivity tracking = screen.get();
        GoogleMap map = map(tracking);
        Set<LatLng> points = new HashSet<>();
        // Marker positions are collected into a set, and three distinct points are needed: one
        // each for truck, pickup and delivery.
        waitFor(() -> {
            points.clear();
            for (Marker marker : map.getMarkers()) {
                points.add(marker.getPosition());
            }
            return points.size() == 3;
        });
        for (ParseGeoPoint p : new ParseGeoPoint[]{truck, pickup, delivery}) {
            assertTrue(points.contains(new LatLng(p.getLatitude(), p.getLongitude())));
        }
        tracking.finish();
        // leaving the map stops the timer that reloads the truck owner's position
        screen.pause().stop().destroy();
        // Each new thread whose name starts with "Timer" must end within 5 seconds of the map
        // being destroyed.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Timer")) {
                thread.join(5000);
                assertFalse(thread.isAlive());
            }
        }

        // Each pair is a view to click first (-1 for none) and the toast pay now must show: first
        // no rating picked, then a good rating without a message.
        int[][] checks = {{-1, R.string.valid_No_good_bad}, {R.id.rad_good, R.string.valid_No_review_msg}};
        for (int[] check : checks) {
            if (check[0] != -1) {
                detail.findViewById(check[0]).performClick();
            }
            detail.findViewById(R.id.btn_pay_now).performClick();
            assertEquals(detail.getString(check[1]), ShadowToast.getTextOfLatestToast());
        }
        // With both a rating and a message, pay now asks for confirmation instead of showing a
        // toast.
        detail.edt_review_message.setText("Careful and on time");
        detail.findViewById(R.id.btn_pay_now).performClick();
        confirm();
        waitFor(detail::isFinishing);
        // The completed job leaves the list.
        waitFor(() -> list.mDataList.isEmpty());

        JSONArray reviews = find("Review", new JSONObject().put("request", pointer(request)));
        assertEquals(1, reviews.length());
        assertEquals(ReviewModel.TYPE_GOOD, reviews.getJSONObject(0).getInt("type"));
        assertEquals("Careful and on time", reviews.getJSONObject(0).getString("message"));
        JSONObject truckerRow = user(trucker.getObjectId());
        // The good review raises the good count to 1, and the wallet holds the bid of 50, not the
        // 55 paid.
        assertEquals(1, truckerRow.getInt("reviewGoodCount"));
        assertEquals(0, truckerRow.getInt("reviewBadCount"));
        assertEquals(50, truckerRow.getDouble("wallet"), 0.001);
        // The job's payment row is marked captured.
        assertTrue(find("PaymentHistory", new JSONObject().put("request", pointer(request))).getJSONObject(0).getBoolean("isCaptured"));
        assertEquals(TruckRequestModel.TYPE_COMPLETED_JOBS, requestRow().getInt("paidState"));
        // Both the customer and the trucker receive mail.
        waitFor(() -> !recorded("mails.jsonl", customerEmail).isEmpty() && !recorded("mails.jsonl", truckerEmail).isEmpty());
        assertEquals(1, find("Notification", new JSONObject().put("toUser", pointer(trucker))
                .put("type", NotificationModel.TYPE_CT_PAID)).length());
        // The id is searched in quotes, so only records holding it as a whole JSON string match,
        // and exactly one push must name the trucker.
        assertEquals(1, recorded("pushes.jsonl", "\"" + trucker.getObjectId() + "\"").size());
    }

    @Test
    public void paidRefundCancelsTheJob() throws Exception {
        setUpPaidJob();
        CTDeliveryListActivity list = openList();
        // Refunds succeed only inside this block, so only this cancel is paid, and received
        // records each request's form fields by path.
        try (PaidStripe paid = new PaidStripe()) {
            row(list.lst_requests, R.id.txt_desc, "Wardrobe").findViewById(R.id.btn_cancel).performClick();
            confirm();
            waitFor(() -> list.mDataList.isEmpty());
            // The refund names the job's charge, asks for the application fee back and is made on
            // the trucker's account, "acct_" plus its id.
            assertEquals("ch_job" + request.getObjectId(), paid.received.get("/v1/refunds").get("charge"));
            assertEquals("true", paid.received.get("/v1/refunds").get("refund_application_fee"));
            assertEquals("acct_" + trucker.getObjectId(), paid.received.get("/v1/refunds").get("account"));
        }
        // After the block closes, the server row holds the cancelled state.
        assertEquals(TruckRequestModel.TYPE_CANCELED_JOBS, requestRow().getInt("paidState"));
        // One cancel notification and one push must reach the trucker.
        waitFor(() -> find("Notification", new JSONObject().put("toUser", pointer(trucker))
                .put("type", NotificationModel.TYPE_JOB_CANCEL)).length() == 1);
        waitFor(() -> recorded("pushes.jsonl", "\"" + trucker.getObjectId() + "\"").size() == 1);
    }
}
