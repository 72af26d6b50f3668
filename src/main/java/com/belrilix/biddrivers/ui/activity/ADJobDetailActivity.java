/*
 * Shows the details of one job. The job is the static mRequestObj, which the caller must set
 * before starting the activity, as ADJobListActivity does; when it is null the activity finishes
 * at once. onCreate binds the views, and initialize fills them from a TruckRequestModel parsed
 * from the request. It then starts two asynchronous loads: the review, only when
 * ADMainActivity.TYPE_MENU is 4, and the stops, used to work out a round-trip distance. The
 * details button hands the same request to ADLocationsActivity.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.listener.ObjectListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.List;

public class ADJobDetailActivity extends BaseActionBarActivity implements View.OnClickListener {
	/**
	 * Serves as the Context for starting ADLocationsActivity in onClick.
	 */
	public static ADJobDetailActivity instance = null;
	/**
	 * Static hand-off slot read in onCreate, so it must be assigned before this activity is
	 * started.
	 */
	public static ParseObject mRequestObj;

	MySquareImageView img_avatar;
	TextView txt_desc;
	TextView txt_condition;
	TextView txt_weight;
	CheckBox chk_now;
	CheckBox chk_time;
	CheckBox chk_distance;
	TextView txt_now;
	TextView txt_distance;
	Button btn_details;
	TextView txt_price;
	RadioButton rad_good;
	RadioButton rad_bad;
	TextView txt_review_message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Returning here keeps the view setup below from running without a request.
		if (mRequestObj == null) {
			finish();
			return;
		}
		
		// TYPE_MENU 3, 4 and 5 pick the title; any other value leaves it unset.
		if(ADMainActivity.TYPE_MENU == 3) {
			SetTitle(R.string.job_in_progress_details, -1);
		} else if(ADMainActivity.TYPE_MENU == 4) {
			SetTitle(R.string.completed_job_details, -1);
		} else if(ADMainActivity.TYPE_MENU == 5) {
			SetTitle(R.string.cancelled_job_details, -1);
		}
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ad_job_detail);
		
		img_avatar = (MySquareImageView)findViewById(R.id.img_avatar);
		txt_desc = (TextView)findViewById(R.id.txt_desc);
		txt_condition = (TextView)findViewById(R.id.txt_condition);
		txt_weight = (TextView)findViewById(R.id.txt_weight);
		chk_now = (CheckBox)findViewById(R.id.chk_now);
		txt_now = (TextView)findViewById(R.id.txt_now);
		chk_time = (CheckBox)findViewById(R.id.chk_time);
		chk_distance = (CheckBox)findViewById(R.id.chk_distance);
		txt_distance = (TextView)findViewById(R.id.txt_distance);
		btn_details = (Button)findViewById(R.id.btn_details);
		txt_price = (TextView)findViewById(R.id.txt_price);
		rad_good = (RadioButton)findViewById(R.id.rad_good);
		rad_bad = (RadioButton)findViewById(R.id.rad_bad);
		txt_review_message = (TextView)findViewById(R.id.txt_review_message);
		
		// event listener
		btn_details.setOnClickListener(this);
		
		initialize();
	}
	
	private void initialize(){
		// initialize view
		chk_now.setEnabled(false);
		chk_time.setEnabled(false);
		chk_distance.setEnabled(false);
		rad_good.setEnabled(false);
		rad_bad.setEnabled(false);
		
		TruckRequestModel reqModel = new TruckRequestModel();
		reqModel.parse(mRequestObj);
		
		img_avatar.showImage(reqModel.image, 1);
		txt_desc.setText(reqModel.description);
		txt_condition.setText(reqModel.condition);
		txt_weight.setText(reqModel.weight);
		
		// An immediate pickup checks the "now" box and shows the request's creation time.
		// Otherwise the time box is checked and the time text is hidden. The distance box stays
		// unchecked in both cases.
		if(reqModel.pickupNow) {
			chk_now.setChecked(true);
			chk_time.setChecked(false);
			chk_distance.setChecked(false);
			// set time of now
			txt_now.setVisibility(View.VISIBLE);
			String s_date = DateTimeUtils.dateToString(mRequestObj.getCreatedAt(), "yyyy MM dd, hh:mm aa");
			txt_now.setText(s_date);
		} else {
			chk_now.setChecked(false);
			chk_time.setChecked(true);
			chk_distance.setChecked(false);
			txt_now.setVisibility(View.GONE);
		}
		
		// Only completed jobs (menu 4) have a review to show.
		if(ADMainActivity.TYPE_MENU == 4) {
			getReview();
		}
		
		// get distance from position
		getDistance();
		
		// Assumes the request has a selectedBid. The bid price goes through
		// CommonUtil.GetChargeAmount and prints with two decimals, so a charge of 12.5 shows as
		// "$12.50".
		double price = CommonUtil.GetChargeAmount(mRequestObj.getParseObject("selectedBid").getDouble("price"));
		txt_price.setText(String.format("$%.02f", price));
	}
	
	private void getReview() {
		ReviewModel.GetReviewOfRequest(mRequestObj, new ObjectListener() {
			
			@Override
			public void done(ParseObject review, String error) {
				// On error or with no review, the radios stay unchecked and the message text is
				// left unchanged.
				if((error == null) && (review != null)) {
					int type = review.getInt("type");
					// A type other than TYPE_GOOD or TYPE_BAD leaves both radios unchecked.
					if(type == ReviewModel.TYPE_GOOD) {
						rad_good.setChecked(true);
					} else if(type == ReviewModel.TYPE_BAD) {
						rad_bad.setChecked(true);
					}
					
					txt_review_message.setText(review.getString("message"));
				}
			}
		});
	}
	
	private void getDistance() {
		PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
			
			@Override
			public void done(List<ParseObject> list, String error) {
				// At most the first three places are used, so five places give count 3.
				if((error== null) && (list.size() > 0)) {
					int count = 0;
					if(list.size() > 3) {
						count = 3;
					}	
					else {
						count = list.size();
					}
					
					// round trip from the owner's location through up to three stops
					double distance = 0;
					// The start and end point is the "lonLat" of the "owner" user reached through
					// the first place.
					ParseGeoPoint ownerGeoPoint = list.get(0).getParseUser("owner").getParseGeoPoint("lonLat");
					
					// With one stop the trip is there and back, so the leg is doubled: a stop 4 km
					// away gives 8.
					if(count == 1) {
						// RADIUS_UNIT 1 means kilometres; any other value, including the default
						// 0, means miles.
						if(AppPreference.getInt("RADIUS_UNIT", 0) == 1) {
							distance = 2 * ownerGeoPoint.distanceInKilometersTo(list.get(0).getParseGeoPoint("lonLat"));
						}
						else {
							distance = 2 * ownerGeoPoint.distanceInMilesTo(list.get(0).getParseGeoPoint("lonLat"));
						}
					} else if(count == 2) {
						ParseGeoPoint stopGeoPoint1 = list.get(0).getParseGeoPoint("lonLat");
						ParseGeoPoint stopGeoPoint2 = list.get(1).getParseGeoPoint("lonLat");
						
						if(AppPreference.getInt("RADIUS_UNIT", 0) == 1) {
							distance = ownerGeoPoint.distanceInKilometersTo(stopGeoPoint1) + stopGeoPoint1.distanceInKilometersTo(stopGeoPoint2) + stopGeoPoint2.distanceInKilometersTo(ownerGeoPoint);
						}
						else {
							distance = ownerGeoPoint.distanceInMilesTo(stopGeoPoint1) + stopGeoPoint1.distanceInMilesTo(stopGeoPoint2) + stopGeoPoint2.distanceInMilesTo(ownerGeoPoint);
						}
					} else if(count == 3) {
						ParseGeoPoint stopGeoPoint1 = list.get(0).getParseGeoPoint("lonLat");
						ParseGeoPoint stopGeoPoint2 = list.get(1).getParseGeoPoint("lonLat");
						ParseGeoPoint stopGeoPoint3 = list.get(2).getParseGeoPoint("lonLat");
						
						if(AppPreference.getInt("RADIUS_UNIT", 0) == 1) {
							distance = ownerGeoPoint.distanceInKilometersTo(stopGeoPoint1) + stopGeoPoint1.distanceInKilometersTo(stopGeoPoint2) + stopGeoPoint2.distanceInKilometersTo(stopGeoPoint3) + stopGeoPoint3.distanceInKilometersTo(ownerGeoPoint);
						}
						else {
							distance = ownerGeoPoint.distanceInMilesTo(stopGeoPoint1) + stopGeoPoint1.distanceInMilesTo(stopGeoPoint2) + stopGeoPoint2.distanceInMilesTo(stopGeoPoint3) + stopGeoPoint3.distanceInMilesTo(ownerGeoPoint);
						}
					}
					// The unit test must match the one above, so the number and its label agree,
					// e.g. "(8.00 Km)".
					if(AppPreference.getInt("RADIUS_UNIT", 0) == 1) {
						txt_distance.setText(String.format("(%.2f Km)", distance));
					}else {
						txt_distance.setText(String.format("(%.2f Mi)", distance));
					}
				}
			}
		});
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()) {
		case R.id.btn_details:
			// Static hand-off, set before the start because ADLocationsActivity finishes when it
			// is null.
			ADLocationsActivity.mRequestObj = mRequestObj;
			startActivity(new Intent(instance, ADLocationsActivity.class));
			break;
		}
	}
}
