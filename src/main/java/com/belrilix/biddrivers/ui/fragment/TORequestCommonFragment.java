/*
 * Displays a read-only summary of one truck request ParseObject passed to newInstance: image,
 * description, condition, weight, who loads, pickup timing and an expiry banner chosen by the
 * state argument. The check boxes only mirror the stored pickup option and are disabled. After
 * building the view, getDistance asynchronously fetches the request's locations through PlaceModel
 * and writes a round-trip distance into txt_distance, using the unit chosen in settings. The
 * details button hands the request to TOLocationsActivity through its static field before starting
 * it.
 */
package com.belrilix.biddrivers.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.BaseActionBarActivity;
import com.belrilix.biddrivers.ui.activity.TOLocationsActivity;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;
import java.util.List;

/**
 * Show fragment_to_request_common.xml
 *
 */
public class TORequestCommonFragment extends BaseFragment implements View.OnClickListener{

	
	public ParseObject mRequestObj;

	/**
	 * static constructor
	 * 
	 * @return instance.
	 */
	public static TORequestCommonFragment newInstance(ParseObject requestObj,int state) {
		TORequestCommonFragment fragment = new TORequestCommonFragment();
		// Both values are kept only in fields, not in the fragment's arguments; onCreateView fills
		// the content from mRequestObj only when it is not null.
		fragment.mRequestObj=requestObj;
		fragment.expried_state=state;
		return fragment;
	}

	/**
	 * Called when the fragment is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	TextView txt_distance;
	/**
	 * 0 shows the pickup question, 1 and 2 show the expired banner with different messages, and
	 * any other value leaves both layouts as inflated.
	 */
	private int expried_state=0;

