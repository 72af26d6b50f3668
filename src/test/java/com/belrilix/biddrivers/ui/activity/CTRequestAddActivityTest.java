/*
 * Drives the customer's request form and its stops screen through Robolectric, then checks what
 * reached the backend. The first test goes from the main screen through the form, picks two stops
 * and submits. It then reads back the TruckRequest, its two Place rows and the recorded push to
 * the nearby truck owner. The second test taps Next with the form still incomplete and collects
 * each refusal toast in order. It then tries three bad pickup windows and checks that the stops
 * screen refuses to go on without stop 1. The helpers pickTime and addStop drive the date and time
 * dialogs and the stop picker's answer for both tests.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A customer posts a request (photo, fields, pickup window) with its stops; the request, its
 * places and the push to nearby truck owners reach the backend. Also the form's checks, the pickup
 * window's date checks and the stops' order.
 */
@RunWith(RobolectricTestRunner.class)
public class CTRequestAddActivityTest {

    /** Picks the day (days from today) in the date picker the text view opens, then the time. */
    private static void pickTime(TextView date, TextView hour, int days, int hourOfDay, int minute) {
        // The day is counted from today, so the window checks see a past or future day whenever
        // the test runs; for example, days = -1 gives yesterday and days = 5 gives a day past the
        // four-day limit used later.
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        // The click must open a DatePickerDialog; if the latest dialog were any other kind, the
        // cast on the next line would throw ClassCastException.
        date.performClick();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the queued listener and dismiss work before the hour view is
        // clicked, so the dialog read next is the new time picker and not the date picker.
        shadowOf(Looper.getMainLooper()).idle();
        hour.performClick();
        TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        timePicker.updateTime(hourOfDay, minute);
        timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idled again so the chosen time is set on the form before the caller taps Next.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the stop picker from the stops screen and plays its answer back. */
    private static void addStop(CTLocationsActivity stops, int layoutId, ParseGeoPoint point, String name) {
        // The stop's layout must start CTAddLocationActivity; the next lines fail if it starts
        // anything else or nothing.
        stops.findViewById(layoutId).performClick();
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CTAddLocationActivity.class.getName(), picker.getComponent().getClassName());
        // Hands the started intent back to the stops screen with RESULT_OK, carrying the place
        // name and coordinates under the AppConstant keys, as a finished picker would.
        shadowOf(stops).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AppConstant.EK_DATA, name)
                .putExtra(AppConstant.EK_LATITUDE, point.getLatitude()).putExtra(AppConstant.EK_LONGITUDE, point.getLongitude()));
    }

    @Test
    public void customerPostsARequestThatNearbyTruckOwnersHearOf() throws Exception {
        ParseGeoPoint pickup = anywhere();
        // Delivery lies 0.1 degrees north and east of the pickup; the Place checks below tell the
        // stops apart by these coordinates.
        ParseGeoPoint delivery = new ParseGeoPoint(pickup.getLatitude() + 0.1, pickup.getLongitude() + 0.1);
        // This truck owner lies 0.1 degrees south of the pickup, and the push at the end must list
        // him among its users.
        ParseUser trucker = truckOwner(newEmail("trucker"), new ParseGeoPoint(pickup.getLatitude() - 0.1, pickup.getLongitude()));
        at(pickup);
        ParseUser customer = signUp(newEmail("customer"), UserModel.TYPE_CLIENT);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ct_request).performClick();
        CTRequestAddActivity add = next(CTRequestAddActivity.class);
        add.img_avatar.performClick();
        pickPhoto(add);
        String description = "Fridge";
        add.edt_description.setText(description);
        add.edt_condition.setText("Used");
        add.edt_who_load.setText("Two helpers");
        add.edt_weight.setText("90 kg");
        // One click each: requireMover becomes true, and the timed pickup is chosen instead of
        // "now", so pickupNow is asserted false below.
        add.chk_mover.performClick();
        add.chk_time.performClick();
        // Both ends fall tomorrow, 10:00 to 14:30, which is inside the four-day limit with the
        // start before the end, so Next passes every check.
        pickTime(add.txt_from_date, add.txt_from_hour, 1, 10, 0);
        pickTime(add.txt_to_date, add.txt_to_hour, 1, 14, 30);
        add.findViewById(R.id.btn_next).performClick();

        CTLocationsActivity stops = next(CTLocationsActivity.class);
        addStop(stops, R.id.layout_stop1, pickup, "1 Pickup Street");
        addStop(stops, R.id.layout_stop2, delivery, "2 Delivery Road");
        stops.findViewById(R.id.btn_submit).performClick();
        // Submission finishes asynchronously; the stops screen finishing marks its end, and the
        // form screen behind it must have finished too.
        waitFor(stops::isFinishing);
        assertTrue(add.isFinishing());

        // Looks up requests owned by the customer through a pointer and takes the first match.
        JSONObject request = find("TruckRequest", new JSONObject().put("owner", pointer(customer))).getJSONObject(0);
        String[][] fields = {{"description", description}, {"condition", "Used"}, {"whoLoad", "Two helpers"}, {"weight", "90 kg"}};
        for (String[] field : fields) {
            assertEquals(field[1], request.getString(field[0]));
        }
        // The image must be present because a photo was picked at the start of the form.
        assertTrue(request.getBoolean("requireMover") && !request.getBoolean("pickupNow") && request.has("image"));
        assertEquals(pickup.getLatitude(), request.getJSONObject("lonLat").getDouble("latitude"), 1e-9);
        // timeFrom is read in the local calendar, where the hour picked was 10.
        Calendar from = Calendar.getInstance();
        from.setTime(add.timeFrom);
        assertEquals(10, from.get(Calendar.HOUR_OF_DAY));
        // Backend dates arrive as ISO strings with milliseconds; the X pattern also parses a
        // trailing "Z" as UTC, so the parsed instant can equal the form's Date.
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX");
        assertEquals(add.timeFrom, iso.parse(request.getJSONObject("pickupFromTime").getString("iso")));
        assertEquals(add.timeTo, iso.parse(request.getJSONObject("pickupToTime").getString("iso")));

        String id = request.getString("objectId");
        // Places point back to their request; the pointer is built from the saved request's
        // objectId.
        JSONArray places = find("Place", new JSONObject().put("request", pointer(ParseObject.createWithoutData("TruckRequest", id))));
        assertEquals(2, places.length());
        // The rows' order is not relied on; each place is matched by its sort field, where 0 is
        // stop 1 (the pickup) and any other value is the delivery.
        for (int i = 0; i < 2; i++) {
            JSONObject place = places.getJSONObject(i);
            int sort = place.getInt("sort");
            assertEquals(sort == 0 ? "1 Pickup Street" : "2 Delivery Road", place.getString("name"));
            assertEquals((sort == 0 ? pickup : delivery).getLongitude(), place.getJSONObject("lonLat").getDouble("longitude"), 1e-9);
        }

        // The push is recorded asynchronously, so the test waits until the pushes record has an
        // entry for the request id.
        waitFor(() -> !recorded("pushes.jsonl", id).isEmpty());
        JSONObject push = recorded("pushes.jsonl", id).get(0);
        assertEquals("sendTruckRequestPush", push.getString("function"));
        assertTrue(push.getJSONArray("users").toString().contains(trucker.getObjectId()));
        // The payload's data field is itself a JSON string, so it is parsed again to read the
        // request id.
        assertEquals(id, new JSONObject(push.getJSONObject("payload").getString("data")).getString("request"));
    }

    @Test
    public void checksPickupWindowAndStopOrder() throws Exception {
        // The form is built on its own, without the main screen or a signed-in user, because only
        // its checks and hand-off are tested here.
        CTRequestAddActivity add = Robolectric.buildActivity(CTRequestAddActivity.class).setup().get();
        // The arrays line up by index with toasts: round i expects toasts[i] and then supplies
        // what that toast asked for. Round 0 picks a photo, so fields[0] and views[0] are never
        // used, and round 5 has no field, so it only collects the missing from-date toast.
        String[] fields = {"", "Desk", "Scratched", "Me", "20 kg"};
        TextView[] views = {null, add.edt_description, add.edt_condition, add.edt_who_load, add.edt_weight};
        int[] toasts = {R.string.valid_No_image, R.string.valid_No_description, R.string.valid_No_condition,
                R.string.valid_No_answer, R.string.valid_No_weight, R.string.valid_No_from_date};
        // With the timed pickup chosen, a from date becomes required, which produces the last
        // toast in the list.
        add.chk_time.performClick();
        for (int i = 0; i < toasts.length; i++) {
            add.findViewById(R.id.btn_next).performClick();
            assertEquals(add.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            if (i == 0) {
                add.img_avatar.performClick();
                pickPhoto(add);
            } else if (i < views.length) {
                views[i].setText(fields[i]);
            }
        }
        // The limit is today plus 4 days, written as MM/dd/yyyy into the message for the window
        // that ends on day 5.
        Calendar limit = Calendar.getInstance();
        limit.add(Calendar.DAY_OF_MONTH, 4);
        // Each row breaks one rule: a start yesterday, an end five days ahead, and a start at
        // 14:00 after an end at 10:00 on the same day.
        Object[][] windows = {
                // from day, hour, to day, hour, toast
                {-1, 10, 1, 10, add.getString(R.string.valid_Invalid_date_current)},
                {1, 10, 5, 10, String.format(add.getString(R.string.valid_Invalid_date_next),
                        new SimpleDateFormat("MM/dd/yyyy").format(limit.getTime()))},
                {1, 14, 1, 10, add.getString(R.string.valid_Invalid_date_start_end)},
        };
        for (Object[] w : windows) {
            pickTime(add.txt_from_date, add.txt_from_hour, (Integer) w[0], (Integer) w[1], 0);
            pickTime(add.txt_to_date, add.txt_to_hour, (Integer) w[2], (Integer) w[3], 0);
            add.findViewById(R.id.btn_next).performClick();
            assertEquals(w[4], ShadowToast.getTextOfLatestToast());
        }
        // None of the refusals may have started another screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // "now" needs no window; the chosen fields go on to the stops screen
        add.chk_now.performClick();
        // Choosing "now" clears the timed choice, so the two boxes exclude each other.
        assertFalse(add.chk_time.isChecked());
        add.findViewById(R.id.btn_next).performClick();
        CTLocationsActivity stops = next(CTLocationsActivity.class);
        // mRequest is static on CTLocationsActivity, so the form's values are read there;
        // chk_mover was never clicked in this test, hence requireMover is false.
        assertTrue(CTLocationsActivity.mRequest.pickupNow);
        assertNull(CTLocationsActivity.mRequest.pickupFromTime);
        assertFalse(CTLocationsActivity.mRequest.requireMover);

        // stop 1 first: submitting or choosing stop 2 or 3 without it is refused
        for (int id : new int[]{R.id.btn_submit, R.id.layout_stop2, R.id.layout_stop3}) {
            // Cleared each round so a toast left from an earlier tap cannot satisfy the assertion.
            ShadowToast.reset();
            stops.findViewById(id).performClick();
            assertEquals(stops.getString(R.string.valid_No_location), ShadowToast.getTextOfLatestToast());
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
