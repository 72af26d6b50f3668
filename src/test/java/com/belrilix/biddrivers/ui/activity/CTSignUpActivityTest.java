/*
 * Checks customer sign-up on CTSignUpActivity. The first test picks an avatar, fills the form and
 * submits. It then checks the main screen that opens, the signed-in user's fields and that the
 * uploaded avatar is a PNG. The second test feeds one invalid form after another into the same
 * screen and expects a specific toast and no progress dialog each time.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.PASSWORD;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.pickPhoto;
import static com.belrilix.biddrivers.Backend.user;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * A customer signs up with an avatar (picker and cropper), is signed in and sees the
 * customer home; the form's checks stop a sign-up.
 */
@RunWith(RobolectricTestRunner.class)
public class CTSignUpActivityTest {

    /**
     * Sets every field on each call, so a reused screen keeps nothing from the previous round; the
     * phone number is fixed because no case tests it.
     */
    private static void fill(CTSignUpActivity screen, String email, String confirmEmail, String password,
                             String confirmPassword, String name) {
        screen.edt_email.setText(email);
        screen.edt_confirm_email.setText(confirmEmail);
        screen.edt_password.setText(password);
        screen.edt_confirm_password.setText(confirmPassword);
        screen.edt_name.setText(name);
        screen.edt_phone_number.setText("5550101");
    }

    @Test
    public void customerSignsUpAndLandsOnMainScreen() throws Exception {
        String email = newEmail("customer");
        CTSignUpActivity screen = Robolectric.buildActivity(CTSignUpActivity.class).setup().get();
        screen.img_avatar.performClick();
        pickPhoto(screen);
        fill(screen, email, email, PASSWORD, PASSWORD, "Carla Customer");
        screen.findViewById(R.id.btn_submit).performClick();

        // Sign-up finishes asynchronously; the next started activity marks its end.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        MainActivity main = next(MainActivity.class);
        // A customer sees the client layout and not the truck owner's layout.
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_client).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layout_trucker_owner).getVisibility());
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        assertEquals(UserModel.TYPE_CLIENT, user.getInt("type"));
        assertEquals("Carla Customer", user.getString("fullName"));
        // the cropped avatar (a square PNG) was uploaded with the account
        String url = user(user.getObjectId()).getJSONObject("avatar").getString("url");
        byte[] head = new byte[4];
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(4, in.read(head));
        }
        // The first four bytes of every PNG file are 0x89 followed by "PNG", so the uploaded
        // avatar is a PNG.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
    }

    @Test
    public void checksStopTheSignUp() throws Exception {
        String email = newEmail("checks");
        CTSignUpActivity screen = Robolectric.buildActivity(CTSignUpActivity.class).setup().get();
        // Each row holds email, confirm email, password, confirm password, name and the expected
        // toast, and breaks one more check than the rows before it. In the malformed-address row
        // both e-mails match, so only the format fails; a name of one space must count as no name.
        Object[][] cases = {
                {"", email, PASSWORD, PASSWORD, "Name", R.string.valid_No_email},
                {"not-an-email", "not-an-email", PASSWORD, PASSWORD, "Name", R.string.valid_Invalid_email},
                {email, "other" + email, PASSWORD, PASSWORD, "Name", R.string.valid_Invalid_confirm_email},
                {email, email, "", "", "Name", R.string.valid_No_password},
                {email, email, PASSWORD, PASSWORD + "x", "Name", R.string.valid_Invalid_password},
                {email, email, PASSWORD, PASSWORD, " ", R.string.valid_No_fullname},
        };
        for (Object[] c : cases) {
            fill(screen, (String) c[0], (String) c[1], (String) c[2], (String) c[3], (String) c[4]);
            screen.findViewById(R.id.btn_submit).performClick();
            // Arrays.toString names the failing row in the assertion message.
            assertEquals(Arrays.toString(c), screen.getString((Integer) c[5]), ShadowToast.getTextOfLatestToast());
            // A refused sign-up must not leave the progress dialog showing.
            assertFalse(screen.dlg_progress.isShowing());
        }
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
    }
}
