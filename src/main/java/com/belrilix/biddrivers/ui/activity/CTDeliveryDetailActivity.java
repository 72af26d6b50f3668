/*
 * Shows one accepted delivery request to the client and lets them finish it with a review and
 * payment, or open the delivery map. The request arrives through the static mRequestObj, set by
 * the caller before launch. onCreate works out whether the payment window has passed and passes
 * that state to the shared request fragment. Paying validates the review and asks for
 * confirmation, then payNow runs a chain of asynchronous Parse steps where each step starts only
 * after the previous one reports no error: review, trucker totals, payment capture, request
 * status, emails and notification.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.PaymentHistoryModel;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.fragment.BaseFragment;
import com.belrilix.biddrivers.ui.fragment.TORequestCommonFragment;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.Calendar;
import java.util.Date;

/**
 * The static instance lets the anonymous callbacks and dialogs reach this activity as a Context.
 */
public class CTDeliveryDetailActivity extends BaseActionBarActivity implements View.OnClickListener {
	public static CTDeliveryDetailActivity instance = null;
	/**
	 * 0 means payment is still allowed; 2 means paidState is 1 and the week after selectedDate has
	 * passed, which also turns the pay button into a no-op.
	 */
	private int expried_state = 0;
	/**
	 * Must be set by the launching screen before startActivity; onCreate finishes at once when it
	 * is null.
	 */
	public static ParseObject mRequestObj = null;
	
	EditText edt_review_message;
	RadioGroup radgrp_review;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (mRequestObj == null) {
			finish();
			return;
		}
		SetTitle(R.string.Delivery_Details, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ct_delivery_detail);
		
		// Only requests with paidState 1 can expire; for example a selectedDate a week old by the
		// time of opening gives expiredTime below curTime and state 2.
		if(mRequestObj.getInt("paidState") == 1) {
			Date pickupToTime = mRequestObj.getDate("selectedDate");
			// payment expires one week after the selected date
			long expiredTime = pickupToTime.getTime() + 604800000L;
			long curTime = Calendar.getInstance().getTime().getTime();
			if( expiredTime < curTime ) {
				expried_state = 2;
			}else {
				expried_state = 0;
			}
		}else {
			expried_state = 0;
		}
		
