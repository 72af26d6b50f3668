/*
 * Robolectric tests of MainActivity. Each test signs up a user through the Backend helpers, stores
 * the AppPreference values the screen is checked against, builds the activity with setup(), and
 * then clicks real views. The first test reads the result of each click from the fragment in
 * R.id.container or from the next started screen. The shown helper idles the main looper before
 * each container read, so a fragment transaction queued by a click has run by then. The second
 * test drives the two buttons of the logout dialog and checks the user and the preference the Yes
 * path clears.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.fragment.HomeFragment;
import com.belrilix.biddrivers.ui.fragment.ProfileFragment;
import com.belrilix.biddrivers.ui.fragment.SettingsFragment;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The main screen's side bar and action bar open their screens; Log out there asks,
 * signs out and returns to the main menu.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void sideBarAndActionBarOpenTheirScreens() throws Exception {
        signUp(newEmail("main"), UserModel.TYPE_CLIENT);
        // Stored before buildActivity, because the check right after setup already expects the
        // badge to read "3".
        AppPreference.setInt("NOTIFICATION_COUNT", 3);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("3", main.txt_msg_count.getText().toString());
        assertTrue(shown(main) instanceof HomeFragment);

        // The menu button sits in the action bar's custom view, not in the activity layout, so it
        // is found from getCustomView.
        main.getSupportActionBar().getCustomView().findViewById(R.id.action_menu).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // At most 100 steps of 20 ms, about 2 s of looper time. The loop stops as soon as
        // layout_side reports open.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(main.findViewById(R.id.layout_side)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll(); // the slide runs per drawn frame; Robolectric draws none
        }
        // Fails here if all 100 steps ran out with the drawer still closed.
        assertTrue(drawer.isDrawerOpen(main.findViewById(R.id.layout_side)));
        // These three buttons replace the fragment in place. Going settings, profile, then home
        // shows that each click swaps out the previous fragment and that Home brings HomeFragment
        // back.
        main.findViewById(R.id.btn_settings).performClick();
        assertTrue(shown(main) instanceof SettingsFragment);
        main.findViewById(R.id.btn_profile).performClick();
        assertTrue(shown(main) instanceof ProfileFragment);
        main.findViewById(R.id.btn_home).performClick();
        assertTrue(shown(main) instanceof HomeFragment);
        // Terms and Instructions start their own activities instead of swapping a fragment.
        main.findViewById(R.id.btn_terms).performClick();
        next(TermsActivity.class);
        main.findViewById(R.id.btn_instructions).performClick();
        next(InstructionsActivity.class);

        // The envelope icon and the count text both lead to the notifications screen.
        main.action_email.performClick();
        next(NotificationActivity.class);
        main.txt_msg_count.performClick();
        next(NotificationActivity.class);
    }

    @Test
    public void logOutAsksThenSignsOut() throws Exception {
        signUp(newEmail("logout"), UserModel.TYPE_TRUCK_OWNER);
        // The final check reads this key with a default of true, so it passes only if logout
        // stores false, not if it removes the key.
        AppPreference.setBool("SIGN_IN_AUTO", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        main.findViewById(R.id.btn_logout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_no).performClick();
        // No only closes the dialog; the main screen keeps running.
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.findViewById(R.id.btn_logout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // On the Yes path the next screen is started asynchronously, so the test polls until an
        // intent is queued before next reads it.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(MainMenuActivity.class);
        assertTrue(main.isFinishing());
        assertNull(ParseUser.getCurrentUser());
        assertFalse(AppPreference.getBool("SIGN_IN_AUTO", true));
    }

    private static Fragment shown(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }
}
