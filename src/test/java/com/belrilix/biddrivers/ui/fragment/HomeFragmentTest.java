/*
 * Takes one truck owner through three approval states by changing the state on the server, signing
 * in again and building a fresh MainActivity each time. Pending and rejected owners see a banner
 * and get a toast instead of a list. Approved owners see no banner, and each of the three buttons
 * starts its own list activity.
 */
package com.belrilix.biddrivers.ui.fragment;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.activity.TOHomeBidNowListActivity;
import com.belrilix.biddrivers.ui.activity.TOHomePendingListActivity;
import com.belrilix.biddrivers.ui.activity.TOHomeScheduledListActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A truck owner's home shows the pending or rejected banner, and its three lists open only
 * once the owner is approved (state 1).
 */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {

    @Test
    public void listsOpenOnlyWhenApproved() throws Exception {
        String email = newEmail("to-home");
        String id = truckOwner(email, anywhere()).getObjectId();
        View home = home();
        assertEquals(str(R.string.application_pending), ((TextView) home.findViewById(R.id.txt_alarm)).getText().toString());
        // While pending, the request list is refused with the not-approved message.
        home.findViewById(R.id.btn_to_request).performClick();
        assertEquals(str(R.string.msg_profile_no_approved), ShadowToast.getTextOfLatestToast());

        // The state is changed only on the server, so login must run again for the app's current
        // user to carry it before the home is rebuilt.
        rest("PUT", "users/" + id, new JSONObject().put("state", UserModel.TYPE_USER_REJECT));
        login(email);
        home = home();
        assertEquals(str(R.string.application_rejected), ((TextView) home.findViewById(R.id.txt_alarm)).getText().toString());
        home.findViewById(R.id.btn_to_pending).performClick();
        assertEquals(str(R.string.msg_profile_rejected), ShadowToast.getTextOfLatestToast());
        // Neither refused click started an activity, since any start would still sit in the
        // application's queue.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        rest("PUT", "users/" + id, new JSONObject().put("state", UserModel.TYPE_USER_APPROVE));
        login(email);
        home = home();
        assertEquals(View.GONE, home.findViewById(R.id.txt_alarm).getVisibility());
        int[] buttons = {R.id.btn_to_request, R.id.btn_to_pending, R.id.btn_to_accepted};
        Class<?>[] lists = {TOHomeBidNowListActivity.class, TOHomePendingListActivity.class, TOHomeScheduledListActivity.class};
        for (int i = 0; i < 3; i++) {
            home.findViewById(buttons[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass sees only the
            // activity its own click started.
            assertEquals(lists[i].getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        }
    }

    /** The home of a new main screen, as after login. */
    private static View home() {
        // Each call builds a new MainActivity, so the home reflects the user signed in at that
        // moment.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        return main.getSupportFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String str(int id) {
        // Resolves through the application, since the helper has no activity at hand.
        return RuntimeEnvironment.getApplication().getString(id);
    }
}
