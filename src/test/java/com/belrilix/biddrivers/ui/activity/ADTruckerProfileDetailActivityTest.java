/*
 * Drives an admin's trucker vetting screens for a trucker made with truckerWithPapers. adminMenu()
 * signs in a fresh admin. openDetail() taps the trucker's row, checks the profile's email and
 * steps on to the detail screen. confirm() presses the positive button of the latest dialog. The
 * approve test checks the state, mail, push and notification the decision produces, then reads the
 * trucker's reviews from the approved list. The reject test checks the other state and that the
 * profile closes when it has no trucker.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.admin;
import static com.belrilix.biddrivers.Backend.anywhere;
import static com.belrilix.biddrivers.Backend.call;
import static com.belrilix.biddrivers.Backend.find;
import static com.belrilix.biddrivers.Backend.login;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.pointer;
import static com.belrilix.biddrivers.Backend.postRequest;
import static com.belrilix.biddrivers.Backend.recorded;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.truckerWithPapers;
import static com.belrilix.biddrivers.Backend.user;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.PhotoDialog;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * An admin vets a trucker (details, photos, approval through the confirm dialog) and reads
 * an approved trucker's reviews; and the reject branch.
 */
@RunWith(RobolectricTestRunner.class)
public class ADTruckerProfileDetailActivityTest {

    @Test
    public void adminApprovesVettedTruckerThenReadsItsReviews() throws Exception {
        String email = newEmail("vetted");
        // The vetting details and the license and insurance files expected below all come from
        // this helper's trucker.
        ParseUser trucker = truckerWithPapers(email);
        // A client signs up and posts a request, so the review below has a request and a reviewer.
        signUp(newEmail("reviewer"), UserModel.TYPE_CLIENT);
        ParseObject request = postRequest("reviewed " + email, anywhere());
        call(l -> ReviewModel.AddReview(request, trucker, true, "Careful driver", l));
        // The admin is created last, so the screens open under the admin's sign-in.
        ADMainActivity main = adminMenu();

        main.findViewById(R.id.btn_vetting_trucker).performClick();
        ADTruckerListActivity vetting = next(ADTruckerListActivity.class);
        ADTruckerProfileDetailActivity detail = openDetail(vetting, trucker);
        // drawableOf compares the resource ids the icons were created from, not the images
        // themselves.
        assertEquals(R.drawable.oce_c, drawableOf(detail, R.id.img_truck_oce));
        assertEquals(R.drawable.ocen_n, drawableOf(detail, R.id.img_trailer_ocen));
        assertEquals("50mm", textOf(detail, R.id.txt_hitch_size));
        assertEquals("Yes NSW M-42", textOf(detail, R.id.txt_mover_yn) + " " + textOf(detail, R.id.txt_mover_state)
                + " " + textOf(detail, R.id.txt_mover_number));
        assertEquals("Forklift", textOf(detail, R.id.txt_other_licenses));
        // Each photo tap opens PhotoDialog. Its static photoFile holds the file last shown, so
        // each URL check must follow its own tap.
        detail.findViewById(R.id.img_license).performClick();
        next(PhotoDialog.class);
        assertEquals(trucker.getParseFile("driverLicense").getUrl(), PhotoDialog.photoFile.getUrl());
        detail.findViewById(R.id.img_insurance).performClick();
        next(PhotoDialog.class);
        assertEquals(trucker.getParseFile("insurance").getUrl(), PhotoDialog.photoFile.getUrl());

        // Done asks first, and nothing is saved until confirm() presses the positive button.
        detail.findViewById(R.id.btn_done).performClick();
        confirm();
        // Both must hold: the detail screen closes, and the refreshed vetting list no longer holds
        // the trucker.
        waitFor(() -> detail.isFinishing() && position(vetting, trucker) < 0);
        // The state is read from the server row, not from the local trucker object.
        assertEquals(UserModel.TYPE_USER_APPROVE, user(trucker.getObjectId()).getInt("state"));
        // Exactly one mail is recorded for the trucker's address, and its text is the approved
        // message string.
        waitFor(() -> recorded("mails.jsonl", email).size() == 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_approved),
                recorded("mails.jsonl", email).get(0).getString("text"));
        // The first push recorded for the trucker carries the admin-accepted type in its payload.
        assertEquals(NotificationModel.TYPE_ADMIN_ACCEPTED_TO,
                recorded("pushes.jsonl", trucker.getObjectId()).get(0).getJSONObject("payload").getInt("type"));
        // The decision writes exactly one Notification row addressed to the trucker.
        assertEquals(1, find("Notification", new JSONObject().put("toUser", pointer(trucker))).length());

