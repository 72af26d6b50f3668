/*
 * Lists truckers for the admin, filtered by the value of ADMainActivity.TYPE_MENU: 2 loads
 * approved users and any other value loads new users awaiting vetting. getServerData fetches
 * through UserModel.GetHaveTruckerList, replaces mDataList and calls showData. showData switches
 * between the list and a no-data panel and ends the pull-to-refresh state. Each row shows the
 * user's avatar, contact fields, license and insurance images, and tapping it hands that ParseUser
 * to ADTruckerProfileActivity through its static mHUser field. The static instance lets
 * ADTruckerProfileDetailActivity call getServerData after it changes a user's state.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.UserListListener;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

public class ADTruckerListActivity extends BaseActionBarActivity implements View.OnClickListener, DragListView.OnRefreshLoadingMoreListener{
    /**
     * Used as the Context inside the adapter and callbacks, and by ADTruckerProfileDetailActivity
     * to reload this list.
     */
    public static ADTruckerListActivity instance = null;
    public DragListView lst_requests;
    ListAdapter adapter;
    View layout_nodata;
    /**
     * Backing data for ListAdapter; it is cleared and refilled on every fetch.
     */
    ArrayList<ParseUser> mDataList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Only menu values 1 and 2 set a title here; any other value leaves the title unchanged.
        if(ADMainActivity.TYPE_MENU == 1){
            SetTitle(R.string.vetting_truckers, -1);
        }else if(ADMainActivity.TYPE_MENU == 2){
            SetTitle(R.string.approved_truckers, -1);
        }
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_ad_trucker_list);
        lst_requests = (DragListView)findViewById(R.id.listView);
        adapter = new ListAdapter();
        lst_requests.setAdapter(adapter);

        layout_nodata = findViewById(R.id.layout_nodata);
        layout_nodata.setVisibility(View.GONE);
        // Tapping the empty panel retries the fetch.
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServerData();
            }
        });
        // Pull-to-refresh arrives in onDragRefresh, which reloads from the server; the listener is
        // registered before refresh() is called on the list.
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

    public void getServerData(){
        lst_requests.setVisibility(View.VISIBLE);
        layout_nodata.setVisibility(View.GONE);

        // This default covers TYPE_MENU 1 and every value other than 2.
        int state = UserModel.TYPE_USER_NEW;//vetting trucker
        if(ADMainActivity.TYPE_MENU == 2){
            state = UserModel.TYPE_USER_APPROVE;//approved trucker
        }
        UserModel.GetHaveTruckerList(state, new UserListListener() {
            @Override
            public void done(List<ParseUser> userList, String errMsg) {
                // An error is shown, but the list is still cleared; if no users come back, the
                // no-data panel appears and the admin can tap it to retry.
                if (errMsg != null)
                    MessageUtil.showToast(instance, errMsg);
                mDataList.clear();
                if (userList != null && userList.size() > 0)
                    mDataList.addAll(userList);
                showData();
            }
        });
    }
    /**
     * Both branches notify the adapter, so old rows are dropped even when the result is empty, and
     * onRefreshComplete ends the refresh indicator in either case.
     */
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
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int position, View view, ViewGroup arg2) {
            final ViewHolder holder;
            // Rows are recycled: a view is inflated and its child views are cached in a ViewHolder
            // tag only when no old view is offered.
            if (view == null) {
                view = View.inflate(instance, R.layout.cell_ad_trucker, null);
                holder = new ViewHolder();

                holder.layout_container = view.findViewById(R.id.layout_container);
                holder.img_avatar = (MySquareImageView)view.findViewById(R.id.img_avatar);
                holder.txt_email = (TextView)view.findViewById(R.id.txt_email);
                holder.txt_name = (TextView)view.findViewById(R.id.txt_name);
                holder.txt_phone = (TextView)view.findViewById(R.id.txt_phone);
                holder.img_driver = (MySquareImageView)view.findViewById(R.id.img_driver);
                holder.img_insurance = (MySquareImageView)view.findViewById(R.id.img_insurance);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            final ParseUser userObj = mDataList.get(position);
            // The click listener is replaced on every bind, so a recycled row opens the user now
            // at this position rather than the one it first showed.
            holder.layout_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ADTruckerProfileActivity.mHUser = userObj;
                    startActivity(new Intent(instance, ADTruckerProfileActivity.class));
                }
            });
            holder.img_avatar.showImage(userObj.getParseFile("avatar"), 1);
            holder.txt_email.setText(userObj.getUsername());
            holder.txt_name.setText(userObj.getString("fullName"));
            holder.txt_phone.setText(userObj.getString("phoneNumber"));
            holder.img_driver.showImage(userObj.getParseFile("driverLicense"),4);
            holder.img_insurance.showImage(userObj.getParseFile("insurance"), 5);
            return view;
        }

        class ViewHolder {
            View layout_container;
            MySquareImageView img_avatar;
            TextView txt_email, txt_name, txt_phone;
            MySquareImageView img_driver, img_insurance;
        }
    }
}
