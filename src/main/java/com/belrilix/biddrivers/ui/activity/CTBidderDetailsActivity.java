/*
 * Shows the owner of one bid (name, avatar, truck photo, charged price, review counts) and lets
 * the requester view the truck attributes, read reviews or accept the bid. The request and the bid
 * arrive in the static fields mRequestObj and mBidObj, which the caller must set before starting
 * this screen. Accepting asks for confirmation, then starts StripeActivity for a result. When that
 * returns RESULT_CANCELED, acceptBid writes the selection and StripeActivity.chargeId into the
 * request, saves it and notifies the bidder. On success it closes the open request detail and list
 * screens.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

public class CTBidderDetailsActivity extends BaseActionBarActivity implements View.OnClickListener
{
    public static CTBidderDetailsActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // The check runs before any layout is set, so a missing bid closes the screen at once.
        if (mBidObj == null) {
            finish();
            return;
        }
        SetTitle("Bidder's details", -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_ct_bidder_detail);

        txt_name = (TextView)findViewById(R.id.txt_name);
        img_avatar = (MySquareImageView)findViewById(R.id.img_avatar);
        img_truck = (MySquareImageView)findViewById(R.id.img_truck);
        txt_price = (TextView)findViewById(R.id.txt_price);
        txt_rate_up = (TextView)findViewById(R.id.txt_rate_up);
        txt_rate_down = (TextView)findViewById(R.id.txt_rate_down);

        // Without an owner user, the views keep their layout defaults.
        ParseUser bidUserObj = mBidObj.getParseUser("owner");
        if (bidUserObj != null) {
            txt_name.setText(bidUserObj.getString("fullName"));
            img_avatar.showImage(bidUserObj.getParseFile("avatar"), 1);
            img_truck.showImage(bidUserObj.getParseFile("truckPhoto"), 2);
            // The stored price is shown after CommonUtil.GetChargeAmount with two decimals; a
            // returned 125.5 shows as "$125.50".
            txt_price.setText(String.format("$%.02f", CommonUtil.GetChargeAmount(mBidObj.getDouble("price"))));
            // Concatenating with "" passes a String, since setText(int) would treat the count as a
            // string resource id.
            txt_rate_up.setText("" + bidUserObj.getInt("reviewGoodCount"));
            txt_rate_down.setText("" + bidUserObj.getInt("reviewBadCount"));
        }

        findViewById(R.id.btn_attributes).setOnClickListener(this);
        findViewById(R.id.btn_review).setOnClickListener(this);
        findViewById(R.id.btn_accept).setOnClickListener(this);
    }

    MySquareImageView img_avatar, img_truck;
    TextView txt_name, txt_price, txt_rate_up, txt_rate_down;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId())
        {
            // The attributes screen reads its inputs from static fields, so they are set before it
            // is started.
            case R.id.btn_attributes:
                CTTruckAttrActivity.mRequestObj = mRequestObj;
                CTTruckAttrActivity.mBidObj = mBidObj;
                startActivity(new Intent(instance, CTTruckAttrActivity.class));
                break;
            case R.id.btn_review:
                CTReviewListActivity.mTruckOwerObj = mBidObj.getParseUser("owner");
                startActivity(new Intent(instance, CTReviewListActivity.class));
                break;
            // Yes passes both objects to StripeActivity through its statics and starts it with
            // REQUEST_CODE_STRIPE; No only closes the dialog.
            case R.id.btn_accept: {
                final MyDialog dialog = new MyDialog(instance);
                dialog.setContentView(R.layout.dialog_ct_accept);
                dialog.show();
                dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        StripeActivity.mRequestObj = mRequestObj;
                        StripeActivity.mBidObj = mBidObj;
                        Intent intent = new Intent(instance, StripeActivity.class);
                        startActivityForResult(intent, REQUEST_CODE_STRIPE);
                    }
                });
                dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
            break;
        }
    }

    private static final int REQUEST_CODE_STRIPE = 1000;

    /**
     * Static inputs shared with the screens started from here, and read by acceptBid after
     * StripeActivity returns.
     */
    public static ParseObject mRequestObj, mBidObj;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_CANCELED return for REQUEST_CODE_STRIPE leads to acceptBid; any other
        // result changes nothing.
        if (requestCode == REQUEST_CODE_STRIPE && resultCode == RESULT_CANCELED) {
            acceptBid();
        }
    }

    private void acceptBid() {
        dlg_progress.show();
        // Records the bid owner, the bid and the acceptance time, puts the same
        // StripeActivity.chargeId in both charge fields and marks the job as in progress.
        mRequestObj.put("selectedUser", mBidObj.getParseUser("owner"));
        mRequestObj.put("selectedBid", mBidObj);
        mRequestObj.put("selectedDate", new Date());
        mRequestObj.put("haveChargeId", StripeActivity.chargeId);
        mRequestObj.put("masterChargeId", StripeActivity.chargeId);
        mRequestObj.put("paidState", TruckRequestModel.TYPE_JOB_IN_PROGRESS);

        mRequestObj.saveInBackground(new SaveCallback() {
            public void done(ParseException pe) {
                if (pe == null) {
                    // The notification text uses the bid's raw price, not the charge amount shown
                    // on this screen.
                    String message = String.format(getString(R.string.noti_trucker_has_paid),
                            ParseUser.getCurrentUser().getString("fullName"),
                            mBidObj.getDouble("price"));
                    NotificationModel.Create(mBidObj.getParseUser("owner"), NotificationModel.TYPE_CT_ACCEPTED_BID,
                            message, mRequestObj, mBidObj, new ExceptionListener() {
                                @Override
                                public void done(String pMessage) {
                                    // A null message means the notification was created. The open
                                    // request screens are then finished through their static
                                    // instances, if set, before leaving.
                                    if (pMessage == null) {
                                        MessageUtil.showToast(instance, R.string.Accepted);
                                        if (CTRequestDetailActivity.instance != null) CTRequestDetailActivity.instance.finish();
                                        if (CTRequestListActivity.instance != null) CTRequestListActivity.instance.finish();
                                        myBack();
                                    } else {
                                        dlg_progress.hide();
                                        MessageUtil.showToast(instance, pMessage, true);
                                   }
                                }
                            });
                }
                else {
                    // A failed save hides the progress dialog and shows the error text from
                    // ParseErrorHandler.
                    dlg_progress.hide();
                    MessageUtil.showToast(instance, ParseErrorHandler.handle(pe), true);
                }
            }
        });
    }
}
