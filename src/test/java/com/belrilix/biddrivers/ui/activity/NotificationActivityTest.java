/*
 * Robolectric test of the notifications screen. It writes two Notification rows for a new client
 * through the REST helper and registers a package-manager entry that answers the badge intent. It
 * then opens NotificationActivity from MainActivity's envelope icon. The test polls the list
 * adapter for the order of the rows, polls the server for their isRead flags, and then checks the
 * stored count, the main screen's count text and the badge broadcast's extra.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.rest;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The notifications screen, opened from the main screen's action bar, lists the user's
 * notifications newest first, marks them read and resets the count and the launcher badge.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    /**
     * Action of the intent whose broadcast carries the new badge count in the "badge_count" extra.
     */
    private static final String BADGE = "android.intent.action.BADGE_COUNT_UPDATE";

    @Test
    public void listsNewestFirstAndMarksRead() throws Exception {
        ParseUser me = signUp(newEmail("notes"), UserModel.TYPE_CLIENT);
        // Posted before "newer news", so a newest-first list puts it at position 1.
        String older = notify(me, "older news");
        String newer = notify(me, "newer news");
        // Matches the two unread rows; the test expects it to be 0 at the end.
        AppPreference.setInt("NOTIFICATION_COUNT", 2);
        // a launcher that takes badge counts
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "test.launcher";
        launcher.activityInfo.name = "test.launcher.Badges";
        // Registers the ResolveInfo so that a package-manager query for the BADGE intent finds a
        // receiver.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(BADGE), launcher);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.action_email.performClick();
        NotificationActivity screen = next(NotificationActivity.class);
        ListView list = screen.findViewById(R.id.listView);
        // The rows load asynchronously, so the test polls until the adapter holds both.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("newer news", message(list, 0));
        assertEquals("older news", message(list, 1));

        // The read flags are written on the server in the background, so each row is fetched over
        // REST until both are true.
        waitFor(() -> read(older) && read(newer));
        assertEquals(0, AppPreference.getInt("NOTIFICATION_COUNT", -1));
        // MainActivity is still alive behind the notifications screen, and its count text must
        // also drop to "0".
        assertEquals("0", main.txt_msg_count.getText().toString());
        // Takes the first broadcast with the BADGE action; get() fails the test if none was sent.
        Intent badge = shadowOf(app).getBroadcastIntents().stream().filter(i -> BADGE.equals(i.getAction())).findFirst().get();
        // A default of -1 tells a missing extra apart from a real count of 0.
        assertEquals(0, badge.getIntExtra("badge_count", -1));
    }

    private static String message(ListView list, int position) {
        // Builds the row view straight from the adapter with no recycled view, so the text is read
        // without laying out the list.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txt_message)).getText().toString();
    }

    /** A notification row for the user, as another user's action would leave it; returns its id. */
    private static String notify(ParseUser to, String message) throws Exception {
        // Parse REST pointer to a _User row, identified by the recipient's objectId.
        JSONObject toUser = new JSONObject().put("__type", "Pointer").put("className", "_User").put("objectId", to.getObjectId());
        // Type 0 with isRead false, an unread row for the screen to mark.
        JSONObject row = new JSONObject().put("toUser", toUser).put("type", 0).put("message", message).put("isRead", false);
        return rest("POST", "classes/Notification", row).getString("objectId");
    }

    private static boolean read(String id) throws Exception {
        // optBoolean gives false when the field is absent, so a missing flag counts as unread.
        return rest("GET", "classes/Notification/" + id, null).optBoolean("isRead");
    }
}
