/*
 * Collects card details and turns them into a Stripe token. It then charges the bid's price on the
 * bid owner's connected Stripe account, records the payment and emails a receipt. The caller sets
 * the static mBidObj and mRequestObj before launch; without mBidObj the screen closes at once.
 * Control runs onClick, isValid, saveCreditCard, the token callback, chargeCustomer, the
 * background charge, saveHistoryData, then myBack. myBack reports through the result code whether
 * the charge went through.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.PaymentHistoryModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.model.Charge;
import com.stripe.net.RequestOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class StripeActivity extends BaseActionBarActivity implements View.OnClickListener {

    public static StripeActivity instance = null;


    /**
     * Bid being paid: its price gives the amount, and its owner user supplies the payee name and
     * accountId.
     */
    public static ParseObject mBidObj;
    /**
     * Request that the stored payment history record points to.
     */
    public static ParseObject mRequestObj;
    /**
     * Id of the last successful charge; because it is static, it keeps its value after the
     * activity closes.
     */
    public static String chargeId = "";

    EditText edt_card_number;
    TextView txt_expired_month;
    TextView txt_expired_year;
    EditText edt_cvc;
    EditText edt_zip_code;
    TextView txt_amount;
    EditText edt_description;


    /**
     * Set once the charge succeeds and read by myBack to pick the result code.
     */
    boolean mChargeSuccess = false;

    String[] mMonths = new String[12];
    /**
     * Year choices are 50 years starting with the current one; a current year Y gives Y through
     * Y+49.
     */
    String[] mYears = new String[50];

    /**
     * Bid price after CommonUtil.D2D; the sum actually charged and shown is
     * CommonUtil.GetChargeAmount(amount).
     */
    double amount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Leaves before any view is set up, so the view fields stay null.
        if (mBidObj == null) {
            myBack();
            return;
        }

        SetTitle(R.string.My_Payment, -1);
        ShowActionBarIcons(true, R.id.action_back);

        setContentView(R.layout.activity_stripe);

        edt_card_number = (EditText) findViewById(R.id.edt_card_number);
        txt_expired_month = (TextView) findViewById(R.id.txt_expired_month);
        txt_expired_year = (TextView) findViewById(R.id.txt_expired_year);
        edt_cvc = (EditText) findViewById(R.id.edt_cvc);
        edt_zip_code = (EditText) findViewById(R.id.edt_zip_code);
        txt_amount = (TextView) findViewById(R.id.txt_amount);
        edt_description = (EditText) findViewById(R.id.edt_description);

        Button btn_done = (Button) findViewById(R.id.btn_done);


        Calendar cal = Calendar.getInstance();
        // Calendar.MONTH counts from 0, hence the +1; the expiry defaults to the current month and
        // year.
        txt_expired_month.setText( Integer.toString( cal.get(Calendar.MONTH) + 1 ) );
        txt_expired_year.setText(Integer.toString(cal.get(Calendar.YEAR)));

        amount = CommonUtil.D2D(mBidObj.getDouble("price"));
        // Shows the charge amount with two decimals; for example, 25.5 becomes $25.50.
        txt_amount.setText(String.format("$%.02f", CommonUtil.GetChargeAmount(amount) ) );


        for (int i = 0; i < 12; i++){
            mMonths[i] = Integer.toString(i+1);
        }
        for (int i = 0; i < 50; i++){
            mYears[i] = Integer.toString(cal.get(Calendar.YEAR) + i);
        }

        txt_expired_month.setOnClickListener(this);
        txt_expired_year.setOnClickListener(this);
        btn_done.setOnClickListener(this);
    }
    
    @Override
    public void onClick(View v) {
        // The base class sees the click first.
        super.onClick(v);

        switch (v.getId()){
            case R.id.txt_expired_month:

                // The picker index which maps directly into mMonths, so the chosen text replaces
                // the month field.
                new AlertDialog.Builder(instance).setItems(mMonths, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txt_expired_month.setText(mMonths[which]);
                    }
                }).show();

                break;
            case R.id.txt_expired_year:

                new AlertDialog.Builder(instance).setItems(mYears, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        txt_expired_year.setText(mYears[which]);
                    }
                }).show();

                break;

            case R.id.btn_done:

                if (isValid()){
                    saveCreditCard();
                }
                break;


        }
    }

    /**
     * Checks the fields in this order: card number, month, year, CVC, ZIP. The first empty one
     * shows its toast and the rest are not checked. Only emptiness is tested here; the format of
     * the number, date and CVC is checked by Card in saveCreditCard.
     */
    private boolean isValid() {
        boolean ret = false;

        String card_number = edt_card_number.getText().toString().trim();

        if (TextUtils.isEmpty(card_number)){
            MessageUtil.showToast(instance, R.string.valid_No_card_number);
        } else {

            String expired_month = txt_expired_month.getText().toString().trim();

            if (TextUtils.isEmpty(expired_month)){
                MessageUtil.showToast(instance, R.string.valid_No_expired_month);
            } else {

                String expired_year = txt_expired_year.getText().toString().trim();

                if (TextUtils.isEmpty(expired_year)){
                    MessageUtil.showToast(instance, R.string.valid_No_expired_year);
                } else {

                    String cvc = edt_cvc.getText().toString().trim();

                    if (TextUtils.isEmpty(cvc)){
                        MessageUtil.showToast(instance, R.string.valid_No_cvc);
                    } else {

                        String zip_code = edt_zip_code.getText().toString().trim();

                        if (TextUtils.isEmpty(zip_code)){
                            MessageUtil.showToast(instance, R.string.valid_No_zip_code);
                        } else {

                            ret = true;

                        }

                    }

                }
            }
        }

        return ret;
    }

    public void saveCreditCard() {
        String cardnumber = edt_card_number.getText().toString().trim();
        // Both expiry fields only receive integer strings from onCreate and the pickers, so
        // parseInt reads them directly.
        int year = Integer.parseInt(txt_expired_year.getText().toString().trim());
        int month = Integer.parseInt(txt_expired_month.getText().toString().trim());
        String cvc = edt_cvc.getText().toString().trim();
        String zip_code = edt_zip_code.getText().toString().trim();

        // Only the number, expiry, CVC and ZIP are set; the other Card fields are null.
        Card card = new Card(
                cardnumber,
                month,
                year,
                cvc,
                null, null, null, null, null, zip_code, null, null
        );

        card.setCurrency("usd");

        // validateCard checks every part. If it fails, the else-if chain reports the first failing
        // part, in the order number, expiry, CVC.
        boolean validation = card.validateCard();
        if (validation) {

            dlg_progress.show();
            new Stripe().createToken(
                    card,
                    "pk_live_PLACEHOLDER",
                    new TokenCallback() {
                        public void onSuccess(Token token) {
                            // chargeCustomer only starts a background task, so the dialog is
                            // hidden while the charge is still running.
                            chargeCustomer(token);
                            dlg_progress.hide();
                        }

                        public void onError(Exception error) {
                            MessageUtil.showToast(instance, error.getLocalizedMessage());
                            dlg_progress.hide();
                        }
                    }
            );

        } else if (!card.validateNumber()) {
            MessageUtil.showToast(instance, "The card number that you entered is invalid");
        } else if (!card.validateExpiryDate()) {
            MessageUtil.showToast(instance, "The expiration date that you entered is invalid");
        } else if (!card.validateCVC()) {
            MessageUtil.showToast(instance, "The CVC code that you entered is invalid");
        } else {
            MessageUtil.showToast(instance, "The card details that you entered are invalid");
        }
    }

    public void chargeCustomer(Token token) {

        final Map<String, Object> chargeParams = new HashMap<String, Object>();

        // Stripe amounts are in cents, so 25.5 becomes 2550; Math.round absorbs any fraction of a
        // cent.
        chargeParams.put("amount", (int) Math.round(CommonUtil.GetChargeAmount(amount) * 100));
        chargeParams.put("currency", "usd");
        chargeParams.put("source", token.getId());

        // On a charge made on a connected account, application_fee is the part that goes to the
        // platform account.
        chargeParams.put("application_fee", CommonUtil.GetApplicationFee(amount));

        // The description reads "payer paid to owner", using both users' fullName values.
        String description = ParseUser.getCurrentUser().getString("fullName")
                + " paid to "
                + mBidObj.getParseUser("owner").getString("fullName");
        chargeParams.put("description", description);

        new AsyncTask<String, String, String>() {
            // Written in doInBackground and read in onPostExecute only after "success", so it is
            // set when it is used.
            Charge charge;

            @Override
            protected String doInBackground(String... params) {
                try {
                    // this secret key will be used for all api requests to Stripe
                    com.stripe.Stripe.apiKey = "sk_live_PLACEHOLDER";

                    // Charge through the bid owner's connected Stripe account
                    String accountId = mBidObj.getParseUser("owner").getString("accountId");

                    // setStripeAccount makes the charge on the bid owner's account rather than on
                    // the platform's.
                    RequestOptions requestOptions =
                            RequestOptions.builder().setStripeAccount(accountId).build();
                    charge = Charge.create(chargeParams, requestOptions);
                    return "success";

                } catch (Exception e) {
                    // A failure returns the exception text, which onPostExecute shows as a toast;
                    // any string other than "success" counts as a failure.
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(String msg) {

                if (msg.equals("success")) {

                    MessageUtil.showToast(instance,
                            "Card Charged : "
                                    + charge.getCreated()
                                    + "\nPaid : "
                                    + charge.getPaid());

                    chargeId = charge.getId().toString();
                    // The flag is set before the history save, so myBack returns code 0 even if
                    // saving the history fails afterwards.
                    mChargeSuccess = true;

                    saveHistoryData();
                } else {

                    MessageUtil.showToast(instance, msg);

                }


            }

        }.execute();

    }

    private void saveHistoryData() {
        // The record links payer, payee, charged amount, request and the free-text description.
        final PaymentHistoryModel model = new PaymentHistoryModel();
        model.owner = ParseUser.getCurrentUser();
        model.truckUser = mBidObj.getParseUser("owner");
        model.amount = CommonUtil.GetChargeAmount(amount);
        model.request = mRequestObj;
        model.description = edt_description.getText().toString();
        dlg_progress.show();
        PaymentHistoryModel.Add(model, new ExceptionListener() {
            @Override
            public void done(String error) {
                if (error == null) {

                    String title = getString(R.string.app_name);
                    // noti_client_paid is formatted with the amount, and the current date and time
                    // are appended on a new line.
                    String str_detail = String.format( getString(R.string.noti_client_paid), model.amount);
                    str_detail += "\n" + DateTimeUtils.dateToString( Calendar.getInstance().getTime(), DateTimeUtils.DATE_STRING_FORMAT);

                    // The email is sent in the background to the current user's username, and
                    // myBack then closes the screen with result 0.
                    UserModel.sendEmailBackground(ParseUser.getCurrentUser().getUsername(), title, str_detail, null);
                    myBack();
                } else {
                    // On failure the screen stays open and shows the error, even though the charge
                    // has already gone through.
                    dlg_progress.hide();
                    MessageUtil.showToast(instance, error);
                }
            }
        });
    }

    @Override
    public void myBack() {
        // Returns result 0 after a successful charge and 3 otherwise, including the early exit in
        // onCreate when mBidObj is null.
        if (mChargeSuccess) {
            setResult(0);
        } else {
            setResult(3);
        }
        super.myBack();
    }
}
