/*
 * Runs a truck owner's whole sign-up through the real screens against the backend. The login
 * screen's sign-up button opens the first form, whose Next refuses to go on until both photos and
 * a description exist. The truck attribute form then refuses to submit without a hitch size. After
 * submit the test waits for the started BrowserActivity and checks every saved field and uploaded
 * file on the server row. Last, it drives that page's WebView callbacks and its pause.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * A truck owner signs up in two steps (photos through the cropper, description, truck
 * attributes) and lands on the Stripe-connect page, which refreshes the user when left.
 */
@RunWith(RobolectricTestRunner.class)
public class TOSignUpActivityTest {

    @Test
    public void truckOwnerSignsUpInTwoStepsAndOpensStripeConnect() throws Exception {
        String email = newEmail("to-signup");
        // The static type must be set before the login screen is built, since it decides which
        // sign-up form the button opens.
        LoginActivity.mType = UserModel.TYPE_TRUCK_OWNER;
        Robolectric.buildActivity(LoginActivity.class).setup().get().btn_signup.performClick();
        TOSignUpActivity screen = next(TOSignUpActivity.class);
        screen.edt_email.setText(email);
        screen.edt_confirm_email.setText(email);
        screen.edt_password.setText(PASSWORD);
        screen.edt_confirm_password.setText(PASSWORD);
        screen.edt_name.setText("Tom Trucker");
        screen.edt_phone_number.setText("5550102");
        screen.findViewById(R.id.btn_next).performClick();
        // No photo is chosen yet, so the avatar check answers first and the form stays open.
        assertEquals(screen.getString(R.string.valid_No_image_avatar), ShadowToast.getTextOfLatestToast());
        screen.img_avatar.performClick();
        pickPhoto(screen);
        screen.img_truck.performClick();
        pickPhoto(screen);
        screen.findViewById(R.id.btn_next).performClick();
        // Both photos are set now, so the next missing field, the description, stops the form.
        assertEquals(screen.getString(R.string.valid_No_description), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.btn_profile).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) dialog.findViewById(R.id.edt_desc)).setText("Ten years of moving");
        dialog.findViewById(R.id.btn_ok).performClick();
        screen.findViewById(R.id.btn_next).performClick();

        TOSignUpTruckAttrActivity attr = next(TOSignUpTruckAttrActivity.class);
        attr.img_truck_oce.performClick();
        // Item 1 is saved as "Cover" and item 3 below as "None", as the server row shows further
        // down; item 0 of the mover list is saved as true.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        attr.img_trailer_ocen.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        attr.txt_mover_yn.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        attr.edt_mover_state.setText("TX");
        attr.edt_mover_number.setText("M-77");
        attr.edt_other_license.setText("Hazmat");
        attr.findViewById(R.id.btn_submit).performClick();
        // The hitch is empty while the licence and insurance photos are also missing, so the hitch
        // check runs before the photo checks.
        assertEquals(attr.getString(R.string.valid_No_hitch), ShadowToast.getTextOfLatestToast());
        attr.edt_hitch_size.setText("2 in");
        attr.img_license.performClick();
        pickPhoto(attr);
        attr.img_insurance.performClick();
        pickPhoto(attr);
        attr.findViewById(R.id.btn_submit).performClick();

        // Submitting saves in the background, so the test polls until an activity has been
        // started.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), intent.getComponent().getClassName());
        String id = ParseUser.getCurrentUser().getObjectId();
        JSONObject row = user(id);
        // Fields are joined into one string so a failure shows them all together; the new owner is
        // stored with type 100 and state 0.
        assertEquals(email + " 100 0 Ten years of moving", row.getString("username") + " " + row.getInt("type") + " "
                + row.getInt("state") + " " + row.getString("description"));
        assertEquals("Cover None 2 in true TX M-77 Hazmat", row.getString("truckOce") + " " + row.getString("trailerOcen")
                + " " + row.getString("hitchSize") + " " + row.getBoolean("haveGoodsMover") + " " + row.getString("moverState")
                + " " + row.getString("moverNumber") + " " + row.getString("otherLicense"));
        for (String file : new String[] {"avatar", "truckPhoto", "driverLicense", "insurance"}) {
            assertTrue(file, row.getJSONObject(file).getString("url").startsWith("http"));
        }

        ActivityController<BrowserActivity> browser = Robolectric.buildActivity(BrowserActivity.class, intent).setup();
        BrowserActivity page = browser.get();
        // The page address must carry the email in URI-encoded form, so its "@" appears as "%40".
        assertTrue(shadowOf(page.webView).getLastLoadedUrl().contains(Uri.encode(email)));
        // The callbacks are called by hand because no page really loads; progress 40 must show the
        // bar with that value, and the finished page must hide it.
        shadowOf(page.webView).getWebViewClient().onPageStarted(page.webView, "https://payments.example", null);
        shadowOf(page.webView).getWebChromeClient().onProgressChanged(page.webView, 40);
        assertEquals(View.VISIBLE + " 40", page.seekbar_progress.getVisibility() + " " + page.seekbar_progress.getProgress());
        shadowOf(page.webView).getWebViewClient().onPageFinished(page.webView, "https://payments.example");
        assertEquals(View.GONE, page.seekbar_progress.getVisibility());
        // The account id is written straight to the server, so the local user can only get it if
        // pausing the page fetches the user again.
        rest("PUT", "users/" + id, new JSONObject().put("accountId", "acct_signup"));
        browser.pause();
        assertEquals("acct_signup", ParseUser.getCurrentUser().getString("accountId"));
    }
}
