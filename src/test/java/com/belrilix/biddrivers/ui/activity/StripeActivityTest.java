/*
 * Robolectric tests of paying for a bid through StripeActivity. setUpBid creates a truck owner, a
 * customer and the customer's request, bids as the owner, signs back in as the customer, and keeps
 * the owner, request and bid in fields. Two tests open the payment screen from a bid-detail
 * activity through openPayment and fill the card with enterCard. They then pass the payment
 * screen's result back with returnResult and check the server rows over REST. The third test
 * builds StripeActivity alone, setting its static bid directly, and runs a table of bad card
 * inputs.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.belrilix.biddrivers.PaidStripe;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseObject;
import com.parse.ParseUser;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

/**
 * Accepting a bid through the accept dialog and StripeActivity. A declined charge (the billing
 * stand-in) never accepts the bid, whichever way the screen is left; a paid charge (test-only
 * responder) accepts it once. Also the card checks before the token.
 */
@RunWith(RobolectricTestRunner.class)
public class StripeActivityTest {

    /**
     * Written by setUpBid and read by the tests' server checks.
     */
    private ParseUser trucker;
    private ParseObject request;
    private ParseObject bid;

    /** A customer's request with one bid of the price by a truck owner with a Stripe account. */
    private String setUpBid(double price) throws Exception {
        String truckerEmail = newEmail("trucker");
        trucker = truckOwner(truckerEmail, anywhere());
        String customerEmail = newEmail("customer");
        signUp(customerEmail, UserModel.TYPE_CLIENT);
        request = postRequest("Sofa", anywhere());
        // Bids as the truck owner, then signs back in as the customer, so the screens opened
        // afterwards act for the customer who accepts.
        login(truckerEmail);
        bid(request, price);
        login(customerEmail);
        // The request has exactly one bid at this point, so index 0 is that bid.
        bid = bids(request).get(0);
        return customerEmail;
    }

    /** Taps accept and yes in the dialog; returns the payment screen the caller started. */
    private static StripeActivity openPayment(Activity caller) {
        caller.findViewById(R.id.btn_accept).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        return next(StripeActivity.class);
    }

    /**
     * The expiry fields are left as the screen sets them; only cardChecksComeBeforeTheToken writes
     * them.
     */
    private static void enterCard(StripeActivity stripe, String number) {
        stripe.edt_card_number.setText(number);
        stripe.edt_cvc.setText("123");
        stripe.edt_zip_code.setText("94107");
        stripe.findViewById(R.id.btn_done).performClick();
    }

    /** Hands the payment screen's result back to its caller, as the system does when it finishes. */
    private static void returnResult(Activity caller, StripeActivity stripe) {
        // A result exists only once the screen has finished, so this assertion guards the handoff
        // below.
        assertTrue(stripe.isFinishing());
        // Passing the payment screen's own starting intent lets Robolectric match it to the
        // caller's request code before onActivityResult runs.
        shadowOf(caller).receiveResult(stripe.getIntent(), shadowOf(stripe).getResultCode(), shadowOf(stripe).getResultIntent());
    }

    @Test
    public void declinedChargeNeverAcceptsTheBid() throws Exception {
        setUpBid(40);
        // The static fields must be set before the activity is built, because the screen reads
        // them when it starts.
        CTBidderDetailsActivity.mRequestObj = request;
        CTBidderDetailsActivity.mBidObj = bid;
        CTBidderDetailsActivity bidder = Robolectric.buildActivity(CTBidderDetailsActivity.class).setup().get();

        // the card is tokenised, the charge declined; then the Back key
        StripeActivity stripe = openPayment(bidder);
        // The 40 bid plus a 10% fee of 4 gives $44.00.
        assertEquals("$44.00", stripe.txt_amount.getText().toString());
        enterCard(stripe, "4242424242424242");
        // String.valueOf turns "no toast yet" into "null", so the poll keeps going instead of
        // throwing.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("declined"));
        // A full Back press: down, then up, as a hardware key delivers it.
        stripe.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        stripe.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // The code returned is not RESULT_CANCELED, and the checks at the end require the bid to
        // stay unaccepted anyway.
        assertNotEquals(Activity.RESULT_CANCELED, shadowOf(stripe).getResultCode());
        returnResult(bidder, stripe);

        // left at once through the action bar's back
        stripe = openPayment(bidder);
        stripe.getSupportActionBar().getCustomView().findViewById(R.id.action_back).performClick();
        assertNotEquals(Activity.RESULT_CANCELED, shadowOf(stripe).getResultCode());
        returnResult(bidder, stripe);

        // Nothing was accepted: no selected user on the request, paidState still TYPE_NEW_JOBS, no
        // payment row and no notification to the owner.
        assertFalse(request.has("selectedUser"));
        JSONObject row = rest("GET", "classes/TruckRequest/" + request.getObjectId(), null);
        assertEquals(TruckRequestModel.TYPE_NEW_JOBS, row.getInt("paidState"));
        assertEquals(0, find("PaymentHistory", new JSONObject().put("request", pointer(request))).length());
        assertEquals(0, find("Notification", new JSONObject().put("toUser", pointer(trucker))).length());
    }

