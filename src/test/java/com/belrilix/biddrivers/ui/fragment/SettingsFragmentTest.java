/*
 * Tests the settings fragment in MainActivity against the backend. One test picks each setting
 * from its list dialog, saves, and checks the phone preferences and the radius and unit on the
 * user row. It then deletes the user's sessions so the server refuses the next radius, and checks
 * that each Save reports failure. The other test puts radius and unit on the server and the rest
 * in preferences, signs in, and reads them back from the screen.
 */
package com.belrilix.biddrivers.ui.fragment;

import static com.belrilix.biddrivers.Backend.find;
import static com.belrilix.biddrivers.Backend.login;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.pointer;
import static com.belrilix.biddrivers.Backend.rest;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.user;
import static com.belrilix.biddrivers.Backend.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.MediaSounds;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings chosen in their lists are kept on the phone, radius and unit also on the
 * user, sent again after the server refused them; and they come back: on the settings screen, and
 * from the server at sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Before
    public void notificationSounds() {
        // Runs before each test, so queries the screens make to the "media" authority reach
        // MediaSounds.
        Robolectric.setupContentProvider(MediaSounds.class, "media");
    }

    @Test
    public void choicesAreSavedOnPhoneAndUser() throws Exception {
        ParseUser me = signUp(newEmail("settings"), UserModel.TYPE_TRUCK_OWNER);
        View view = openSettings();
        assertEquals(View.VISIBLE, view.findViewById(R.id.btn_save).getVisibility());
        // Item 4 of the radius list is stored as 100, and item 1 of the unit list as unit 1, which
        // the second test shows as "Kilometers".
        choose(view, R.id.txt_radius, 4);
        choose(view, R.id.txt_unit, 1);
        choose(view, R.id.txt_time_format, 1);
        choose(view, R.id.txt_ringtone, 1);
        view.findViewById(R.id.chk_vibrate).performClick();
        ShadowToast.reset();
        view.findViewById(R.id.btn_save).performClick();
        // The reset lets waitForToast wait for this save's toast rather than an earlier one.
        assertEquals("Saved", waitForToast());

        // Each default passed differs from the expected value, so a passing read proves the value
        // was stored.
        assertEquals(100, AppPreference.getInt("RADIUS", 0));
        assertEquals(1, AppPreference.getInt("RADIUS_UNIT", 0));
        assertEquals(1, AppPreference.getInt("TIME_FORMAT", 0));
        assertEquals(1, AppPreference.getInt("NOTIFICATION_RINGTONE", -1));
        assertFalse(AppPreference.getBool("NOTIFICATION_VIBRATE", true));
        JSONObject row = user(me.getObjectId());
        assertEquals(100, row.getInt("radius"));
        assertEquals(1, row.getInt("radiusUnit"));

        // the server refuses the next radius (the session was ended elsewhere): each Save tries again
        JSONArray sessions = find("_Session", new JSONObject().put("user", pointer(me)));
        for (int i = 0; i < sessions.length(); i++) {
            rest("DELETE", "classes/_Session/" + sessions.getJSONObject(i).getString("objectId"), null);
        }
        choose(view, R.id.txt_radius, 3);
        // Both Saves must fail, so a refused value is not taken as saved, and each tap sends it
        // again.
        for (int tap = 0; tap < 2; tap++) {
            ShadowToast.reset();
            view.findViewById(R.id.btn_save).performClick();
            assertNotEquals("Saved", waitForToast());
        }
        // Signing in again leaves the app with a valid session.
        login(me.getUsername());
    }

    @Test
    public void storedSettingsComeBack() throws Exception {
        String email = newEmail("roundtrip");
        ParseUser me = signUp(email, UserModel.TYPE_CLIENT);
        // Radius and unit go only to the server; time format, ringtone and vibrate go only to the
        // phone.
        rest("PUT", "users/" + me.getObjectId(), new JSONObject().put("radius", 500).put("radiusUnit", 1));
        AppPreference.setInt("TIME_FORMAT", 1);
        AppPreference.setInt("NOTIFICATION_RINGTONE", 0);
        AppPreference.setBool("NOTIFICATION_VIBRATE", false);
        // Signing in must copy radius and unit from the user into the settings the screen shows.
        login(email);

        View view = openSettings();
        assertEquals("500", text(view, R.id.txt_radius));
        assertEquals("Kilometers", text(view, R.id.txt_unit));
        assertEquals("24 hours", text(view, R.id.txt_time_format));
        // Ringtone position 0 shows as "Chime", and time format 1 shows as "24 hours".
        assertEquals("Chime", text(view, R.id.txt_ringtone));
        assertFalse(((CheckBox) view.findViewById(R.id.chk_vibrate)).isChecked());
    }

    /** Opens Settings from the main screen's side bar; returns the fragment's view. */
    private static View openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_settings).performClick();
        // Runs the queued fragment switch so the container holds the settings fragment.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static void choose(View view, int id, int item) {
        view.findViewById(id).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
