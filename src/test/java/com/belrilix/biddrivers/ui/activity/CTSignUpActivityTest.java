package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.PASSWORD;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import com.belrilix.biddrivers.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Job 10: a customer signs up and is signed in on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class CTSignUpActivityTest {

    @Test
    public void customerSignsUpAndLandsOnMainScreen() throws Exception {
        String email = newEmail("customer");
        CTSignUpActivity screen = Robolectric.buildActivity(CTSignUpActivity.class).setup().get();
        screen.edt_email.setText(email);
        screen.edt_confirm_email.setText(email);
        screen.edt_name.setText("Carla Customer");
        screen.edt_password.setText(PASSWORD);
        screen.edt_confirm_password.setText(PASSWORD);
        screen.edt_phone_number.setText("5550101");
        screen.findViewById(R.id.btn_submit).performClick();

        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(MainActivity.class);
        ParseUser user = ParseUser.getCurrentUser();
        assertEquals(email, user.getUsername());
        assertEquals(200, user.getInt("type"));
        assertEquals("Carla Customer", user.getString("fullName"));
    }
}
