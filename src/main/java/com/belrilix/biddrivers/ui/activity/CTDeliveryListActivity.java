/*
 * Lists the current client's accepted delivery requests and lets them open one or cancel it with a
 * refund. Rows come from TruckRequestModel into mDataList, which the inner adapter reads by
 * position. Pull-to-refresh, a tap on the empty view, a finished cancel and the detail screen
 * (through the static instance and lst_requests) all lead to a reload. Cancelling asks for
 * confirmation, refunds the charge through Stripe on a background thread and only on success marks
 * the request cancelled, saves it, notifies the trucker and reloads.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.stripe.Stripe;
import com.stripe.model.Refund;
import com.stripe.net.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CTDeliveryListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener {
	/**
	 * Read by the detail screen to refresh this list after a payment; also used as the Context in
	 * callbacks.
	 */
	public static CTDeliveryListActivity instance = null;
	
    View layout_nodata;
    /**
     * Public so the detail screen can call refresh() on it.
     */
    public DragListView lst_requests;
    ArrayList<ParseObject> mDataList = new ArrayList<ParseObject>();
    ListAdapter adapter;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		SetTitle(R.string.Pending_Deliveries, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ct_delivery_list);
		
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
		// Starts the first load when the screen opens.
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
		lst_requests.setVisibility(View.VISIBLE);
        layout_nodata.setVisibility(View.GONE);
        

		TruckRequestModel.GetAcceptedRequestsForClient(ParseUser.getCurrentUser(), new ObjectListListener() {
			@Override
			public void done(List<ParseObject> objs, String error) {
				// On error the list is still cleared below, so a failed load ends in the no-data
				// view.
				if (error != null)
					MessageUtil.showToast(instance, error);
				mDataList.clear();
				// A null or empty result leaves mDataList empty.
				if (objs != null && objs.size() > 0) {
					mDataList.addAll(objs);
				}
				showData();
			}
		});
	}

	/**
	 * Both branches notify the adapter so its count matches mDataList, and onRefreshComplete ends
	 * the pull-to-refresh state either way.
	 */
	private void showData() {
		if(mDataList.size() > 0) {
			layout_nodata.setVisibility(View.GONE);
			lst_requests.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}else {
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
		public Object getItem(int position) {
			// Returns null; getView reads mDataList directly by position.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Rows are recycled: a new view is inflated and its child views cached in a ViewHolder
			// only when there is none to reuse.
			if( convertView == null ) {
				convertView = View.inflate(instance, R.layout.cell_ct_delivery, null);
				
				holder = new ViewHolder();
				holder.layout_container = convertView.findViewById(R.id.layout_container);
				holder.img_request = (MySquareImageView) convertView.findViewById(R.id.img_request); 
				holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time); 
				
				holder.txt_desc = (TextView) convertView.findViewById(R.id.txt_desc); 
				holder.img_avatar = (MySquareImageView) convertView.findViewById(R.id.img_avatar);
				holder.txt_name = (TextView) convertView.findViewById(R.id.txt_name);
				
				holder.txt_price = (TextView) convertView.findViewById(R.id.txt_price);
				holder.btn_cancel = (Button) convertView.findViewById(R.id.btn_cancel);
				
				convertView.setTag(holder);
			}else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			final ParseObject requestObj = mDataList.get(position);
			// Listeners are set again on every bind because a recycled row would otherwise still
			// point at its previous request.
			holder.layout_container.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CTDeliveryDetailActivity.mRequestObj = requestObj;
					startActivity(new Intent(instance, CTDeliveryDetailActivity.class));
				}
			});
			holder.btn_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showConfirmDialog(requestObj);
				}
			});
			
			// Request
	        holder.img_request.showImage(requestObj.getParseFile("image"), 2);
			boolean pickupNow = requestObj.getBoolean("pickupNow");
			// An immediate pickup shows the creation time; a scheduled one shows the
			// pickupFromTime to pickupToTime range.
			if(pickupNow) {
				holder.txt_time.setText(DateTimeUtils.dateToString(requestObj.getCreatedAt(), "yyyy MM dd, hh:mm aa"));
			}else {
				String fromTime = DateTimeUtils.dateToString(requestObj.getDate("pickupFromTime"), "yyyy MM dd, hh:mm aa");	
				String toTime = DateTimeUtils.dateToString(requestObj.getDate("pickupToTime"), "yyyy MM dd, hh:mm aa");
				holder.txt_time.setText(fromTime + " - " + toTime);
			}
			holder.txt_desc.setText(requestObj.getString("description"));
			
			// User
			ParseUser userObj = requestObj.getParseUser("selectedUser");
	        holder.img_avatar.showImage(userObj.getParseFile("avatar"), 1);
			holder.txt_name.setText(userObj.getString("fullName"));
			// Same charge amount as the detail screen, formatted to two decimals, such as $12.50.
			double price = CommonUtil.GetChargeAmount(requestObj.getParseObject("selectedBid").getDouble("price"));
			holder.txt_price.setText(String.format("$%.02f", price));
			
			return convertView;
		}
		
		class ViewHolder {
	    	View layout_container;
	    	MySquareImageView img_request;
	    	TextView txt_time;
	    	TextView txt_desc;
	    	
	    	MySquareImageView img_avatar;
	    	TextView txt_name;
	    	
	    	TextView txt_price;
	    	Button btn_cancel;
	    }
		
		
	    
	    /**
	     * Only a YES answer proceeds to the refund; NO just closes the dialog.
	     */
	    private void showConfirmDialog(final ParseObject requestObj) {
			new AlertDialog.Builder(instance).setTitle(R.string.Confirm)
											    .setMessage(R.string.msg_confirm_canel)
											    .setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														refundCharge(requestObj);
													}
												})
												.setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
																				    @Override
																				    public void onClick(DialogInterface dialog, int which) {
																				    }
																				})
												.show();
		}
	    
	    /**
	     * Refunds the stored charge id from haveChargeId, including the application fee, on the
	     * selected trucker's connected account given by accountId.
	     */
	    private void refundCharge(final ParseObject mRequestObj) {
	    	
	    	final Map<String, Object> refundParams = new HashMap<String, Object>();
	    	refundParams.put("charge", mRequestObj.getString("haveChargeId"));
	    	refundParams.put("refund_application_fee", true);
	    	
	    	// The Stripe call is a blocking network request, so it runs in doInBackground;
	    	// onPostExecute then runs on the UI thread.
	    	new AsyncTask<String, String, String>() {
				Refund refund;
				@Override
				protected String doInBackground(String... params) {
					// The string "success" is the result marker; any exception replaces it with
					// the exception's text, which is then shown as a toast.
					String status = "success";
					try {
						Stripe.apiKey = "YOUR_STRIPE_SECRET_KEY";
						RequestOptions requestOptions = RequestOptions.builder()
	                        .setStripeAccount(mRequestObj.getParseUser("selectedUser").getString("accountId"))
	                        .build();
				        refund = Refund.create(refundParams, requestOptions);
					} catch (Exception e) {
						status = e.toString();
					}
					return status;
				}
				
				@Override
				protected void onPostExecute(String result) {
					// refund is set only when Refund.create returned without throwing, which is
					// the only case that reaches this branch.
					if(result.equals("success")) {
						MessageUtil.showToast(instance, "Refund : " + refund.getCreated());
						// The request is marked cancelled only after the refund succeeded.
						cancelBid(mRequestObj);
					}else {
						MessageUtil.showToast(instance, result);
					}
				}
			}.execute();
	    }
	    
	    /**
	     * Sets paidState to cancelled and saves; the trucker is notified only if the save works.
	     */
	    private void cancelBid(final ParseObject mRequestObj) {
	    	dlg_progress.show();
			mRequestObj.put("paidState", TruckRequestModel.TYPE_CANCELED_JOBS);
			mRequestObj.saveInBackground(new SaveCallback() {
				@Override
				public void done(ParseException e) {
					// The progress dialog is hidden as soon as the save returns, before the
					// notification is sent.
					dlg_progress.hide();
					if(e == null) {
						String message = getString(R.string.noti_request_cancel);
						NotificationModel.Create(mRequestObj.getParseUser("selectedUser"), 
												NotificationModel.TYPE_JOB_CANCEL, 
												message, 
												mRequestObj, 
												null, 
												new ExceptionListener() {
													@Override
													public void done(String error) {
														MessageUtil.showToast(instance, error == null ? getString(R.string.CANCEL) : error);
													}
												});
						// The reload starts without waiting for the notification, whose result
						// only picks the toast text.
						getServerData();
					}else {
						MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
					}
				}
			});
		}
	}
}
