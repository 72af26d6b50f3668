/*
 * Lists requests for the current truck owner in a pull-to-refresh DragListView. The adapter is
 * bound to mDataList. onDragRefresh, and taps on the empty view, call getServerData, which
 * replaces the list contents; showData then switches between the list and the no-data view and
 * ends the refresh. Tapping an item passes that request to TOHomeBidNowDetailActivity through its
 * static field. The detail screen then refreshes lst_requests through the static instance after a
 * bid or a reject.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.adapter.TORequestAdapter;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class TOHomeBidNowListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener
{
	/**
	 * Static so the detail screen can refresh this list after it changes a request.
	 */
	public static TOHomeBidNowListActivity instance = null;

	public DragListView	lst_requests;
	TORequestAdapter	adapter;
	View				layout_nodata;
	
	/**
	 * This list object is given to the adapter, so it is cleared and refilled in place and never
	 * replaced.
	 */
	ArrayList<ParseObject> mDataList = new ArrayList<ParseObject>();

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		instance = this;

		SetTitle( R.string.to_menu0, -1 );
		ShowActionBarIcons( true, R.id.action_back );

		setContentView( R.layout.activity_to_home_bid_now_list );

		lst_requests = (DragListView) findViewById( R.id.listView );
		
		adapter = new TORequestAdapter( instance, mDataList);
		lst_requests.setAdapter( adapter );
		
		layout_nodata = findViewById( R.id.layout_nodata );
		layout_nodata.setVisibility( View.GONE );
		// Tapping the no-data view retries the load.
		layout_nodata.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick ( View v )
			{
				getServerData();
			}
		} );
		
		lst_requests.setOnRefreshListener( this );
		lst_requests.refresh();
		
		adapter.setOnItemListener( new TORequestAdapter.OnItemListener()
		{
			@Override
			public void onClick ( int position )
			{
				TOHomeBidNowDetailActivity.mRequestObj = mDataList.get( position );
				startActivity( new Intent( instance, TOHomeBidNowDetailActivity.class ) );
			}
		} );
	}

	@Override
	public void onDragRefresh ()
	{
		getServerData();
	}

	/**
	 * There is no paging, so load-more does nothing.
	 */
	@Override
	public void onDragLoadMore ()
	{
	}
	
	private void getServerData()
	{
		lst_requests.setVisibility( View.VISIBLE );
		layout_nodata.setVisibility( View.GONE );
		
		TruckRequestModel.GetRequestsForTruckOwner( ParseUser.getCurrentUser(), new ObjectListListener()
		{
			@Override
			public void done ( List<ParseObject> jobList, String msg )
			{
				// An error message is shown, but the list is still cleared, so a failed load ends
				// on the no-data view.
				if( msg != null )
					MessageUtil.showToast( instance, msg );
				mDataList.clear();
				
				// A null or empty result leaves mDataList empty, which makes showData show the
				// no-data view.
				if( jobList != null && jobList.size()>0 )
				{
					mDataList.addAll( jobList );
				}
				
				showData();
			}
		} );
	}

	private void showData()
	{
		if( mDataList.size() > 0 )
		{
			layout_nodata.setVisibility( View.GONE );
			lst_requests.setVisibility( View.VISIBLE );
			
			adapter.notifyDataSetChanged();
		}
		else
		{
			layout_nodata.setVisibility( View.VISIBLE );
			lst_requests.setVisibility( View.GONE );
			adapter.notifyDataSetChanged();
		}
		
		// The refresh is ended on both branches, so the drag indicator stops whether or not any
		// data came back.
		lst_requests.onRefreshComplete();
	}
}
