/*
 * Shows the reviews for the user in the static mTruckOwerObj field in a pull-to-refresh list, with
 * a delete button on every row and a response button shown only to truck owners. Each load goes
 * through getServerData: the ReviewModel callback replaces mDataList, then showData switches
 * between the list and the empty placeholder and ends the refresh state. Deleting a review or
 * saving a response both call getServerData on success, so the list is rebuilt from the server
 * instead of being edited locally. mTruckOwerObj is read at every fetch, not copied in onCreate.
 */
package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.ReviewModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class CTReviewListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener
{
	/**
	 * Set in onCreate and used as the Context for toasts, row inflation and dialogs; it points at
	 * the most recently created instance.
	 */
	public static CTReviewListActivity instance = null;
	
	public static ParseUser mTruckOwerObj;

	/**
	 * Backing store for ListAdapter; it is cleared on every fetch result, including failed ones,
	 * before any new rows are added.
	 */
	ArrayList<ParseObject> mDataList = new ArrayList<ParseObject>();
	
	ListAdapter adapter;
	
	DragListView lst_reviews;
	View layout_nodata;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Assigned before the views are built because the adapter, the dialogs and all callbacks
		// use it as their Context.
		instance = this;

		SetTitle("All Reviews", -1);
		ShowActionBarIcons(true, R.id.action_back);

		setContentView(R.layout.activity_ct_request_list);

		lst_reviews = (DragListView) findViewById(R.id.listView);
		adapter = new ListAdapter();
		lst_reviews.setAdapter(adapter);
		
		layout_nodata = findViewById(R.id.layout_nodata);
		// Starts hidden; once the first result arrives, showData decides between this placeholder
		// and the list.
		layout_nodata.setVisibility(View.GONE);
		// Tapping the empty placeholder runs the fetch again.
		layout_nodata.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				getServerData();
			}
		});
		
		// The listener is registered before refresh() is called, so a refresh started by that call
		// can reach onDragRefresh.
		lst_reviews.setOnRefreshListener(this);
		lst_reviews.refresh();
	}

	@Override
	public void onDragRefresh() {
		getServerData();
	}

	/**
	 * Intentionally empty: each fetch replaces the whole list, so there are no further pages to
	 * load.
	 */
	@Override
	public void onDragLoadMore() {
	}
	
	/**
	 * Makes the list visible again before the request, so a retry from the placeholder does not
	 * leave it hidden; showData sets the final state when the callback returns.
	 */
	private void getServerData() {
		lst_reviews.setVisibility(View.VISIBLE);
		layout_nodata.setVisibility(View.GONE);
		
		ReviewModel.GetReviewList(mTruckOwerObj, new ObjectListListener(){
			@Override
			public void done(List<ParseObject> objs, String error) {
				// An error is only shown as a toast and processing continues. If the error comes
				// with a null objs, the list is cleared and showData shows the placeholder.
				if ( error != null )
					MessageUtil.showToast(instance, error);
				mDataList.clear();
				if ( objs != null && objs.size() > 0 )
					mDataList.addAll(objs);
				
				showData();
			}
		});
	}
	
	/**
	 * Both branches call notifyDataSetChanged, so the adapter never shows rows that were removed
	 * from mDataList. onRefreshComplete is reached on both paths, which ends the pull-to-refresh
	 * state for empty and non-empty results alike.
	 */
	private void showData() {
		if ( mDataList.size() > 0 )
		{
			layout_nodata.setVisibility(View.GONE);
			lst_reviews.setVisibility(View.VISIBLE);
			adapter.notifyDataSetChanged();
		}
		else
		{
			layout_nodata.setVisibility(View.VISIBLE);
			lst_reviews.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
		}
		
		lst_reviews.onRefreshComplete();
	}
	
	class ListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position is used as the item id.
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder = null;
			// New rows are inflated once and their child views cached in a ViewHolder tag;
			// recycled rows reuse that tag, so every field below is set again for each position.
			if (convertView == null) {
				convertView = View.inflate(instance, R.layout.cell_ct_review, null);
				
				viewHolder = new ViewHolder();
				viewHolder.img_avatar = (MySquareImageView) convertView.findViewById(R.id.img_avatar);
				viewHolder.img_rate = (ImageView)convertView.findViewById(R.id.img_rate);
				viewHolder.txt_name = (TextView)convertView.findViewById(R.id.txt_name);
				viewHolder.txt_message = (TextView)convertView.findViewById(R.id.txt_message);
				viewHolder.txt_response = (TextView)convertView.findViewById(R.id.txt_response);
				viewHolder.txt_time = (TextView)convertView.findViewById(R.id.txt_time);
				viewHolder.btn_delete = (Button)convertView.findViewById(R.id.btn_delete);
				viewHolder.btn_response = (Button)convertView.findViewById(R.id.btn_response);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			final ParseObject reviewObj = mDataList.get(position);
			// The review's clientUser supplies the avatar and the name shown in the row.
			final ParseUser userObj = reviewObj.getParseUser("clientUser");
			
			viewHolder.img_avatar.showImage(userObj.getParseFile("avatar"), 1);
			
			if ( reviewObj.getInt("type") == ReviewModel.TYPE_GOOD )
				viewHolder.img_rate.setImageResource(R.drawable.ic_thumb_up);
			else if ( reviewObj.getInt("type") == ReviewModel.TYPE_BAD )
				viewHolder.img_rate.setImageResource(R.drawable.ic_thumb_down);
				
			viewHolder.txt_name.setText(userObj.getString("fullName"));
			viewHolder.txt_message.setText(reviewObj.getString("message"));
			viewHolder.txt_response.setText(reviewObj.getString("response"));
			viewHolder.txt_time.setText(DateTimeUtils.convertDateTimeToString(reviewObj.getCreatedAt()));
			
			// only truck owners (type 100) may respond to reviews
			if ( ParseUser.getCurrentUser().getInt("type") == UserModel.TYPE_TRUCK_OWNER )
			{
				viewHolder.btn_response.setVisibility(View.VISIBLE);
			}
			else
			{
				viewHolder.btn_response.setVisibility(View.GONE);
			}
			
			// The listener is attached again on every bind so that it captures this row's
			// reviewObj and not one left over from a recycled row.
			viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dlg_progress comes from the base activity and stays visible until
					// DeleteReview reports back.
					dlg_progress.show();
					ReviewModel.DeleteReview(reviewObj, new ExceptionListener(){
						@Override
						public void done(String error) {
							dlg_progress.hide();
							if ( error == null )
							{
								getServerData();
							}
							else
							{
								MessageUtil.showToast(instance, error);
							}
						}
					});
				}
			});
			
			// Unlike delete, this listener reads mDataList by position at click time, not when the
			// row is bound.
			viewHolder.btn_response.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doResponse(mDataList.get(position));
				}
			});
			
			return convertView;
		}

		/**
		 * Holds the child views looked up once per inflated row.
		 */
		class ViewHolder {
			Button btn_delete;
			Button btn_response;
			MySquareImageView img_avatar;
			ImageView img_rate;
			TextView txt_name;
			TextView txt_message;
			TextView txt_response;
			TextView txt_time;
		}
	} // end of ListAdapter

	/**
	 * Opens an edit dialog prefilled with the review's current response, so an existing response
	 * can be edited. On Yes the trimmed text is saved with AddResponse and the list is reloaded.
	 * Text that is empty or only whitespace is rejected with a toast instead.
	 */
	private void doResponse(final ParseObject reviewObj) {
		final MyDialog dialog = new MyDialog(instance);
		dialog.setContentView(R.layout.dialog_response_edit);
		dialog.show();
		
		final EditText edtResponse = (EditText) dialog.findViewById(R.id.edt_response);
		edtResponse.setText(reviewObj.getString("response"));

		dialog.findViewById(R.id.btn_yes).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before validation, so a rejected empty response also
				// closes it.
				dialog.dismiss();
				
				String strResponse = edtResponse.getText().toString().trim();
				if ( TextUtils.isEmpty(strResponse) )
				{
					MessageUtil.showToast(instance, R.string.valid_No_response);
				}
				else
				{
					dlg_progress.show();
					ReviewModel.AddResponse(reviewObj, strResponse, new ExceptionListener(){
						@Override
						public void done(String error) {
							dlg_progress.hide();
							if ( error == null )
							{
								getServerData();
							}
							else
							{
								MessageUtil.showToast(instance, error);
							}
						}
					});
				}
			}
		});
		
		// No closes the dialog without saving anything.
		dialog.findViewById(R.id.btn_no).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
}
