/*
 * Drives an admin's job screens against the backend helpers. Each test builds jobs with job(),
 * signs in a fresh admin with adminMenu(), and reaches a job's detail through openDetail(), which
 * taps a menu button, waits for the job's row and taps it. position() finds a job in a list by
 * object id, and textOf() reads a view's text. RADIUS_UNIT is set before each detail opens,
 * because the expected distance text depends on the unit it selects.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.admin;
import static com.belrilix.biddrivers.Backend.anywhere;
import static com.belrilix.biddrivers.Backend.at;
import static com.belrilix.biddrivers.Backend.bid;
import static com.belrilix.biddrivers.Backend.bids;
import static com.belrilix.biddrivers.Backend.login;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.pointer;
import static com.belrilix.biddrivers.Backend.postRequest;
import static com.belrilix.biddrivers.Backend.rest;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * An admin follows a job from its list to its details and stops; and the rules beneath:
 * which paidState each menu lists, a reused row, and the round trip the details show.
 */
@RunWith(RobolectricTestRunner.class)
public class ADJobListActivityTest {

    @Test
    public void adminFollowsCompletedJobToItsStops() throws Exception {
        // Stop a is 0.1 degree north of home and b is 0.1 degree east, so the trip home→a→b→home
        // has two straight legs and one diagonal leg.
        ParseGeoPoint home = anywhere();
        ParseGeoPoint a = new ParseGeoPoint(home.getLatitude() + 0.1, home.getLongitude());
        ParseGeoPoint b = new ParseGeoPoint(home.getLatitude(), home.getLongitude() + 0.1);
        // The selected trucker is also put on this local copy, which the review below reads
        // through getParseUser.
        ParseObject job = job(TruckRequestModel.TYPE_COMPLETED_JOBS, home, a, b);
        // the review the customer leaves on completing the job
        rest("POST", "classes/Review", new JSONObject().put("request", pointer(job)).put("clientUser", pointer(job.getParseUser("owner")))
                .put("truckUser", pointer(job.getParseUser("selectedUser"))).put("type", ReviewModel.TYPE_GOOD)
                .put("message", "On time").put("response", ""));
        // The admin is created after the job and its review, so its sign-in is the last one before
        // the screens open.
        ADMainActivity main = adminMenu();
        // Value 1 gives kilometres, as the "(… Km)" expectation below shows, and it is set before
        // the detail opens.
        AppPreference.setInt("RADIUS_UNIT", 1);

        ADJobDetailActivity detail = openDetail(main, R.id.btn_completed_jobs, job);
        // The distance and the good radio button fill in only after loading, so the test waits for
        // both before asserting.
        waitFor(() -> textOf(detail, R.id.txt_distance).length() > 0 && detail.rad_good.isChecked());
        assertEquals(job.getString("description"), textOf(detail, R.id.txt_desc));
        assertEquals("Boxed", textOf(detail, R.id.txt_condition));
        assertTrue(detail.chk_now.isChecked());
        // The expected price is not the bid of 100 that job() places, so the screen does not print
        // the raw bid amount.
        assertEquals("$110.00", textOf(detail, R.id.txt_price));
        // The round trip is home to a, a to b and b back to home, summed in kilometres to match
        // RADIUS_UNIT 1 and printed with two decimals.
        double km = home.distanceInKilometersTo(a) + a.distanceInKilometersTo(b) + b.distanceInKilometersTo(home);
        assertEquals(String.format("(%.2f Km)", km), textOf(detail, R.id.txt_distance));
        assertEquals("On time", textOf(detail, R.id.txt_review_message));

        // The details button opens the stops screen for the same job.
        detail.findViewById(R.id.btn_details).performClick();
        ADLocationsActivity stops = next(ADLocationsActivity.class);
        // The stop labels appear only after the stops load, so the remaining asserts wait for the
        // second one.
        waitFor(() -> "Stop 2".equals(textOf(stops, R.id.txt_stop2)));
        assertEquals("Stop 1", textOf(stops, R.id.txt_stop1));
        // The expectation uses the same five-decimal format, so rounding matches exactly.
        assertEquals(String.format("Lat:%.05f, Lon:%.05f", a.getLatitude(), a.getLongitude()), textOf(stops, R.id.txt_lonlat1));
        // Name and phone are joined with a space, so one assert covers both fields.
        assertEquals("Test 200 5550100", textOf(stops, R.id.txt_need_name) + " " + textOf(stops, R.id.txt_need_phone));
        assertEquals("Test 100 5550100", textOf(stops, R.id.txt_have_name) + " " + textOf(stops, R.id.txt_have_phone));
    }

