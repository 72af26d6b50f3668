/*
 * Home screen whose content depends on the signed-in Parse user's type: truck owners see their
 * section plus an approval notice, and clients see theirs. onCreate takes MainActivity.instance
 * and registers this fragment as click listener on the activity's message views. onCreateView
 * wires the section buttons to the same onClick, which opens list, add or notification screens.
 * Truck-owner buttons go through isPermission, which blocks them while the profile is new or
 * rejected. Each resume refreshes the message count from stored preferences.
 */
package com.belrilix.biddrivers.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.CTDeliveryListActivity;
import com.belrilix.biddrivers.ui.activity.CTRequestAddActivity;
import com.belrilix.biddrivers.ui.activity.CTRequestListActivity;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.activity.NotificationActivity;
import com.belrilix.biddrivers.ui.activity.TOHomeBidNowListActivity;
import com.belrilix.biddrivers.ui.activity.TOHomePendingListActivity;
import com.belrilix.biddrivers.ui.activity.TOHomeScheduledListActivity;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseUser;

public class HomeFragment extends BaseFragment implements View.OnClickListener
{
	/**
	 * Set in onCreate to the most recently created fragment.
	 */
	public static HomeFragment instance;
	MainActivity mActivity;
	TextView txt_alarm;

	public static HomeFragment newInstance()
	{
		HomeFragment fragment = new HomeFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		// May be null if MainActivity.instance is unset; initialize and getServerData check for
		// that and then do nothing.
		mActivity = MainActivity.instance;
		if(mActivity != null)
		{
			// The activity's own views are bound here, so taps on them reach this fragment's
			// onClick under the txt_msg_count and action_email cases.
			mActivity.action_email.setOnClickListener(this);
			mActivity.txt_msg_count.setOnClickListener(this);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_home, container, false);

		View layout_trucker_owner = mView.findViewById(R.id.layout_trucker_owner);
		View layout_client = mView.findViewById(R.id.layout_client);
		txt_alarm = (TextView) mView.findViewById(R.id.txt_alarm);

		int type = ParseUser.getCurrentUser().getInt("type");
		// Hidden by default; initialize shows it only for truck owners whose state is new or
		// rejected.
		txt_alarm.setVisibility(View.GONE);

		// A type matching neither constant leaves both sections as the layout declares them.
		if(type == UserModel.TYPE_TRUCK_OWNER)
		{
			layout_trucker_owner.setVisibility(View.VISIBLE);
			layout_client.setVisibility(View.GONE);
			initialize();
		}
		else if(type == UserModel.TYPE_CLIENT)
		{
			layout_trucker_owner.setVisibility(View.GONE);
			layout_client.setVisibility(View.VISIBLE);
		}

		// All six buttons are wired for every type. Buttons in a section set to GONE cannot be
		// tapped.
		mView.findViewById(R.id.btn_to_request).setOnClickListener(this);
		mView.findViewById(R.id.btn_to_pending).setOnClickListener(this);
		mView.findViewById(R.id.btn_to_accepted).setOnClickListener(this);
		mView.findViewById(R.id.btn_ct_request).setOnClickListener(this);
		mView.findViewById(R.id.btn_ct_bits).setOnClickListener(this);
		mView.findViewById(R.id.btn_ct_delivery).setOnClickListener(this);

		return mView;
	}

	public void initialize()
	{
		if(mActivity != null)
		{
			// Maps the user's state to the notice: new shows the pending text, rejected shows the
			// rejected text, and anything else hides it. Each change is posted through
			// runOnUiThread, so it lands on the UI thread whichever thread calls this.
			int state = ParseUser.getCurrentUser().getInt("state");

			if(state == UserModel.TYPE_USER_NEW)
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						txt_alarm.setVisibility(View.VISIBLE);
						txt_alarm.setText(R.string.application_pending);
					}
				});
			}
			else if(state == UserModel.TYPE_USER_REJECT)
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						txt_alarm.setVisibility(View.VISIBLE);
						txt_alarm.setText(R.string.application_rejected);
					}
				});
			}
			else
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						txt_alarm.setVisibility(View.GONE);
					}
				});
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Refreshed on every resume so the badge reflects any count stored while the fragment was
		// in the background.
		getServerData();
	}

	@Override
	public void onRefresh()
	{

	}
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			// The count badge and the email action on the activity both open notifications.
			case R.id.txt_msg_count:
			case R.id.action_email:
			{
				mActivity.startActivity(new Intent(mActivity, NotificationActivity.class));
				break;
			}

			case R.id.btn_to_request:
			{
				// A blocked truck owner gets a toast from isPermission and no screen opens.
				if(isPermission())
					mActivity.startActivity(new Intent(mActivity, TOHomeBidNowListActivity.class));
				break;
			}
			case R.id.btn_to_pending:
			{
				if(isPermission())
					mActivity.startActivity(new Intent(mActivity, TOHomePendingListActivity.class));
				break;
			}
			case R.id.btn_to_accepted:
			{
				if(isPermission())
					mActivity.startActivity(new Intent(mActivity, TOHomeScheduledListActivity.class));
				break;
			}

			// Client buttons open their screens with no permission check.
			case R.id.btn_ct_request:
			{
				mActivity.startActivity(new Intent(mActivity, CTRequestAddActivity.class));
				break;
			}
			case R.id.btn_ct_bits:
			{
				mActivity.startActivity(new Intent(mActivity, CTRequestListActivity.class));
				break;
			}
			case R.id.btn_ct_delivery:
			{
				mActivity.startActivity(new Intent(mActivity, CTDeliveryListActivity.class));
				break;
			}
			default:break;
		}
	}

	public void getServerData()
	{
		if(mActivity == null)
			return;
		mActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// Reads the count stored under NOTIFICATION_COUNT, showing 0 when none is stored.
				mActivity.txt_msg_count.setText(String.valueOf(AppPreference.getInt("NOTIFICATION_COUNT", 0)));
			}
		});
	}
	// Truck owners may only continue once their profile is approved
	private boolean isPermission()
	{
		// Clients and any other type always pass. Truck owners pass unless their state is new or
		// rejected, and each blocked case shows its own toast; for example, a rejected truck owner
		// gets msg_profile_rejected and false.
		boolean result = false;
		int type = ParseUser.getCurrentUser().getInt("type");
		int state = ParseUser.getCurrentUser().getInt("state");
		if(type == UserModel.TYPE_TRUCK_OWNER)
		{
			if(state == UserModel.TYPE_USER_NEW)
			{
				MessageUtil.showToast(mActivity, R.string.msg_profile_no_approved);
				return result;
			}
			else if(state == UserModel.TYPE_USER_REJECT)
			{
				MessageUtil.showToast(mActivity, R.string.msg_profile_rejected);
				return result;
			}
		}

		return true;
	}
}
