/*
 * Lists the pending truck requests of the signed-in truck owner in a pull-to-refresh list and
 * opens a detail screen for the tapped row. getServerData fetches through TruckRequestModel,
 * refills mDataList in place and hands off to showData. showData switches between the list and a
 * tappable no-data message, then ends the refresh. The tapped row's object reaches the detail
 * activity through that activity's static mRequestObj, which is set before it starts.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.adapter.TORequestAdapter;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class TOHomePendingListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener {
    public static TOHomePendingListActivity instance = null;
    public DragListView lst_requests;
    TextView layout_nodata;

    /**
     * The adapter holds this same list instance. getServerData clears and refills it rather than
     * replacing it, and notifyDataSetChanged in showData makes the adapter redraw from it.
     */
    ArrayList<ParseObject> mDataList = new ArrayList<>();
    TORequestAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle("Pending Bids", -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_to_home_bid_now_list);

        lst_requests = (DragListView) findViewById(R.id.listView);
        adapter = new TORequestAdapter(instance, mDataList);
        lst_requests.setAdapter(adapter);

        layout_nodata = (TextView) findViewById(R.id.layout_nodata);
        layout_nodata.setVisibility(View.GONE);
        layout_nodata.setText(getString(R.string.valid_No_pending_bids));
        // The list is hidden while this message shows, so tapping the message is how the user
        // retries the fetch.
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServerData();
            }
        });

        // Registered before refresh() so any refresh callback it fires reaches onDragRefresh,
        // which runs the first load.
        lst_requests.setOnRefreshListener(this);
        lst_requests.refresh();

        adapter.setOnItemListener(new TORequestAdapter.OnItemListener() {
            @Override
            public void onClick(int position) {
                // The detail activity reads this static field in its onCreate and finishes if it
                // is null, so it must be assigned before startActivity.
                TOHomePendingDetailActivity.mRequestObj = mDataList.get(position);
                startActivity(new Intent(instance, TOHomePendingDetailActivity.class));
            }
        });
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

        TruckRequestModel.GetPeddingRequestsForTruckOwner(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String error) {
                // The error string is not checked here. A null or empty result leaves mDataList
                // empty, so showData shows the no-data message instead of the list.
                mDataList.clear();
                if (objects != null && objects.size() > 0) {
                    mDataList.addAll(objects);
                }
                showData();
            }
        });
    }

    private void showData() {
        if (mDataList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            lst_requests.setVisibility(View.VISIBLE);
            adapter.notifyDataSetChanged();
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            lst_requests.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
        // Called on both branches so the pull-to-refresh indicator ends whether or not any rows
        // came back.
        lst_requests.onRefreshComplete();
    }
}