    @Test
    public void eachMenuListsItsPaidState() throws Exception {
        ParseGeoPoint home = anywhere();
        // The job's only stop is home itself, and its paidState is rewritten for each menu in
        // turn.
        ParseObject job = job(TruckRequestModel.TYPE_JOB_IN_PROGRESS, home, home);
        ADMainActivity main = adminMenu();
        // Each pair is a menu button and the paidState its list must include.
        int[][] menus = {{R.id.btn_jobs_progress, TruckRequestModel.TYPE_JOB_IN_PROGRESS},
                {R.id.btn_completed_jobs, TruckRequestModel.TYPE_COMPLETED_JOBS}, {R.id.btn_cancelled_jobs, TruckRequestModel.TYPE_CANCELED_JOBS}};
        for (int[] menu : menus) {
            // The REST PUT changes only the server row, and each list sees the new state when it
            // loads after the click.
            rest("PUT", "classes/TruckRequest/" + job.getObjectId(), new JSONObject().put("paidState", menu[1]));
            main.findViewById(menu[0]).performClick();
            ADJobListActivity list = next(ADJobListActivity.class);
            // Each menu's list must contain the job once its paidState matches.
            waitFor(() -> position(list, job) >= 0);
        }
        // After the loop the job holds the cancelled state, the last one written, so the
        // in-progress list must leave it out.
        main.findViewById(R.id.btn_jobs_progress).performClick();
        ADJobListActivity list = next(ADJobListActivity.class);
        // The list may load empty, so the wait also ends when the no-data layout becomes visible.
        waitFor(() -> list.mDataList.size() > 0 || list.layout_nodata.getVisibility() == View.VISIBLE);
        assertEquals(-1, position(list, job));

        // a row that showed a job's driver and price, reused for a job with neither, shows neither
        ParseObject bid = ParseObject.create("Bids");
        // A priced bid, plus the selected user job() set, gives this job both a driver and a
        // price. The second job has only an owner.
        bid.put("price", 100.0);
        job.put("selectedBid", bid);
        ParseObject open = ParseObject.create("TruckRequest");
        open.put("owner", job.getParseUser("owner"));
        list.mDataList.add(job);
        list.mDataList.add(open);
        // A null convertView makes the adapter build a new row for the job, which is second to
        // last in mDataList.
        View row = list.adapter.getView(list.mDataList.size() - 2, null, list.lst_requests);
        // Passing that row back as convertView makes the adapter refill it for the open job, so
        // any field it does not reset would keep the first job's text.
        list.adapter.getView(list.mDataList.size() - 1, row, list.lst_requests);
        // Both fields joined around "|" must be empty, so the expected text is the separator
        // alone.
        assertEquals("|", ((TextView) row.findViewById(R.id.txt_name)).getText() + "|" + ((TextView) row.findViewById(R.id.txt_price)).getText());
    }

