/*
 * Lists the jobs in the category chosen by ADMainActivity.TYPE_MENU. Values 3, 4 and 5 select
 * in-progress, completed and cancelled jobs; any other value asks TruckRequestModel.GetJobList for
 * TYPE_NEW_JOBS and leaves the title unset. A pull refresh (onDragRefresh) and a tap on the
 * no-data layout both call getServerData. getServerData replaces mDataList with the fetched list,
 * and showData then switches between the list and the no-data layout and ends the refresh. Tapping
 * a row puts its request in ADJobDetailActivity.mRequestObj and opens that activity.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ADJobListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener {
	public static ADJobListActivity instance = null;
	ParseObject mRequestObj;
	
	public DragListView lst_requests;
	/**
	 * Backing list for the adapter; getCount reads its size, and each fetch clears and refills it.
	 */
	ArrayList<ParseObject> mDataList = new ArrayList<ParseObject>();
	ListAdapter adapter;
	View layout_nodata;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		
		if(ADMainActivity.TYPE_MENU == 3) {
			SetTitle(R.string.jobs_in_progress, -1);
		} else if(ADMainActivity.TYPE_MENU == 4) {
			SetTitle(R.string.completed_jobs, -1);
		} else if(ADMainActivity.TYPE_MENU == 5) {
			SetTitle(R.string.cancelled_jobs, -1);
		}
		
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ad_job_list);
		
		lst_requests = (DragListView)findViewById(R.id.listView);
		adapter = new ListAdapter();
		lst_requests.setAdapter(adapter);
		layout_nodata = findViewById(R.id.layout_nodata);
		layout_nodata.setVisibility(View.GONE);
		layout_nodata.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getServerData();
			}
		});
		
		lst_requests.setOnRefreshListener(this);
		lst_requests.refresh();
	}

	@Override
	public void onDragRefresh() {
		getServerData();
	}

	@Override
	public void onDragLoadMore() {
		
	}

	private void getServerData() {
		// Resets both views to the loading state; showData sets the final visibility once the
		// fetch returns.
		lst_requests.setVisibility(View.VISIBLE);
		layout_nodata.setVisibility(View.GONE);
		int mode = TruckRequestModel.TYPE_NEW_JOBS;
		if(ADMainActivity.TYPE_MENU == 3) {
			mode = TruckRequestModel.TYPE_JOB_IN_PROGRESS;
		} else if(ADMainActivity.TYPE_MENU == 4) {
			mode = TruckRequestModel.TYPE_COMPLETED_JOBS;
		} else if(ADMainActivity.TYPE_MENU == 5) {
			mode = TruckRequestModel.TYPE_CANCELED_JOBS;
		}
		TruckRequestModel.GetJobList(mode, new ObjectListListener() {
			
			@Override
			public void done(List<ParseObject> list, String error) {
				// The error argument is not checked, so a failed fetch or a null list leaves the
				// list empty and shows the no-data layout.
				mDataList.clear();
				if((list != null) && (list.size() > 0)) {
					mDataList.addAll(list);
				}
				
				showData();
			}
		});
	}
	
	private void showData() {
		if(mDataList.size() > 0) {
			layout_nodata.setVisibility(View.GONE);
			lst_requests.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} else {
			layout_nodata.setVisibility(View.VISIBLE);
			lst_requests.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
		// Called in both branches so the refresh indicator always stops.
		lst_requests.onRefreshComplete();
	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int index) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int index, View v, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled: a holder is built once per inflated view, stored as its tag and
			// reused on later binds.
			if(v == null) {
				v = View.inflate(instance, R.layout.cell_ad_job, null);
				holder = new ViewHolder();
				
				holder.layout_container = v.findViewById(R.id.layout_container);
				holder.img_request = (MySquareImageView)v.findViewById(R.id.img_request);
				holder.txt_time = (TextView)v.findViewById(R.id.txt_time);
				holder.txt_desc = (TextView)v.findViewById(R.id.txt_desc);
				holder.img_avatar = (MySquareImageView)v.findViewById(R.id.img_avatar);
				holder.txt_name = (TextView)v.findViewById(R.id.txt_name);
				holder.txt_price = (TextView)v.findViewById(R.id.txt_price);
				holder.txt_need_name = (TextView)v.findViewById(R.id.txt_need_name);
				
				v.setTag(holder);
			} else {
				holder = (ViewHolder)v.getTag();
			}
			final ParseObject requestObj = mDataList.get(index);
			mRequestObj = requestObj;
			// The listener is set again on every bind so a recycled row opens the request now at
			// its position, not an earlier one.
			holder.layout_container.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					ADJobDetailActivity.mRequestObj = requestObj;
					ADJobListActivity.this.startActivity(new Intent(ADJobListActivity.instance, ADJobDetailActivity.class));
				}
			});
			holder.img_request.showImage(requestObj.getParseFile("image"), 2);
			
			// Immediate pickups show the creation time; scheduled ones show "from - to" built from
			// pickupFromTime and pickupToTime.
			boolean now = requestObj.getBoolean("pickupNow");
			if(now) {
				holder.txt_time.setText(DateTimeUtils.dateToString(requestObj.getCreatedAt(), "yyyy MM dd, hh:mm aa"));
			}
			else {
				String s_dateFrom = DateTimeUtils.dateToString(requestObj.getDate("pickupFromTime"), "yyyy MM dd, hh:mm aa");
				String s_dateTo = DateTimeUtils.dateToString(requestObj.getDate("pickupToTime"), "yyyy MM dd, hh:mm aa");
				String s_date = s_dateFrom + " - " + s_dateTo;
				holder.txt_time.setText(s_date);
			}
			
			holder.txt_desc.setText(requestObj.getString("description"));
			// Assumes every request has an "owner" user.
			holder.txt_need_name.setText(requestObj.getParseUser("owner").getString("fullName"));
			ParseUser selectedUserObj = requestObj.getParseUser("selectedUser");
			// The else branch clears the avatar and name because a recycled row could still show
			// the previous request's values.
			if(selectedUserObj != null) {
				holder.img_avatar.showImage(selectedUserObj.getParseFile("avatar"), 1);
				holder.txt_name.setText(selectedUserObj.getString("fullName"));
			} else {
				holder.img_avatar.showImage(null, 1);
				holder.txt_name.setText("");
			}
			
			// If there is no selectedBid, the exception is swallowed and the price text is cleared.
			try {
				double price = CommonUtil.GetChargeAmount(requestObj.getParseObject("selectedBid").getDouble("price"));
				holder.txt_price.setText(String.format("$%.02f", price));
			} catch(Exception e) {
				holder.txt_price.setText("");
			}
			
			return v;
		}

		class ViewHolder {
			View layout_container;

			MySquareImageView img_request;
			TextView txt_time;
			TextView txt_desc;
			MySquareImageView img_avatar;
			TextView txt_name;
			TextView txt_price;
			TextView txt_need_name;
		}
	}
}
