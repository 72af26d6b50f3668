/*
 * Seeds two reviews of one truck owner and shows them on the review list twice. The first time,
 * the owner is handed over through the static mTruckOwerObj, as the bidder's details screen does.
 * That pass checks the thumb icons and the hidden answer button, then deletes one review and
 * confirms it in the backend. The second time, the truck owner opens his own list from the main
 * screen, answers the remaining review, and the test waits for the answer in both the backend and
 * the list.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A truck owner's reviews are listed (thumbs up or down), one is deleted, and the truck owner
 * opens them from the main screen's side bar (an entry customers don't have) and answers one.
 */
@RunWith(RobolectricTestRunner.class)
public class CTReviewListActivityTest {

    /**
     * Returns the drawable resource id that the row's rating icon was created from.
     */
    private static int rating(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.img_rate)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void reviewsAreListedDeletedAndAnswered() throws Exception {
        ParseGeoPoint point = anywhere();
        String truckerEmail = newEmail("trucker");
        final ParseUser trucker = truckOwner(truckerEmail, point);
        signUp(newEmail("customer"), UserModel.TYPE_CLIENT);
        final ParseObject request = postRequest("Desk", point);
        call(l -> ReviewModel.AddReview(request, trucker, true, "Friendly", l));
        call(l -> ReviewModel.AddReview(request, trucker, false, "Late", l));

        MainActivity customerMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A signed-in customer's main screen hides the reviews entry.
        assertEquals(View.GONE, customerMain.findViewById(R.id.btn_reviews).getVisibility());
        // handed on as the bidder's details screen does
        CTReviewListActivity.mTruckOwerObj = trucker;
        CTReviewListActivity list = Robolectric.buildActivity(CTReviewListActivity.class).setup().get();
        waitFor(() -> list.mDataList.size() == 2);
        View good = row(list.lst_reviews, R.id.txt_message, "Friendly");
        View bad = row(list.lst_reviews, R.id.txt_message, "Late");
        assertEquals(R.drawable.ic_thumb_up, rating(good));
        assertEquals(R.drawable.ic_thumb_down, rating(bad));
        // Reached from the customer's side, even a good review has its answer button hidden.
        assertEquals(View.GONE, good.findViewById(R.id.btn_response).getVisibility());
        bad.findViewById(R.id.btn_delete).performClick();
        waitFor(() -> list.mDataList.size() == 1);
        JSONArray left = find("Review", new JSONObject().put("truckUser", pointer(trucker)));
        assertEquals(1, left.length());
        assertEquals("Friendly", left.getJSONObject(0).getString("message"));

        // the truck owner opens his reviews from the side bar and answers
        login(truckerEmail);
        // Cleared so the list opened from the main screen does not reuse the truck owner handed
        // over earlier.
        CTReviewListActivity.mTruckOwerObj = null;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_reviews).performClick();
        CTReviewListActivity own = next(CTReviewListActivity.class);
        waitFor(() -> own.mDataList.size() == 1);
        View answerable = row(own.lst_reviews, R.id.txt_message, "Friendly");
        assertEquals(View.VISIBLE, answerable.findViewById(R.id.btn_response).getVisibility());
        answerable.findViewById(R.id.btn_response).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_response)).setText("Thank you");
        dialog.findViewById(R.id.btn_yes).performClick();
        // REST path of the one review left, whose objectId comes from the backend lookup after the
        // deletion.
        String path = "classes/Review/" + left.getJSONObject(0).getString("objectId");
        waitFor(() -> "Thank you".equals(rest("GET", path, null).getString("response")));
        waitFor(() -> row(own.lst_reviews, R.id.txt_response, "Thank you") != null);
    }
}
