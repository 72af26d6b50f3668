/*
 * Lists the signed-in user's truck requests in a pull-to-refresh list, starting a refresh from
 * onCreate. getServerData loads the requests for ParseUser.getCurrentUser through
 * TruckRequestModel. It wraps each request with its bid count in mDataList, and showData then
 * switches between the list and the empty view and ends the refresh. Tapping a row opens
 * CTRequestDetailActivity by setting its static mRequestObj. The delete button removes the request
 * and reloads the whole list.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CTRequestListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener {

	public static CTRequestListActivity instance = null;

	DragListView lst_requests;
	ListAdapter adapter;

	View layout_nodata;
	/**
	 * Pairs a request with its bid count, which is computed once per load so binding a row does
	 * not recount it.
	 */
	private class CustomData {
		public ParseObject mRequestObj;
		int bidCount;
	}
	
	ArrayList<CustomData> mDataList = new ArrayList<CustomData>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		SetTitle("All My Requests", -1);
		ShowActionBarIcons(true, R.id.action_back);

		setContentView(R.layout.activity_ct_request_list);
		
		lst_requests = (DragListView) findViewById(R.id.listView);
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



	public void getServerData() {
		lst_requests.setVisibility(View.VISIBLE);
		layout_nodata.setVisibility(View.GONE);
		TruckRequestModel.GetRequestsForClient(ParseUser.getCurrentUser(), new ObjectListListener() {
			
			@Override
			public void done(List<ParseObject> objects, String error) {
				mDataList.clear();
				if (objects != null && objects.size() > 0) {
					for (int i = 0; i < objects.size(); i++){
						CustomData data = new CustomData();
						data.mRequestObj = objects.get(i);
						// The count is the size of the request's "biddedUser" list. For example,
						// three entries display as "3 bids".
						data.bidCount = objects.get(i).getList("biddedUser").size();
						
						mDataList.add(data);
					}
				}
				showData();
			}
		});

	}

	/**
	 * Both branches notify the adapter, and onRefreshComplete runs whether or not any requests
	 * came back.
	 */
	private void showData(){
		if (mDataList.size() > 0){
			layout_nodata.setVisibility(View.GONE);
			lst_requests.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		} else {
			layout_nodata.setVisibility(View.VISIBLE);
			lst_requests.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
		lst_requests.onRefreshComplete();

	}

	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null){
				convertView = View.inflate(instance, R.layout.cell_ct_request, null);
				
				holder = new ViewHolder();
				holder.layout_container = convertView.findViewById(R.id.layout_container);
				holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
				holder.img_avatar = (MySquareImageView) convertView.findViewById(R.id.img_avatar);
				holder.txt_desc = (TextView) convertView.findViewById(R.id.txt_desc);
				holder.txt_count = (TextView) convertView.findViewById(R.id.txt_count);
				holder.btn_delete = (Button) convertView.findViewById(R.id.btn_delete);
				
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ParseObject requestObj = mDataList.get(position).mRequestObj;
			// Listeners are rebound on each bind so that a recycled row acts on its current
			// request.
			holder.layout_container.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// CTRequestDetailActivity reads this static field in onCreate, so it must be
					// set before startActivity.
					CTRequestDetailActivity.mRequestObj = requestObj;
					startActivity(new Intent(instance, CTRequestDetailActivity.class));
				}
			});
			
			holder.btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// The progress dialog stays up until the delete callback. On success the full
					// list is fetched again; on failure a toast shows the error and the rows are
					// left unchanged.
					dlg_progress.show();
					TruckRequestModel.DeleteRequest(requestObj, new ExceptionListener() {
						
						@Override
						public void done(String error) {
							dlg_progress.hide();
							if (error == null){
								getServerData();
							} else {
								MessageUtil.showToast(instance, error);
							}
						}
					});

				}
			});
			
			
			// Immediate pickups show the creation time. Scheduled ones show "from - to" built from
			// pickupFromTime and pickupToTime, all in the same 12-hour pattern with an AM/PM
			// marker.
			boolean pickupNow = requestObj.getBoolean("pickupNow");
			if (pickupNow){
				holder.txt_time.setText(DateTimeUtils.dateToString(requestObj.getCreatedAt(), "yyyy MM dd, hh:mm aa"));
			} else {
				String fromTime = DateTimeUtils.dateToString(requestObj.getDate("pickupFromTime"), "yyyy MM dd, hh:mm aa");
				String toTime = DateTimeUtils.dateToString(requestObj.getDate("pickupToTime"), "yyyy MM dd, hh:mm aa");
				holder.txt_time.setText(fromTime + " - " + toTime);
			}
			
			holder.img_avatar.showImage(requestObj.getParseFile("image"), 1);
			holder.txt_desc.setText(requestObj.getString("description"));
			
			// A count of zero shows the no_bid string resource instead of "0 bids".
			if (mDataList.get(position).bidCount > 0){
				holder.txt_count.setText(String.valueOf(mDataList.get(position).bidCount) + " bids");
			} else {
				holder.txt_count.setText(getString(R.string.no_bid));
			}
			
			return convertView;
		}
	    class ViewHolder {
	    	View layout_container;
	    	TextView txt_time;
	    	MySquareImageView img_avatar;
	    	TextView txt_desc;
	    	TextView txt_count;
	    	Button btn_delete;
	    }				
	}
}
