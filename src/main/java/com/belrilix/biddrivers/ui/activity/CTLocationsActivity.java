/*
 * Collects up to three ordered stops for a truck request, then saves the request, its places and a
 * push notification. The request comes in through the static mRequest field, which must be set
 * before this screen starts. Each stop row opens CTAddLocationActivity with REQ_MAP, and
 * mCurrentStopIndex records which slot the returned location fills. Stops must be filled in order,
 * and submit needs only stop 1. On submit the request is created first, then its places, then the
 * push is sent, and finally the form screen is finished and myBack is called.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.push.PushNoti;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseGeoPoint;
import com.parse.ParseObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class CTLocationsActivity extends BaseActionBarActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and used as the Context for intents and toasts, including inside the save
	 * callbacks.
	 */
	public static CTLocationsActivity	instance = null;
	TextView							txt_stop1;
	TextView							txt_stop2;
	TextView							txt_stop3;

	/**
	 * The slot (0 to 2) that the next map result is written to; it is set just before each launch
	 * because onActivityResult has no other way to know which row was tapped.
	 */
	int									mCurrentStopIndex = 0;
	/**
	 * Parallel to mLonLat and indexed by stop; a null point means that stop was never chosen.
	 */
	String[]							mLocationName = new String[3];
	ParseGeoPoint[]						mLonLat = new ParseGeoPoint[3];

	/**
	 * Static hand-off filled by CTRequestAddActivity.gotoNext before it starts this screen.
	 */
	public static TruckRequestModel		mRequest;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Without a request there is nothing to submit, so the screen closes before any views are
		// inflated.
		if (mRequest == null) {
			finish();
			return;
		}

		SetTitle("Pick up / Delivery Addresses", -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ct_locations);

		this.txt_stop1 = (TextView) this.findViewById(R.id.txt_stop1);
		this.txt_stop2 = (TextView) this.findViewById(R.id.txt_stop2);
		this.txt_stop3 = (TextView) this.findViewById(R.id.txt_stop3);
		TextView lbl_stop1 = (TextView) this.findViewById(R.id.lbl_stop1);
		TextView lbl_stop2 = (TextView) this.findViewById(R.id.lbl_stop2);
		TextView lbl_stop3 = (TextView) this.findViewById(R.id.lbl_stop3);
		lbl_stop1.setText(this.getString(R.string.Stop) + " 1");
		lbl_stop2.setText(this.getString(R.string.Stop) + " 2");
		lbl_stop3.setText(this.getString(R.string.Stop) + " 3 - Optional");

		this.findViewById(R.id.layout_stop1).setOnClickListener(this);
		this.findViewById(R.id.layout_stop2).setOnClickListener(this);
		this.findViewById(R.id.layout_stop3).setOnClickListener(this);
		this.findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.layout_stop1:
			this.mCurrentStopIndex = 0;
			this.startActivityForResult(new Intent(this.instance, CTAddLocationActivity.class), AppConstant.REQ_MAP);
			break;

		case R.id.layout_stop2:
			// Stop 2 opens only when stop 1 has both a point and non-blank text.
			if (this.mLonLat[0] == null || TextUtils.isEmpty(this.txt_stop1.getText().toString().trim())) {
				MessageUtil.showToast(this.instance, R.string.valid_No_location);
				break;
			}

			this.mCurrentStopIndex = 1;
			this.startActivityForResult(new Intent(this.instance, CTAddLocationActivity.class), AppConstant.REQ_MAP);
			break;

		case R.id.layout_stop3:
			if (this.mLonLat[1] == null || TextUtils.isEmpty(this.txt_stop2.getText().toString().trim())) {
				MessageUtil.showToast(this.instance, R.string.valid_No_location);
				break;
			}

			this.mCurrentStopIndex = 2;
			this.startActivityForResult(new Intent(this.instance, CTAddLocationActivity.class), AppConstant.REQ_MAP);
			break;

		case R.id.btn_submit:
			// Only stop 1 is required; stops 2 and 3 stay optional.
			if (this.mLonLat[0] == null || TextUtils.isEmpty(this.txt_stop1.getText().toString().trim())) {
				MessageUtil.showToast(this.instance, R.string.valid_No_location);
				break;
			}

			this.createRequest();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode != Activity.RESULT_OK) {
			return;
		}

		// request add location.
		if (requestCode == AppConstant.REQ_MAP) {
			// Missing coordinate extras default to 0, so such a result gives the point (0, 0).
			// Example: after tapping stop 2, the index is 1, so mLocationName[1], mLonLat[1] and
			// txt_stop2 are filled.
			this.mLocationName[this.mCurrentStopIndex] = data.getStringExtra(AppConstant.EK_DATA);
			this.mLonLat[this.mCurrentStopIndex] = new ParseGeoPoint(data.getDoubleExtra(AppConstant.EK_LATITUDE, 0),
						data.getDoubleExtra(AppConstant.EK_LONGITUDE, 0));
			TextView txt_stop;
			if (this.mCurrentStopIndex == 0) {
				txt_stop = this.txt_stop1;
			} else if (this.mCurrentStopIndex == 1) {
				txt_stop = this.txt_stop2;
			} else {
				txt_stop = this.txt_stop3;
			}

			txt_stop.setText(this.mLocationName[this.mCurrentStopIndex]);
		}
	}

	private void createRequest() {
		this.dlg_progress.show();

		// create request.
		this.mRequest.lonLat = this.mLonLat[0];

		TruckRequestModel.Create(this.mRequest, new ObjectListener() {
			@Override
			public void done(final ParseObject requestObj, String error) {
				if (error == null) {
					// create places.
					ArrayList<PlaceModel> placeList = new ArrayList<PlaceModel>();
					// Null slots are skipped, and sort keeps the slot index, so stops in slots 0
					// and 1 are saved with sort 0 and 1.
					for (int i = 0; i < CTLocationsActivity.this.mLonLat.length; i++) {
						if (CTLocationsActivity.this.mLonLat[i] == null) {
							continue;
						}

						PlaceModel model = new PlaceModel();
						model.request = requestObj;
						model.lonLat = CTLocationsActivity.this.mLonLat[i];
						model.name = CTLocationsActivity.this.mLocationName[i];
						model.sort = i;
						placeList.add(model);
					} // end for

					// Places are saved only after the request exists, because each place
					// references the created requestObj.
					PlaceModel.Create(placeList, new ExceptionListener() {
						@Override
						public void done(String error) {
							if (error == null) {
								MessageUtil.showToast(CTLocationsActivity.this.instance, R.string.Created);

								JSONObject object = new JSONObject();
								try {
									// The push payload is the JSON {"request": objectId}, sent
									// with the first stop's point.
									object.put("request", requestObj.getObjectId());

									PushNoti.sendTruckRequestPush(object.toString(),
												CTLocationsActivity.this.mLonLat[0], null);

									// Finishes the form screen too, so going back does not return
									// to the completed form.
									if (CTRequestAddActivity.instance != null) {
										CTRequestAddActivity.instance.finish();
									}
									CTLocationsActivity.this.myBack();
								} catch (Exception ex) {
									MessageUtil.showToast(CTLocationsActivity.this.instance, ex.toString());
								}
							} else {
								// The progress dialog is hidden on failure paths so the user can
								// retry; a failed request skips place creation entirely.
								CTLocationsActivity.this.dlg_progress.hide();
								MessageUtil.showToast(CTLocationsActivity.this.instance, error, true);
							}
						}
					});
				} else {
					CTLocationsActivity.this.dlg_progress.hide();
					MessageUtil.showToast(CTLocationsActivity.this.instance, error, true);
				}
			}
		});
	}
}