		BaseFragment fragment = TORequestCommonFragment.newInstance(mRequestObj, expried_state);
		if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.common_fragment, fragment).commit();
        }
		
		TextView txt_price = (TextView) findViewById(R.id.txt_price);
		radgrp_review = (RadioGroup) findViewById(R.id.radgrp_review);
		edt_review_message = (EditText) findViewById(R.id.edt_review_message);
		// The displayed amount is the selected bid's price passed through GetChargeAmount, the
		// same figure the list screen shows.
		double price = CommonUtil.GetChargeAmount(mRequestObj.getParseObject("selectedBid").getDouble("price"));
		txt_price.setText(String.format("$%.02f", price));
		
		findViewById(R.id.btn_pay_now).setOnClickListener(this);
		findViewById(R.id.btn_delivery).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_pay_now:
			// With expried_state 2 the click is ignored, with no message.
			if(expried_state == 0) {
				// RadioGroup returns -1 when no button is checked, so the user must pick good or
				// bad before paying.
				if(radgrp_review.getCheckedRadioButtonId() == -1) {
					MessageUtil.showToast(instance, R.string.valid_No_good_bad);
					return;
				}
				
				String review_msg = edt_review_message.getText().toString().trim();
				if(TextUtils.isEmpty(review_msg)) {
					MessageUtil.showToast(instance, R.string.valid_No_review_msg);
					return;
				}
				
				showConfirmDialog();
			}
			break;
			
		case R.id.btn_delivery:
			// The map screen also takes its inputs through static fields, so both are assigned
			// before it starts.
			DeliveryMapActivity.mRequestObj = mRequestObj;
			DeliveryMapActivity.bidedUserObj = mRequestObj.getParseUser("selectedUser");
			startActivity(new Intent(instance, DeliveryMapActivity.class));
			break;

		default:
			break;
		}
	}
	
	private void showConfirmDialog() {
		new AlertDialog.Builder(instance).setTitle(R.string.Confirm)
											    .setMessage(R.string.msg_confirm_complete)
											    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														// The progress dialog is shown here and every
														// success or failure branch of payNow hides it.
														dlg_progress.show();
														payNow();
													}
												})
												.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
																				    @Override
																				    public void onClick(DialogInterface dialog, int which) {
																				    }
																				})
												.show();
	}
	
	private void payNow() {
		// The trucker is the request's selectedUser, who receives the review, the updated totals
		// and the notification.
		final ParseUser truckObj = mRequestObj.getParseUser("selectedUser");
		boolean isGood = false;
		if(radgrp_review.getCheckedRadioButtonId() == R.id.rad_good) {
			isGood = true;
		}
		
		String review_content = edt_review_message.getText().toString().trim();
		final ParseObject bidObj = mRequestObj.getParseObject("selectedBid");
		final double price = bidObj.getDouble("price");
		// The trucker's current state is read now and passed to ChangeInfo unchanged.
		final int state = mRequestObj.getParseUser("selectedUser").getInt("state");
		// The anonymous callbacks can only use final locals, hence this copy of isGood.
		final boolean _isGood = isGood;
		ReviewModel.AddReview(mRequestObj, truckObj, isGood, review_content, new ExceptionListener() {
			@Override
			public void done(String error) {
				if(error == null) {
					// A good review passes counts 1 and 0, a bad one 0 and 1, together with the
					// raw bid price (before GetChargeAmount).
					UserModel.ChangeInfo(truckObj, _isGood ? 1 : 0, !_isGood ? 1 : 0, price, state, new ExceptionListener() {
						@Override
						public void done(String error) {
							if(error == null ) {
								PaymentHistoryModel.UpdateCaptured(mRequestObj, new ExceptionListener() {
									@Override
									public void done(String error) {
										if(error == null) {
											// paidState moves to completed only after the capture
											// update succeeds, so a failed capture leaves the
											// request payable.
											mRequestObj.put("paidState",  TruckRequestModel.TYPE_COMPLETED_JOBS);
											mRequestObj.saveInBackground(new SaveCallback() {
												@Override
												public void done(ParseException e) {
													if(e == null) {
														// The two emails are sent with no callback and are
														// not waited on; only the notification's result
														// decides the toast.
														String sub = getString(R.string.app_name);
														String mes = String.format(getString(R.string.noti_paid_client),
																				CommonUtil.D2D(price),
																				truckObj.getString("fullName"));
														// The email text gets the current date and time
														// appended.
														mes += "\n" + DateTimeUtils.dateToString(Calendar.getInstance().getTime(), DateTimeUtils.DATE_STRING_FORMAT);
														UserModel.sendEmailBackground(ParseUser.getCurrentUser().getUsername(), sub, mes, null);
														mes = String.format(getString(R.string.noti_trucker_released_account),
																			ParseUser.getCurrentUser().getString("fullName"),
																			CommonUtil.D2D(price));
														mes += "\n" + DateTimeUtils.dateToString(Calendar.getInstance().getTime(), DateTimeUtils.DATE_STRING_FORMAT);
														UserModel.sendEmailBackground(truckObj.getUsername(), sub, mes, null);
														
														// The message is rebuilt because mes now carries the
														// timestamp; the notification text has no date.
														mes = String.format(getString(R.string.noti_trucker_released_account),
																			ParseUser.getCurrentUser().getString("fullName"),
																			CommonUtil.D2D(price));
														NotificationModel.Create(truckObj, NotificationModel.TYPE_CT_PAID, mes, mRequestObj, bidObj, new ExceptionListener() {
															@Override
															public void done(String error) {
																dlg_progress.hide();
																if(error == null) {
																	MessageUtil.showToast(instance, R.string.Paid);
																	// The list screen may no longer exist, so its static
																	// instance is checked before asking it to reload.
																	if(CTDeliveryListActivity.instance != null) {
																		CTDeliveryListActivity.instance.lst_requests.refresh();
																	}
																	myBack();
																}else {
																	MessageUtil.showToast(instance, error, true);
																}
															}
														});
													}else{
														dlg_progress.hide();
														MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
													}
												}
											});
										}else {
											dlg_progress.hide();
											MessageUtil.showToast(instance, error, true);
										}
									}
								});
							}else {
								dlg_progress.hide();
								MessageUtil.showToast(instance, error);
							}
						}
					});
				}else {
					dlg_progress.hide();
					MessageUtil.showToast(instance, error);
				}
			}
		});
	}
}
