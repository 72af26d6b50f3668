/*
 * Checks the admin's sign-out from the main menu. Logout in the action bar asks first; yes returns
 * to MainMenuActivity with the current user and the auto sign-in flag cleared.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.Backend;
import com.belrilix.biddrivers.R;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * For the admin: Log out in the action bar asks, signs out and returns to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ADMainActivityTest {

    @Test
    public void logOutSignsOut() throws Exception {
        String email = newEmail("adlogout");
        Backend.admin(email);
        Backend.login(email);
        // Set to true first, because the final getBool uses true as its default and so passes only
        // if logout wrote false.
        AppPreference.setBool("SIGN_IN_AUTO", true);
        ADMainActivity main = Robolectric.buildActivity(ADMainActivity.class).setup().get();

        main.getSupportActionBar().getCustomView().findViewById(R.id.action_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The main menu starts only after sign-out finishes, so the test waits for a started
        // activity before taking it with next().
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(MainMenuActivity.class);
        assertTrue(main.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(AppPreference.getBool("SIGN_IN_AUTO", true));
    }
}