	/**
	 * Called to have the fragment draw its user interface.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		mView = inflater.inflate(R.layout.fragment_to_request_common, container, false);

		MySquareImageView img_avatar=(MySquareImageView)mView.findViewById(R.id.img_avatar);
		TextView txt_desc=(TextView)mView.findViewById(R.id.txt_desc);
		TextView txt_condition=(TextView)mView.findViewById(R.id.txt_condition);
		TextView txt_weight=(TextView)mView.findViewById(R.id.txt_weight);
		CheckBox chk_now=(CheckBox)mView.findViewById(R.id.chk_now);
		TextView txt_now=(TextView)mView.findViewById(R.id.txt_now);
		CheckBox chk_time=(CheckBox)mView.findViewById(R.id.chk_time);
		View layout_time=mView.findViewById(R.id.layout_time);
		TextView txt_from_date=(TextView)mView.findViewById(R.id.txt_from_date);
		TextView txt_from_hour=(TextView)mView.findViewById(R.id.txt_from_hour);
		TextView txt_to_date=(TextView)mView.findViewById(R.id.txt_to_date);
		TextView txt_to_hour=(TextView)mView.findViewById(R.id.txt_to_hour);
		TextView txt_who_load=(TextView)mView.findViewById(R.id.txt_who_load);

		txt_distance=(TextView)mView.findViewById(R.id.txt_distance);
		LinearLayout layout_pickup_question=(LinearLayout)mView.findViewById(R.id.layout_pickup_question);
		LinearLayout layout_expired=(LinearLayout)mView.findViewById(R.id.layout_expired);
		TextView txt_expired=(TextView)mView.findViewById(R.id.txt_expired);
		if (expried_state==0) // not expired
		{
			layout_pickup_question.setVisibility(View.VISIBLE);
			layout_expired.setVisibility(View.GONE);
		}
		else if (expried_state==1)
		{
			layout_pickup_question.setVisibility(View.GONE);
			layout_expired.setVisibility(View.VISIBLE);
			txt_expired.setText(getString(R.string.msg_expired_havetruck_lable));
		}
		else if (expried_state==2)
		{
			layout_pickup_question.setVisibility(View.GONE);
			layout_expired.setVisibility(View.VISIBLE);
			txt_expired.setText(getString(R.string.msg_expired_needtruck_lable));
		}

		// chk_distance is never checked here; it is disabled together with chk_now and chk_time so
		// the three only display the request's pickup option.
		CheckBox chk_distance=(CheckBox)mView.findViewById(R.id.chk_distance);

		
		// select option
		chk_now.setEnabled(false);
		chk_time.setEnabled(false);
		chk_distance.setEnabled(false);
		

		//fill content from Parse objects
		if (mRequestObj!=null)
		{
			TruckRequestModel request=new TruckRequestModel();
			// Text fields come from the parsed model, while the pickup dates below are read
			// straight from the ParseObject.
			request.parse(mRequestObj);

			img_avatar.showImage(request.image, 1);        	
			txt_desc.setText(request.description);
			txt_condition.setText(request.condition);
			txt_weight.setText(request.weight);
			txt_who_load.setText(request.whoLoad);
			
			if (request.pickupNow){
				chk_now.setChecked(true);
				chk_time.setChecked(false);
				chk_distance.setChecked(false);

				txt_now.setVisibility(View.VISIBLE);
				layout_time.setVisibility(View.GONE);
				// A pickup-now request has no time window, so its creation time is shown instead.
				txt_now.setText(DateTimeUtils.dateToString(mRequestObj.getCreatedAt(),"yyyy MM dd, hh:mm aa"));
			}
			else{
				chk_now.setChecked(false);
				chk_time.setChecked(true);
				chk_distance.setChecked(false);

				txt_now.setVisibility(View.GONE);
				layout_time.setVisibility(View.VISIBLE);
				
				Date fromTime=mRequestObj.getDate("pickupFromTime");
				// A missing bound leaves that date and hour text as inflated.
				if (fromTime!=null){
					txt_from_date.setText(DateTimeUtils.dateToString(fromTime,"yyyy MM dd"));
					txt_from_hour.setText(DateTimeUtils.dateToString(fromTime,"hh:mm aa"));	
				}
				
				Date toTime=mRequestObj.getDate("pickupToTime");
				if (toTime!=null){
					txt_to_date.setText(DateTimeUtils.dateToString(toTime,"yyyy MM dd"));
					txt_to_hour.setText(DateTimeUtils.dateToString(toTime,"hh:mm aa"));	
				}
			}

		}
		
		
		// Runs whether or not mRequestObj was set; its result arrives later and is written into
		// txt_distance.
		getDistance();
		
		mView.findViewById(R.id.btn_details).setOnClickListener(this);		
		return mView;
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		switch (v.getId()){
		case R.id.btn_details:
			{
				// TOLocationsActivity takes the request from its static field, so this must be
				// assigned before startActivity.
				TOLocationsActivity.mRequestObj=mRequestObj;
				BaseActionBarActivity activity=(BaseActionBarActivity)this.getActivity();
				activity.startActivity(new Intent(activity, TOLocationsActivity.class));				
			}
			
			break;
		}
	}

	// ---------------------------------
	/**
	 * calc total distance
	 */
	private void getDistance(){
		PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {				
			@Override
			public void done(List<ParseObject> objects, String error) {
				// Only a successful query with at least one location updates the text; on error or
				// no locations txt_distance is left unchanged.
				if (error==null && objects.size()>0){
					int size=0;
					// At most the first three locations are used; for example, five locations give
					// size 3 and the last two are ignored.
					if (objects.size()>3){
						size=3;
					}
					else{
						size=objects.size();
					}
					
					double distance=0;
					ParseGeoPoint currPos=new ParseGeoPoint();
					// A truck owner measures from their own last known point; any other user type
					// measures from the "lonLat" of the request's selectedUser.
					if (ParseUser.getCurrentUser().getInt("type")==UserModel.TYPE_TRUCK_OWNER){
						currPos=UserModel.GetLastGeoPoint();
					}
					else{
						currPos=mRequestObj.getParseUser("selectedUser").getParseGeoPoint("lonLat");
					}
					
					// calc round trip: currPos -> locations (up to 3) -> currPos
					
					if (size==1){
						// RADIUS_UNIT 1 selects kilometres and any other value miles, read from
						// the same stored index SettingsFragment saves.
						if (AppPreference.getInt("RADIUS_UNIT", 0)==1){
							// With one stop the trip is out and back, so the one-way distance is
							// doubled; 12.5 km each way gives 25.0.
							distance=2* currPos.distanceInKilometersTo(objects.get(0).getParseGeoPoint("lonLat"));
						}
						else{
							distance=2* currPos.distanceInMilesTo(objects.get(0).getParseGeoPoint("lonLat"));
						}						
					}
					else if (size==2){
						
						ParseGeoPoint locPos1=objects.get(0).getParseGeoPoint("lonLat");
						ParseGeoPoint locPos2=objects.get(1).getParseGeoPoint("lonLat");						
						if (AppPreference.getInt("RADIUS_UNIT", 0)==1){
							// Closed loop: origin to first stop, first to second, and second back
							// to origin.
							distance=currPos.distanceInKilometersTo(locPos1)
							+ locPos1.distanceInKilometersTo(locPos2)
							+ locPos2.distanceInKilometersTo(currPos);
						}
						else{
							distance=currPos.distanceInMilesTo(locPos1)
							+ locPos1.distanceInMilesTo(locPos2)
							+ locPos2.distanceInMilesTo(currPos);
						}
					}
					else if (size==3){
						ParseGeoPoint locPos1=objects.get(0).getParseGeoPoint("lonLat");
						ParseGeoPoint locPos2=objects.get(1).getParseGeoPoint("lonLat");	
						ParseGeoPoint locPos3=objects.get(2).getParseGeoPoint("lonLat");	
						if (AppPreference.getInt("RADIUS_UNIT", 0)==1){
							// Four legs: origin through the three stops in list order and back to
							// origin; list order therefore changes the total.
							distance= currPos.distanceInKilometersTo(locPos1)
							+ locPos1.distanceInKilometersTo(locPos2)
							+ locPos2.distanceInKilometersTo(locPos3)
							+ locPos3.distanceInKilometersTo(currPos);
						}
						else{
							distance=currPos.distanceInMilesTo(locPos1)
							+ locPos1.distanceInMilesTo(locPos2)
							+ locPos2.distanceInMilesTo(locPos3)
							+ locPos3.distanceInMilesTo(currPos);
						}
					}
					
					
					if (AppPreference.getInt("RADIUS_UNIT", 0)==1){						
						// Two decimal places, so 25.0 shows as "(25.00 Km)"; String.format uses
						// the default locale, which decides the decimal separator.
						txt_distance.setText(String.format("(%.2f Km)", distance));
					}
					else{
						txt_distance.setText(String.format("(%.2f Mi)", distance));
					}
				}
			}
		});
	}

}
