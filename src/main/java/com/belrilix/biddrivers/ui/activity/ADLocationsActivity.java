/*
 * Shows up to three stops of one request, along with the owner's and the selected user's name,
 * phone and avatar. The request comes from the static mRequestObj, which ADJobDetailActivity sets
 * before starting this activity; the activity finishes when it is null. getServerData loads the
 * stops with PlaceModel.GetLocations while a progress dialog is shown. The callback hides the
 * dialog, then fills the stop rows in list order or shows the error as a toast.
 */
package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class ADLocationsActivity extends BaseActionBarActivity implements View.OnClickListener {
	public static ADLocationsActivity instance = null;
	/**
	 * Must be assigned before launch; onCreate reads it first.
	 */
	public static ParseObject mRequestObj;

	/**
	 * Three fixed row slots: index i holds the stop at position i in the fetched list.
	 */
	TextView[] txt_stop = new TextView[3];
	TextView[] txt_lonlat = new TextView[3];
	TextView txt_have_name;
	TextView txt_have_phone;
	MySquareImageView img_have_avatar;
	TextView txt_need_name;
	TextView txt_need_phone;
	MySquareImageView img_need_avatar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		if (mRequestObj == null) {
			finish();
			return;
		}
		
		SetTitle("All Stops", -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ad_location);
		
		txt_stop[0] = (TextView)findViewById(R.id.txt_stop1);
		txt_stop[1] = (TextView)findViewById(R.id.txt_stop2);
		txt_stop[2] = (TextView)findViewById(R.id.txt_stop3);
		txt_lonlat[0] = (TextView)findViewById(R.id.txt_lonlat1);
		txt_lonlat[1] = (TextView)findViewById(R.id.txt_lonlat2);
		txt_lonlat[2] = (TextView)findViewById(R.id.txt_lonlat3);
		txt_have_name = (TextView)findViewById(R.id.txt_have_name);
		txt_have_phone = (TextView)findViewById(R.id.txt_have_phone);
		img_have_avatar = (MySquareImageView)findViewById(R.id.img_have_avatar);
		txt_need_name = (TextView)findViewById(R.id.txt_need_name);
		txt_need_phone = (TextView)findViewById(R.id.txt_need_phone);
		img_need_avatar = (MySquareImageView)findViewById(R.id.img_need_avatar);
		
		ParseUser needUser = mRequestObj.getParseUser("owner");
		// A missing owner or selected user leaves that block's views as laid out.
		if(needUser != null) {
			img_need_avatar.showImage(needUser.getParseFile("avatar"), 1);
			txt_need_name.setText(needUser.getString("fullName"));
			txt_need_phone.setText(needUser.getString("phoneNumber"));
		}
		
		ParseUser haveUser = mRequestObj.getParseUser("selectedUser");
		if(haveUser != null) {
			img_have_avatar.showImage(haveUser.getParseFile("avatar"), 1);
			txt_have_name.setText(haveUser.getString("fullName"));
			txt_have_phone.setText(haveUser.getString("phoneNumber"));
		}
		
		getServerData();
	}
	
	private void getServerData() {
		// Hidden at the start of the callback, on both the success and the error path.
		dlg_progress.show();
		
		PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
			
			@Override
			public void done(List<ParseObject> list, String error) {
				dlg_progress.hide();
				
				if(error == null) {
					// The count is the smaller of the list size and 3. With two places, rows 0 and
					// 1 are filled and the third row keeps its layout text.
					int count = 3;
					if(list.size() <= 3) {
						count = list.size();
					}
					for(int i=0; i<count; i++) {
						PlaceModel placeModel = new PlaceModel();
						placeModel.parse(list.get(i));
						
						txt_stop[i].setText(placeModel.name);
						// With no coordinates the row's coordinate text is left unset. Otherwise
						// latitude prints before longitude, each with five decimals.
						if(placeModel.lonLat != null) {
							txt_lonlat[i].setText(String.format("Lat:%.05f, Lon:%.05f", placeModel.lonLat.getLatitude(), placeModel.lonLat.getLongitude()));
						}
					}
				} else {
					MessageUtil.showToast(instance, error);
				}
			}
		});
	}
}