    @Test
    public void paidChargeAcceptsTheBidOnce() throws Exception {
        // The price 18.17 gives a fee of 1.817, which rounds to 1.82, for a total of 19.99.
        String customerEmail = setUpBid(18.17);
        CTTruckAttrActivity.mRequestObj = request;
        CTTruckAttrActivity.mBidObj = bid;
        CTTruckAttrActivity attr = Robolectric.buildActivity(CTTruckAttrActivity.class).setup().get();

        // The responder records each request by path. try-with-resources closes it once the charge
        // is done.
        try (PaidStripe paid = new PaidStripe()) {
            StripeActivity stripe = openPayment(attr);
            assertEquals("$19.99", stripe.txt_amount.getText().toString());
            enterCard(stripe, "4242424242424242");
            // The screen finishes only after the charge call returns.
            waitFor(stripe::isFinishing);
            // 18.17 plus the 10% fee (1.82) in cents, not truncated to 1998, through the truck owner's account
            assertEquals("1999", paid.received.get("/v1/charges").get("amount"));
            assertEquals("182", paid.received.get("/v1/charges").get("application_fee"));
            // The charge goes to the connected account named from the owner's objectId.
            assertEquals("acct_" + trucker.getObjectId(), paid.received.get("/v1/charges").get("account"));
            returnResult(attr, stripe);
        }
        // The caller finishes once it has handled the payment result.
        waitFor(attr::isFinishing);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Accepted), ShadowToast.getTextOfLatestToast());

        JSONObject row = rest("GET", "classes/TruckRequest/" + request.getObjectId(), null);
        assertEquals(TruckRequestModel.TYPE_JOB_IN_PROGRESS, row.getInt("paidState"));
        assertEquals(trucker.getObjectId(), row.getJSONObject("selectedUser").getString("objectId"));
        assertEquals(bid.getObjectId(), row.getJSONObject("selectedBid").getString("objectId"));
        assertTrue(row.getString("haveChargeId").startsWith("ch_paid"));
        JSONArray history = find("PaymentHistory", new JSONObject().put("request", pointer(request)));
        assertEquals(1, history.length());
        // The payment row stores dollars, 19.99, not the 1999 cents sent in the charge.
        assertEquals(19.99, history.getJSONObject(0).getDouble("amount"), 0.001);
        // The mail is recorded asynchronously. The test waits for the first one, then checks that
        // exactly one exists, which proves the bid was accepted only once.
        waitFor(() -> !recorded("mails.jsonl", customerEmail).isEmpty());
        assertEquals(1, recorded("mails.jsonl", customerEmail).size());
        assertEquals(1, find("Notification", new JSONObject().put("toUser", pointer(trucker))
                .put("type", NotificationModel.TYPE_CT_ACCEPTED_BID)).length());
        // The id is matched in quotes, so it only matches as a whole JSON string.
        List<JSONObject> pushes = recorded("pushes.jsonl", "\"" + trucker.getObjectId() + "\"");
        assertEquals(1, pushes.size());
        assertTrue(pushes.get(0).getJSONObject("payload").getString("data").contains(request.getObjectId()));
    }

    @Test
    public void cardChecksComeBeforeTheToken() throws Exception {
        // No backend is used here; the static bid supplies only the price the screen shows.
        StripeActivity.mBidObj = new ParseObject("Bids");
        StripeActivity.mBidObj.put("price", 10.0);
        StripeActivity stripe = Robolectric.buildActivity(StripeActivity.class, new Intent()).setup().get();
        // Next year keeps the expiry in the future, so each case fails only on the field it
        // breaks.
        String y = String.valueOf(Calendar.getInstance().get(Calendar.YEAR) + 1);
        // The first three cases are the screen's own empty-field checks. The last three are card
        // validation messages: the number's last digit is changed so the Luhn check fails, January
        // 2020 is in the past, and the CVC has only two digits.
        String[][] cases = {
                // number, month, year, cvc, zip, toast
                {"", "12", y, "123", "94107", stripe.getString(R.string.valid_No_card_number)},
                {"4242424242424242", "12", y, "", "94107", stripe.getString(R.string.valid_No_cvc)},
                {"4242424242424242", "12", y, "123", "", stripe.getString(R.string.valid_No_zip_code)},
                {"4242424242424241", "12", y, "123", "94107", "The card number that you entered is invalid"},
                {"4242424242424242", "1", "2020", "123", "94107", "The expiration date that you entered is invalid"},
                {"4242424242424242", "12", y, "12", "94107", "The CVC code that you entered is invalid"},
        };
        for (String[] c : cases) {
            // Clears earlier toasts, so each case is checked against its own message.
            ShadowToast.reset();
            stripe.edt_card_number.setText(c[0]);
            stripe.txt_expired_month.setText(c[1]);
            stripe.txt_expired_year.setText(c[2]);
            stripe.edt_cvc.setText(c[3]);
            stripe.edt_zip_code.setText(c[4]);
            stripe.findViewById(R.id.btn_done).performClick();
            assertEquals(c[5], ShadowToast.getTextOfLatestToast());
            // The progress dialog never shows, which means every case is rejected before a token
            // is requested.
            assertFalse(stripe.dlg_progress.isShowing());
        }
    }
}
