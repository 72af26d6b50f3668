/*
 * Lists the truck owner's accepted requests in a pull-to-refresh list and opens the
 * scheduled-delivery detail for a tapped row. It reuses the pending-bids layout and the same
 * adapter, and follows the same cycle. getServerData refills the shared mDataList in place, and
 * showData switches between the list and a no-data view and ends the refresh. The tapped object
 * reaches the detail screen through that screen's static mRequestObj.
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
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class TOHomeScheduledListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener {
    public static TOHomeScheduledListActivity instance = null;

    DragListView lst_requests;
    /**
     * Held as a plain View. No text is set on it here, so it shows whatever the layout holds.
     */
    View layout_nodata;

    ArrayList<ParseObject> mDataList = new ArrayList<>();
    TORequestAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle("Scheduled Deliveries", -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_to_home_bid_now_list);

        lst_requests = (DragListView) findViewById(R.id.listView);
        adapter = new TORequestAdapter(instance, mDataList);
        lst_requests.setAdapter(adapter);

        layout_nodata = findViewById(R.id.layout_nodata);
        layout_nodata.setVisibility(View.GONE);
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServerData();
            }
        });
        // Set before refresh() so the initial refresh reaches onDragRefresh, which loads the data.
        lst_requests.setOnRefreshListener(this);
        lst_requests.refresh();

        adapter.setOnItemListener(new TORequestAdapter.OnItemListener() {
            @Override
            public void onClick(int position) {
                // TOHomeScheduledDetailActivity finishes immediately if this field is still null,
                // so it is assigned before startActivity.
                TOHomeScheduledDetailActivity.mRequestObj = mDataList.get(position);
                startActivity(new Intent(instance, TOHomeScheduledDetailActivity.class));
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
        // Both are reset before the fetch. showData then decides which of the two stays visible.
        lst_requests.setVisibility(View.VISIBLE);
        layout_nodata.setVisibility(View.GONE);

        TruckRequestModel.GetAcceptedRequestsForTruckOwner(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String error) {
                // The error argument is ignored. A null or empty result clears the list and leads
                // to the no-data view.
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

        // Runs after either branch so the refresh indicator always stops once the callback
        // arrives.
        lst_requests.onRefreshComplete();
    }
}
