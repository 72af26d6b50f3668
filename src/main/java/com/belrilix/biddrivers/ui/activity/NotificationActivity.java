/*
 * Loads the current user's notifications into mDataList through NotificationModel.GetList, and
 * ListAdapter shows each one as its message and creation time. A load starts from the list's
 * refresh, from a pull to refresh, or from a tap on the empty view, and each load replaces the
 * whole list. After a successful load, setAllRead marks the unread ones read on the server and
 * zeroes the stored count. showData then switches between the list and the empty view and ends the
 * refresh state.
 */
package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.ui.view.DragListView;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

/**
 * The user's notifications, newest first. Every load marks the unread ones read and resets the
 * unread count, the launcher badge and MainActivity's counter.
 */
public class NotificationActivity extends BaseActionBarActivity implements DragListView.OnRefreshLoadingMoreListener {

    public static NotificationActivity instance = null;

    DragListView listView;
    ListAdapter adapter;
    View layout_nodata;

    ArrayList<ParseObject> mDataList = new ArrayList<ParseObject>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle(R.string.Notifications, -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_notification);

        listView = (DragListView) findViewById(R.id.listView);
        adapter = new ListAdapter();
        listView.setAdapter(adapter);

        layout_nodata = findViewById(R.id.layout_nodata);
        layout_nodata.setVisibility(View.GONE);
        layout_nodata.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getServerData();
            }
        });

        listView.setOnRefreshListener(this);
        listView.refresh();
    }

    @Override
    public void onDragRefresh() {
        getServerData();
    }

    /**
     * Left empty because every load fetches the full list and replaces mDataList, so there is no
     * further page to add.
     */
    @Override
    public void onDragLoadMore() {
    }

    private void getServerData() {
        listView.setVisibility(View.VISIBLE);
        layout_nodata.setVisibility(View.GONE);
        NotificationModel.GetList(ParseUser.getCurrentUser(), new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String error) {
                // The list is cleared before the error check, so a failed load shows the empty
                // view instead of old rows, and a tap on that view tries again.
                mDataList.clear();
                if (error != null) {
                    MessageUtil.showToast(instance, error);
                } else if (objects != null) {
                    mDataList.addAll(objects);
                    setAllRead();
                }
                showData();
            }
        });
    }

    private void setAllRead() {
        List<ParseObject> unread = new ArrayList<ParseObject>();
        for (ParseObject object : mDataList) {
            NotificationModel model = new NotificationModel();
            model.parse(object);
            if (!model.isRead) {
                unread.add(object);
            }
        }
        // Only objects whose parsed isRead is false are sent, and no call is made when all are
        // already read; with a null listener the result of that save is not reported.
        if (unread.size() > 0) {
            NotificationModel.SetRead(unread, null);
        }

        // The local count, badge and label are reset on every successful load, even when there was
        // nothing to mark read.
        AppPreference.setInt("NOTIFICATION_COUNT", 0);
        ShortcutBadger.removeCount(instance);
        // MainActivity may not exist; when it does, its label is zeroed now, and its onResume will
        // also read the stored 0.
        if (MainActivity.instance != null) {
            MainActivity.instance.txt_msg_count.setText("0");
        }
    }

    private void showData() {
        if (mDataList.size() > 0) {
            layout_nodata.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        } else {
            layout_nodata.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        }
        adapter.notifyDataSetChanged();
        // The refresh state ends on every load, because showData runs after both success and
        // failure.
        listView.onRefreshComplete();
    }

    class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: a view is inflated only when none is passed in, and its TextViews
            // are cached in the tag so a reused row skips findViewById.
            if (convertView == null) {
                convertView = View.inflate(instance, R.layout.cell_notification, null);
                holder = new ViewHolder();
                holder.txt_message = (TextView) convertView.findViewById(R.id.txt_message);
                holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ParseObject object = mDataList.get(position);
            NotificationModel model = new NotificationModel();
            model.parse(object);
            holder.txt_message.setText(model.message);
            // Read as a SimpleDateFormat-style pattern, this gives year, month and day, then
            // 12-hour time with an AM/PM marker, so 14:05 shows as 02:05 PM.
            holder.txt_time.setText(DateTimeUtils.dateToString(object.getCreatedAt(), "yyyy MM dd, hh:mm aa"));
            return convertView;
        }

        class ViewHolder {
            TextView txt_message;
            TextView txt_time;
        }
    }
}
