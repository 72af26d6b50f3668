/*
 * Robolectric test of the main menu's three choices, run against one MainMenuActivity. Three
 * parallel arrays hold, at each index, a button, the user type it should select and the title
 * string it should show. For each index the test clicks the button, takes the LoginActivity it
 * started, and checks the static LoginActivity.mType, the title text, and whether sign-up and
 * forgot-password are shown.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.next;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each choice of the main menu opens Login for its type; the admin's has no sign-up and no
 * forgot-password.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuActivityTest {

    @Test
    public void choicesOpenLoginForTheirType() {
        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        // The three arrays line up by index, so a new choice needs an entry in each array at the
        // same position.
        int[] buttons = {R.id.btn_truck_owner, R.id.btn_customer, R.id.btn_admin};
        int[] types = {UserModel.TYPE_TRUCK_OWNER, UserModel.TYPE_CLIENT, UserModel.TYPE_ADMINISTRATOR};
        int[] titles = {R.string.have_truck, R.string.need_truck, R.string.I_admin};
        for (int i = 0; i < buttons.length; i++) {
            menu.findViewById(buttons[i]).performClick();
            LoginActivity login = next(LoginActivity.class);
            // mType is static on LoginActivity, so it is read from the class rather than from the
            // login instance.
            assertEquals(types[i], LoginActivity.mType);
            assertEquals(login.getString(titles[i]), ((TextView) login.findViewById(R.id.txt_title)).getText().toString());
            // Only the administrator type hides the two views; for example, index 2 expects
            // View.GONE.
            int shown = types[i] == UserModel.TYPE_ADMINISTRATOR ? View.GONE : View.VISIBLE;
            assertEquals(shown, login.findViewById(R.id.btn_signup).getVisibility());
            assertEquals(shown, login.findViewById(R.id.txt_forgot_password).getVisibility());
        }
    }
}
