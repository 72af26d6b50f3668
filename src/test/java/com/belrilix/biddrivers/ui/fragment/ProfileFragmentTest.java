/*
 * Tests the profile fragment inside MainActivity against the backend. One test edits and saves a
 * truck owner's profile with a new avatar, then follows the two owner-only buttons. Another feeds
 * failing fields in reverse order to prove which check answers first. A third changes a client's
 * email and password and expects the session to end and the new credentials to work.
 */
package com.belrilix.biddrivers.ui.fragment;

import static com.belrilix.biddrivers.Backend.PASSWORD;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.user;
import static com.belrilix.biddrivers.Backend.waitFor;
import static com.belrilix.biddrivers.Backend.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.BrowserActivity;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.activity.MainMenuActivity;
import com.belrilix.biddrivers.ui.activity.TOTruckAttrActivity;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The profile in the main screen: edit and save (avatar through picker and cropper), the
 * truck-owner buttons, the checks in their order, and changed credentials ending the session.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileFragmentTest {

    @Test
    public void truckOwnerEditsProfile() throws Exception {
        ParseUser me = signUp(newEmail("profile"), UserModel.TYPE_TRUCK_OWNER);
        MainActivity main = signedIn();
        View view = openProfile(main);
        // The description field is shown to a truck owner; the client test below expects it
        // hidden.
        assertEquals(View.VISIBLE, view.findViewById(R.id.edt_desc).getVisibility());

        view.findViewById(R.id.img_avatar).performClick();
        // The avatar click starts the picker; the helper answers it and then the cropper it
        // starts.
        pickAndCropPhoto(main);
        set(view, R.id.edt_name, "Tom Trucker");
        set(view, R.id.edt_phone_number, "5550199");
        set(view, R.id.edt_desc, "Two flatbeds");
        view.findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.Saved), waitForToast());

        JSONObject row = user(me.getObjectId());
        assertEquals("Tom Trucker", row.getString("fullName"));
        assertEquals("5550199", row.getString("phoneNumber"));
        assertEquals("Two flatbeds", row.getString("description"));
        // The uploaded avatar is stored under a name ending in "avatar.jpg", although the picked
        // file was a PNG.
        assertTrue(row.getJSONObject("avatar").getString("name").endsWith("avatar.jpg"));
        // the side bar shows the saved profile; the session goes on
        waitFor(() -> "Tom Trucker".equals(((TextView) main.findViewById(R.id.txt_name)).getText().toString()));
        assertFalse(main.isFinishing());

        view.findViewById(R.id.btn_truck).performClick();
        // Both owner buttons must start their screens.
        next(TOTruckAttrActivity.class);
        view.findViewById(R.id.btn_stripe_connect).performClick();
        next(BrowserActivity.class);
    }

    @Test
    public void checksStopTheSaveInTheirOrder() throws Exception {
        signUp(newEmail("profilechecks"), UserModel.TYPE_TRUCK_OWNER);
        MainActivity main = signedIn();
        View view = openProfile(main);
        // Traced: the first pass empties the description and expects its message. The second also
        // empties the phone and expects the phone message, which proves the phone check runs
        // earlier. The last pass sets the name to one space, so a blank name counts as missing and
        // is checked first of all.
        Object[][] cases = {
                {R.id.edt_name, " ", R.string.valid_No_fullname},
                {R.id.edt_email, "", R.string.valid_No_email},
                {R.id.edt_email, "not-an-email", R.string.valid_Invalid_email},
                {R.id.edt_password, "", R.string.valid_No_password},
                {R.id.edt_password, PASSWORD + "x", R.string.valid_Invalid_password},
                {R.id.edt_phone_number, "", R.string.valid_No_phone},
                {R.id.edt_desc, "", R.string.valid_No_description},
        };
        // each case breaks one more field, in reverse order, so only the first check may answer
        for (int i = cases.length - 1; i >= 0; i--) {
            set(view, (Integer) cases[i][0], (String) cases[i][1]);
            // Clearing earlier toasts makes the latest one come from this click alone.
            ShadowToast.reset();
            view.findViewById(R.id.btn_save).performClick();
            assertEquals(main.getString((Integer) cases[i][2]), ShadowToast.getTextOfLatestToast());
            // With no progress dialog showing, no save began.
            assertFalse(main.dlg_progress.isShowing());
        }
    }

    @Test
    public void changedCredentialsEndTheSession() throws Exception {
        signUp(newEmail("creds"), UserModel.TYPE_CLIENT);
        // Auto sign-in is switched on so the test can see the credential change turn it off.
        AppPreference.setBool("SIGN_IN_AUTO", true);
        MainActivity main = signedIn();
        View view = openProfile(main);
        assertEquals(View.GONE, view.findViewById(R.id.edt_desc).getVisibility());

        String email = newEmail("moved");
        set(view, R.id.edt_email, email);
        set(view, R.id.edt_password, "newpass34");
        set(view, R.id.edt_confirm_password, "newpass34");
        view.findViewById(R.id.btn_save).performClick();
        // The new screen is started after the background save, so the test polls the queue first.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(MainMenuActivity.class);
        assertEquals(main.getString(R.string.msg_changed_credential), ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
        // The default passed is true, so false here means the flag was stored as false.
        assertFalse(AppPreference.getBool("SIGN_IN_AUTO", true));

        ParseUser.logOut();
        // A lambda can only write to effectively final locals, so the result goes into an array;
        // "pending" means no answer yet, and null means the login succeeded.
        String[] error = {"pending"};
        UserModel.Login(email, "newpass34", (u, e) -> error[0] = e);
        waitFor(() -> !"pending".equals(error[0]));
        assertNull(error[0]);
    }

    /** The main screen as the sign-in leaves it (the sign-in stores the password the profile shows). */
    private static MainActivity signedIn() {
        // The profile's password field must hold PASSWORD, or the password checks would refuse an
        // unchanged form.
        AppPreference.setStr("SIGN_IN_PASSWORD", PASSWORD);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static View openProfile(MainActivity main) {
        main.findViewById(R.id.btn_profile).performClick();
        // Runs the queued fragment switch so the container holds the profile before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static void set(View view, int id, String text) {
        ((EditText) view.findViewById(id)).setText(text);
    }

    /** Answers the picker with a photo, then runs the cropper it starts and hands back its result. */
    private static void pickAndCropPhoto(MainActivity main) throws Exception {
        ShadowActivity shadow = shadowOf(main);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        File photo = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300 by 200 PNG is written to the cache so the picker result points at a real file.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // Answering the picker made the activity start the cropper; only create() runs on it, and
        // its result is handed back as if it had finished.
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).create().get();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }
}