        main.findViewById(R.id.btn_approved_trucker).performClick();
        // For an approved trucker, Done on the detail screen opens the review list directly; no
        // dialog is confirmed.
        openDetail(next(ADTruckerListActivity.class), trucker).findViewById(R.id.btn_done).performClick();
        CTReviewListActivity reviews = next(CTReviewListActivity.class);
        // Only the review added at the start exists for this trucker.
        waitFor(() -> reviews.mDataList.size() == 1);
        assertEquals("Careful driver", reviews.mDataList.get(0).getString("message"));
    }

    @Test
    public void rejectingSetsStateTwoAndDropsTheTruckerFromVetting() throws Exception {
        String email = newEmail("rejected");
        ParseUser trucker = truckerWithPapers(email);
        ADMainActivity main = adminMenu();

        main.findViewById(R.id.btn_vetting_trucker).performClick();
        ADTruckerListActivity vetting = next(ADTruckerListActivity.class);
        ADTruckerProfileDetailActivity detail = openDetail(vetting, trucker);
        // Reject also asks first and saves only after confirm().
        detail.findViewById(R.id.btn_reject).performClick();
        confirm();
        waitFor(() -> detail.isFinishing() && position(vetting, trucker) < 0);
        assertEquals(UserModel.TYPE_USER_REJECT, user(trucker.getObjectId()).getInt("state"));
        // The rejected message goes out by mail exactly once.
        waitFor(() -> recorded("mails.jsonl", email).size() == 1);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.msg_rejected),
                recorded("mails.jsonl", email).get(0).getString("text"));
        assertEquals(1, find("Notification", new JSONObject().put("toUser", pointer(trucker))).length());

        // brought back after its process was gone, the profile has no trucker handed over: it closes
        ADTruckerProfileActivity.mHUser = null;
        // setup() runs onCreate, and with mHUser null the activity must already be finishing.
        assertTrue(Robolectric.buildActivity(ADTruckerProfileActivity.class).setup().get().isFinishing());
    }

    private static ADMainActivity adminMenu() throws Exception {
        // Each call makes an admin with a new email, signs it in and returns a fully set-up main
        // menu.
        String email = newEmail("admin");
        admin(email);
        login(email);
        return Robolectric.buildActivity(ADMainActivity.class).setup().get();
    }

    /** Taps the trucker's row of the list, then Next on its profile, as the admin does. */
    private static ADTruckerProfileDetailActivity openDetail(ADTruckerListActivity list, ParseUser trucker) throws Exception {
        // The list fills after it opens, so the row is used only once the trucker appears in
        // mDataList.
        waitFor(() -> position(list, trucker) >= 0);
        ListView rows = list.lst_requests;
        // The row is built from the list's adapter with a null convertView, and its container is
        // clicked as a tap would be.
        rows.getAdapter().getView(position(list, trucker), null, rows).findViewById(R.id.layout_container).performClick();
        ADTruckerProfileActivity profile = next(ADTruckerProfileActivity.class);
        // The profile must show this trucker before Next moves on to the detail screen.
        assertEquals(trucker.getUsername(), textOf(profile, R.id.txt_email));
        profile.findViewById(R.id.btn_next).performClick();
        return next(ADTruckerProfileDetailActivity.class);
    }

    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * Matches by object id. It returns -1 when the trucker is not listed, which the waits use to
     * detect removal after a decision.
     */
    private static int position(ADTruckerListActivity list, ParseUser trucker) {
        for (int i = 0; i < list.mDataList.size(); i++) {
            if (list.mDataList.get(i).getObjectId().equals(trucker.getObjectId())) {
                return i;
            }
        }
        return -1;
    }

    private static String textOf(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int drawableOf(Activity screen, int id) {
        // Robolectric's drawable shadow records the resource id the drawable was created from, so
        // callers compare ids with R.drawable values.
        return shadowOf(((ImageView) screen.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
