package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.PASSWORD;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.recorded;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Jobs 2-4: the main menu opens Login for the chosen type, a customer signs in, and "forgot
 * password" has the backend send the reset mail.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void customerLogsInFromMainMenuAndResetsPassword() throws Exception {
        String email = newEmail("login");
        signUp(email, 200);
        ParseUser.logOut();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.btn_customer).performClick();
        LoginActivity login = next(LoginActivity.class);
        assertEquals(200, LoginActivity.mType);

        login.edt_email.setText(email);
        login.findViewById(R.id.txt_forgot_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        waitFor(() -> !recorded("mails.jsonl", email).isEmpty());

        login.edt_password.setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(MainActivity.class);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        assertEquals(email, AppPreference.getStr("SIGN_IN_USERNAME", null));
    }
}
