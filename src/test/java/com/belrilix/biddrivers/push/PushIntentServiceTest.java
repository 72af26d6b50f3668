/*
 * Feeds pushes to the app the way a device receives them. deliver broadcasts the Parse push
 * intent, checks that PushReceiver starts PushIntentService, and runs onHandleIntent on a worker
 * thread. The first test takes the push the backend recorded for a new bid. It then checks every
 * effect of that push: the refreshed request list, the notification's text, sound and vibration,
 * the stored and shown counts, the badge broadcast, and where the notification leads. The second
 * test covers when no notification appears, and the default sound and vibration used when no
 * choice is stored. The media-store stub is registered before each test, so sound lookups find
 * rows.
 */
package com.belrilix.biddrivers.push;

import static com.belrilix.biddrivers.Backend.anywhere;
import static com.belrilix.biddrivers.Backend.bid;
import static com.belrilix.biddrivers.Backend.call;
import static com.belrilix.biddrivers.Backend.login;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.postRequest;
import static com.belrilix.biddrivers.Backend.recorded;
import static com.belrilix.biddrivers.Backend.row;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.MediaSounds;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.CTRequestListActivity;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.activity.NotificationActivity;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Executors;

/**
 * A push as the backend records it reaches PushReceiver -> PushIntentService ->
 * NotificationModel.showNotification; and when no notification is shown, and its default sound.
 */
@RunWith(RobolectricTestRunner.class)
public class PushIntentServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    @Before
    public void mediaStore() {
        Robolectric.setupContentProvider(MediaSounds.class, "media");
    }

    @Test
    public void bidPushNotifiesRefreshesListsAndOpensNotifications() throws Exception {
        String email = newEmail("pushed");
        ParseUser customer = signUp(email, UserModel.TYPE_CLIENT);
        // Starts the count at 2, so one push should make it 3.
        AppPreference.setInt("NOTIFICATION_COUNT", 2);
        // Index 1 of the notification sounds is Ding (_id 12), which gives the sound URI asserted
        // below.
        AppPreference.setInt("NOTIFICATION_RINGTONE", 1);
        // With vibration off, the notification's vibrate pattern is expected to be null.
        AppPreference.setBool("NOTIFICATION_VIBRATE", false);
        // A resolvable receiver for the badge action gives the badge broadcast a target. The last
        // badge_count broadcast is checked below.
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "launcher";
        launcher.activityInfo.name = "launcher.BadgeReceiver";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("android.intent.action.BADGE_COUNT_UPDATE"), launcher);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_ct_bits).performClick();
        CTRequestListActivity list = next(CTRequestListActivity.class);
        // The new customer has no requests yet, so the list first shows its empty state.
        waitFor(() -> list.findViewById(R.id.layout_nodata).getVisibility() == View.VISIBLE);

        // the customer posts a request from another device, a truck owner bids on it from his phone
        String description = "push " + email;
        // The description includes the unique email, so the list row can be found by it.
        ParseObject request = postRequest(description, anywhere());
        signUp(newEmail("bidder"), UserModel.TYPE_TRUCK_OWNER);
        bid(request, 50);
        call(l -> NotificationModel.Create(customer, NotificationModel.TYPE_TO_ADDED_BID, "New bid", request, null, l));
        // Pushes the backend recorded for this customer. The last one belongs to the notification
        // just created.
        List<JSONObject> pushes = recorded("pushes.jsonl", customer.getObjectId());
        // The service only notifies a signed-in user, so the customer signs in before delivery.
        login(email);
        deliver(pushes.get(pushes.size() - 1).getJSONObject("payload").toString());

        // "1 bids" shows the open list refreshed after the push.
        waitFor(() -> "1 bids".equals(bidCount(list, description)));
        // The notification id equals its type.
        Notification n = shadowOf(manager).getNotification(NotificationModel.TYPE_TO_ADDED_BID);
        assertEquals("Bid Drivers", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New bid", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(Uri.parse("content://media/internal/audio/media/12"), n.sound);
        assertNull(n.vibrate);
        assertEquals(3, AppPreference.getInt("NOTIFICATION_COUNT", 0));
        assertEquals("3", main.txt_msg_count.getText().toString());
        Intent badge = null;
        // Keeps the last broadcast that carries badge_count.
        for (Intent b : shadowOf(app).getBroadcastIntents()) {
            badge = b.hasExtra("badge_count") ? b : badge;
        }
        assertEquals(3, badge.getIntExtra("badge_count", 0));

        // Tapping the notification carries the request id under EK_DATA.
        assertEquals(request.getObjectId(), shadowOf(n.contentIntent).getSavedIntent().getStringExtra(AppConstant.EK_DATA));
        n.contentIntent.send();
        // The tap opens MainActivity, which in turn starts NotificationActivity.
        next(MainActivity.class);
        assertEquals(NotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noNotificationWithoutUserOrMessageAndDefaultSoundWithoutChoice() throws Exception {
        // With no current user, the first delivery must show nothing.
        ParseUser.logOut();
        deliver(payload("Paid"));
        signUp(newEmail("quiet"), UserModel.TYPE_CLIENT);
        // A signed-in user with an empty alert also gets nothing, so the size of 0 covers both
        // cases.
        deliver(payload(""));
        assertEquals(0, shadowOf(manager).size());

        deliver(payload("Paid"));
        Notification n = shadowOf(manager).getNotification(NotificationModel.TYPE_CT_PAID);
        // This test stores no ringtone choice, so the system's default notification sound is used.
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        // Vibration was not turned off here, so a pattern of 9 entries is set.
        assertEquals(9, n.vibrate.length);
    }

    private static String payload(String alert) throws Exception {
        // data is sent as a JSON string, not as a nested object.
        return new JSONObject().put("type", NotificationModel.TYPE_CT_PAID).put("alert", alert).put("data", "{}").toString();
    }

    /** Sends the push broadcast as the phone receives it and runs the service PushReceiver starts. */
    private void deliver(String payload) throws Exception {
        app.sendBroadcast(new Intent("com.parse.push.intent.RECEIVE").putExtra("com.parse.Data", payload));
        // Runs the receiver, which records the service start.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(PushIntentService.class.getName(), started.getComponent().getClassName());
        // Only create is run. onHandleIntent is called directly below, which the test can do
        // because it is in the service's package.
        PushIntentService service = Robolectric.buildIntentService(PushIntentService.class, started).create().get();
        // on a worker thread, as IntentService runs it
        Executors.newSingleThreadExecutor().submit(() -> service.onHandleIntent(started)).get();
    }

    /** The bid count the open request list shows for the request, or null when it is not listed. */
    private static String bidCount(CTRequestListActivity list, String description) {
        // The row whose txt_desc shows this description, or null.
        View row = row(list.findViewById(R.id.listView), R.id.txt_desc, description);
        return row == null ? null : ((TextView) row.findViewById(R.id.txt_count)).getText().toString();
    }
}