    @Test
    public void distanceIsRoundTripFromTheCustomerThroughUpToThreeStopsInTheAdminsUnit() throws Exception {
        ParseGeoPoint home = anywhere();
        ParseGeoPoint[] s = new ParseGeoPoint[4];
        // Each s[i] lies 0.05·(i+1) degree north and 0.03·i degree west of home: s[0] is 0.05 N;
        // s[1] is 0.10 N, 0.03 W; s[2] is 0.15 N, 0.06 W; s[3] is 0.20 N, 0.09 W.
        for (int i = 0; i < 4; i++) {
            s[i] = new ParseGeoPoint(home.getLatitude() + 0.05 * (i + 1), home.getLongitude() - 0.03 * i);
        }
        ParseObject oneStop = job(TruckRequestModel.TYPE_JOB_IN_PROGRESS, home, s[0]);
        // The whole array is passed as the varargs stops, so this job has four stops.
        ParseObject fourStops = job(TruckRequestModel.TYPE_JOB_IN_PROGRESS, home, s);
        ADMainActivity main = adminMenu();

        // Value 0 gives miles, as the "(… Mi)" expectation shows.
        AppPreference.setInt("RADIUS_UNIT", 0);
        ADJobDetailActivity detail = openDetail(main, R.id.btn_jobs_progress, oneStop);
        waitFor(() -> textOf(detail, R.id.txt_distance).length() > 0);
        // With one stop the trip is home to s[0] and back, which is twice the one-way distance.
        assertEquals(String.format("(%.2f Mi)", 2 * home.distanceInMilesTo(s[0])), textOf(detail, R.id.txt_distance));

        // The unit is switched to kilometres before the second detail opens, so only that screen
        // reads the new unit.
        AppPreference.setInt("RADIUS_UNIT", 1);
        ADJobDetailActivity detail4 = openDetail(main, R.id.btn_jobs_progress, fourStops);
        waitFor(() -> textOf(detail4, R.id.txt_distance).length() > 0);
        // Only s[0], s[1] and s[2] count. The fourth stop s[3] is left out of the sum, and the
        // last leg runs from s[2] back to home.
        double km = home.distanceInKilometersTo(s[0]) + s[0].distanceInKilometersTo(s[1])
                + s[1].distanceInKilometersTo(s[2]) + s[2].distanceInKilometersTo(home);
        assertEquals(String.format("(%.2f Km)", km), textOf(detail4, R.id.txt_distance));
    }

    /**
     * A job: a customer at home posts the request with its stops, a truck owner bids 100, and the
     * master key writes what the payment path would (selected user and bid, paidState).
     */
    private static ParseObject job(int paidState, ParseGeoPoint home, ParseGeoPoint... stops) throws Exception {
        // The customer's sign-up and request happen at home, the point the expected round trips
        // start and end at.
        at(home);
        signUp(newEmail("jobowner"), UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("job " + newEmail("of"), stops);
        ParseUser trucker = signUp(newEmail("jobdriver"), UserModel.TYPE_TRUCK_OWNER);
        // This single bid is the one bids(request).get(0) reads back below as the selected bid.
        bid(request, 100);
        rest("PUT", "classes/TruckRequest/" + request.getObjectId(), new JSONObject().put("paidState", paidState)
                .put("selectedUser", pointer(trucker)).put("selectedBid", pointer(bids(request).get(0))));
        // The PUT changes only the server row. The trucker is also set here, so callers can read
        // selectedUser without fetching the job again.
        request.put("selectedUser", trucker);
        return request;
    }

    private static ADMainActivity adminMenu() throws Exception {
        String email = newEmail("admin");
        admin(email);
        login(email);
        // Robolectric's setup() takes the activity through create, start and resume, so its views
        // exist on return.
        return Robolectric.buildActivity(ADMainActivity.class).setup().get();
    }

    /** Taps the menu, then the job's row of the list it opens, as the admin does. */
    private static ADJobDetailActivity openDetail(ADMainActivity main, int menu, ParseObject job) throws Exception {
        main.findViewById(menu).performClick();
        ADJobListActivity list = next(ADJobListActivity.class);
        // The list fills after it opens, so the row is looked up only once the job is in
        // mDataList.
        waitFor(() -> position(list, job) >= 0);
        // The row is built from the list's own adapter with a null convertView, and its container
        // is clicked as a tap on the row would be.
        list.lst_requests.getAdapter().getView(position(list, job), null, list.lst_requests)
                .findViewById(R.id.layout_container).performClick();
        return next(ADJobDetailActivity.class);
    }

    /**
     * Matches by object id, not by reference, and returns -1 when the job is not listed.
     */
    private static int position(ADJobListActivity list, ParseObject job) {
        for (int i = 0; i < list.mDataList.size(); i++) {
            if (list.mDataList.get(i).getObjectId().equals(job.getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    private static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
