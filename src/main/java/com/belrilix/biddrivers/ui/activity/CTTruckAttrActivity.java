/*
 * Shows the truck, trailer and license details of the bidder on the static mBidObj and lets the
 * customer accept that bid. onCreate finishes immediately when mBidObj is null. Accepting goes
 * through a confirmation dialog, passes mRequestObj and mBidObj to StripeActivity through its
 * static fields and starts it for a result. acceptBid is run from onActivityResult. It writes the
 * selection and charge fields onto the request, saves it, notifies the bid owner, then finishes
 * the earlier request screens and goes back.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Date;

public class CTTruckAttrActivity extends BaseActionBarActivity implements View.OnClickListener
{
	public static CTTruckAttrActivity instance = null;
	
	public static ParseObject mRequestObj;
	public static ParseObject mBidObj;
	/**
	 * Identifies StripeActivity's result in onActivityResult.
	 */
	private static final int REQUEST_CODE_STRIPE = 1000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// This guard runs before any layout is set, because every view below is filled from
		// mBidObj.
		if (mBidObj == null) {
			finish();
			return;
		}

		SetTitle(R.string.truck_attr, -1);
		ShowActionBarIcons(true, R.id.action_back);
		
		setContentView(R.layout.activity_ct_truck_attr);
		
		ImageView img_truck_oce = (ImageView)findViewById(R.id.img_truck_oce);
		TextView txt_hitch_size = (TextView)findViewById(R.id.txt_hitch_size);
		ImageView img_trailer_oce = (ImageView)findViewById(R.id.img_trailer_oce);
		TextView txt_mover_yn = (TextView)findViewById(R.id.txt_mover_yn);
		TextView txt_mover_state = (TextView)findViewById(R.id.txt_mover_state);
		TextView txt_mover_number = (TextView)findViewById(R.id.txt_mover_number);
		MySquareImageView img_license = (MySquareImageView)findViewById(R.id.img_license);
		MySquareImageView img_insurance = (MySquareImageView)findViewById(R.id.img_insurance);
		TextView txt_other_licenses = (TextView)findViewById(R.id.txt_other_licenses);
		TextView txt_description = (TextView)findViewById(R.id.txt_description);
		TextView txt_other_licenses_ = (TextView)findViewById(R.id.txt_other_licenses_);
		
		// The bid's owner supplies every displayed detail. If the owner is null, the views keep
		// their layout defaults, but the accept button is still wired.
		ParseUser userObj = mBidObj.getParseUser("owner");
		if ( userObj != null )
		{
			UserModel user = new UserModel();
			user.parse(userObj);
			
			// The icon is chosen by finding user.truckOce among the oce_options strings and using
			// the drawable at the same index of AppGlobals.OCE_RESID_ARR. If no entry matches, the
			// image is left unchanged.
			String[] OCE_OPTIONS = getResources().getStringArray(R.array.oce_options);
			for (int i = 0; i < 3; i++) {
				if ( OCE_OPTIONS[i].equals(user.truckOce) )
				{
					img_truck_oce.setImageResource(AppGlobals.OCE_RESID_ARR[i]);
					break;
				}
			}

			txt_hitch_size.setText(user.hitchSize);
			
			// The same lookup for the trailer: the index of user.trailerOcen in ocen_options
			// selects an entry of AppGlobals.OCEN_RESID_ARR.
			String[] OCEN_OPTIONS = getResources().getStringArray(R.array.ocen_options);
			for (int i = 0; i < 4; i++) {
				if ( OCEN_OPTIONS[i].equals(user.trailerOcen) )
				{
					img_trailer_oce.setImageResource(AppGlobals.OCEN_RESID_ARR[i]);
					break;
				}
			}

			// The boolean is shown as the YES or NO string resource.
			txt_mover_yn.setText(user.haveGoodsMover ? R.string.YES : R.string.NO);
			txt_mover_state.setText(user.moverState);
			txt_mover_number.setText(user.moverNumber);
			
			img_license.showImage(user.driverLicense, 4);
			img_insurance.showImage(user.insurance, 5);

			txt_other_licenses.setText(user.otherLicense);
			txt_description.setText(user.description);
			txt_other_licenses_.setText(user.otherLicense);
		}
		
		findViewById(R.id.btn_accept).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId())
		{
		case R.id.btn_accept:
			final MyDialog dialog = new MyDialog(instance);
			dialog.setContentView(R.layout.dialog_ct_accept);
			dialog.show();
			
			dialog.findViewById(R.id.btn_yes).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					
					// Both objects are handed over through StripeActivity's static fields before
					// it starts, since the Intent carries no extras.
					StripeActivity.mRequestObj = mRequestObj;
					StripeActivity.mBidObj = mBidObj;
					Intent intent = new Intent(instance, StripeActivity.class);
					startActivityForResult(intent, REQUEST_CODE_STRIPE);
				}
			});
			
			dialog.findViewById(R.id.btn_no).setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if ( requestCode == REQUEST_CODE_STRIPE && resultCode == RESULT_CANCELED )
		{
			acceptBid();
		}
	}
	
	private void acceptBid() {
		dlg_progress.show();
		// The bid's owner becomes the request's selected user. StripeActivity.chargeId is stored
		// under both haveChargeId and masterChargeId, and paidState is set to
		// TYPE_JOB_IN_PROGRESS.
		mRequestObj.put("selectedUser", mBidObj.getParseUser("owner"));
		mRequestObj.put("selectedBid", mBidObj);
		mRequestObj.put("selectedDate", (new Date()));
		mRequestObj.put("haveChargeId", StripeActivity.chargeId);
		mRequestObj.put("masterChargeId", StripeActivity.chargeId);
		mRequestObj.put("paidState", TruckRequestModel.TYPE_JOB_IN_PROGRESS);
		mRequestObj.saveInBackground(new SaveCallback(){
			@Override
			public void done(ParseException e) {
				if ( e == null )
				{
					// This branch runs only after the save succeeds, so a failed save sends no
					// notification. The message uses the current user's fullName and the bid's
					// price.
					final String message = String.format(getString(R.string.noti_trucker_has_paid),
							ParseUser.getCurrentUser().getString("fullName"), mBidObj.getDouble("price"));
					NotificationModel.Create(mBidObj.getParseUser("owner"), NotificationModel.TYPE_CT_ACCEPTED_BID, message, mRequestObj, mBidObj, new ExceptionListener(){
						@Override
						public void done(String error) {
							// The progress dialog is hidden only here or in the save-error branch,
							// so it stays visible across both network calls.
							dlg_progress.hide();
							if ( error == null )
							{
								MessageUtil.showToast(instance, R.string.Accepted);
								// Finishes the request list, detail and bidder screens if each is
								// still alive, then leaves this screen through myBack.
								if ( CTRequestListActivity.instance != null )
									CTRequestListActivity.instance.finish();
								if ( CTRequestDetailActivity.instance != null )
									CTRequestDetailActivity.instance.finish();
								if ( CTBidderDetailsActivity.instance != null )
									CTBidderDetailsActivity.instance.finish();
								
								myBack();
							}
							else
							{
								MessageUtil.showToast(instance, error, true);
							}
						}
					});
				}
				else
				{
					dlg_progress.hide();
					MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
				}
			}
		});
	}
}
