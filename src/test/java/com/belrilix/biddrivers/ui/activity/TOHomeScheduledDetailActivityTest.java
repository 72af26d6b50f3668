/*
 * Robolectric tests of a truck owner's scheduled delivery. scheduled() creates a customer's
 * "Fridge" request with the given stops, bids on it as a new approved owner, and writes the
 * selection and payment fields itself, dating the selection a number of days back. open() walks
 * from home through the scheduled list to the detail screen. One test follows the customer
 * profile, stops and navigation links, reading the started intents through started(). The other
 * dates the selection 8 days back and checks the expired state, in which navigation opens no
 * dialog.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A truck owner opens a delivery won and paid for, sees price and date, calls and mails the
 * customer, looks at the stops and navigates to one; then the 7-day expiry.
 */
@RunWith(RobolectricTestRunner.class)
public class TOHomeScheduledDetailActivityTest {

    /**
     * One day in milliseconds, 86,400,000. The L suffix keeps the product a long.
     */
    private static final long DAY = 24 * 60 * 60 * 1000L;

    @Test
    public void ownerOpensScheduledDeliveryAndNavigatesToStop() throws Exception {
        ParseGeoPoint first = anywhere();
        ParseGeoPoint second = new ParseGeoPoint(first.getLatitude() + 0.1, first.getLongitude() + 0.1);
        // Selected one day ago with two stops, so the delivery is not expired.
        String customerEmail = scheduled(1, first, second);
        TOHomeScheduledDetailActivity detail = open();
        assertEquals("40.00", text(detail, R.id.txt_price));
        // The bid date shown is the selectedDate written one day back, formatted as
        // year/month/day.
        assertEquals(new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault()).format(new Date(System.currentTimeMillis() - DAY)),
                text(detail, R.id.txt_bid_date));

        detail.findViewById(R.id.btn_customer).performClick();
        TOCustomerProfileActivity customer = next(TOCustomerProfileActivity.class);
        customer.txt_phone.performClick();
        // started() takes the intent off the queue, so the next call reads the following one.
        assertEquals("tel:5550100", started().getDataString());
        customer.txt_email.performClick();
        // The mail tap starts a chooser; the mail intent inside it carries the customer's address
        // first.
        Intent mail = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(customerEmail, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        detail.findViewById(R.id.btn_details).performClick();
        TOLocationsActivity stops = next(TOLocationsActivity.class);
        // The stops load asynchronously, so the test waits until stop 2's label is filled.
        waitFor(() -> text(stops, R.id.txt_stop2).startsWith("Stop 2"));
        assertEquals(String.format("Lat:%.05f, Lon:%.05f", second.getLatitude(), second.getLongitude()), text(stops, R.id.txt_lonlat2));

        detail.btn_navigation.performClick();
        // Navigation first shows progress and then a stop picker. The test waits until the latest
        // dialog is no longer the progress dialog.
        waitFor(() -> ShadowDialog.getLatestDialog() != detail.dlg_progress);
        ShadowDialog.getLatestDialog().findViewById(R.id.txt_stop2).performClick();
        // Locale.ENGLISH keeps a decimal point in the expected coordinates whatever the default
        // locale is.
        assertEquals(String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", second.getLatitude(), second.getLongitude()),
                started().getDataString());
    }

    @Test
    public void deliveryExpiresSevenDaysAfterSelection() throws Exception {
        // Selected 8 days ago, past the 7-day limit.
        scheduled(8, anywhere());
        TOHomeScheduledDetailActivity detail = open();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.layout_expired).getVisibility());
        assertEquals(detail.getString(R.string.msg_expired_havetruck_lable), text(detail, R.id.txt_expired));
        Dialog before = ShadowDialog.getLatestDialog();
        detail.btn_navigation.performClick();
        // Expired, so navigation opens no new dialog and the latest one stays the same object.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    /**
     * A new customer's request "Fridge" with the stops, won and paid for days ago by a new approved
     * truck owner (signed in); the payment is another job's, so its fields are written here. Returns
     * the customer's e-mail.
     */
    private static String scheduled(int daysAgo, ParseGeoPoint... stops) throws Exception {
        String email = newEmail("scheduled-customer");
        signUp(email, UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("Fridge", stops);
        // The owner is placed at the first stop, so at least one stop must be passed; an empty
        // list throws here.
        ParseUser me = approvedTruckOwner(stops[0]);
        bid(request, 40);
        request.put("selectedUser", me);
        request.put("selectedBid", bids(request).get(0));
        request.put("paidState", TruckRequestModel.TYPE_JOB_IN_PROGRESS);
        // daysAgo is promoted to long by DAY, so large day counts do not overflow int.
        request.put("selectedDate", new Date(System.currentTimeMillis() - daysAgo * DAY));
        // Blocks until the background save reports back, so open() sees the scheduled row.
        call(l -> request.saveInBackground(e -> l.done(ParseErrorHandler.handle(e))));
        return email;
    }

    /** Home, scheduled deliveries, the request's row. */
    private static TOHomeScheduledDetailActivity open() throws Exception {
        tapHome(R.id.btn_to_accepted);
        tapRequest(next(TOHomeScheduledListActivity.class).lst_requests, "Fridge");
        return next(TOHomeScheduledDetailActivity.class);
    }

    /**
     * getNextStartedActivity removes the intent it returns, unlike peekNextStartedActivity.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
