/*
 * Feeds a list view with request rows, one per ParseObject in the list given to the constructor.
 * getView reuses row views through a ViewHolder kept in each view's tag, then fills the time,
 * image and description from the object's fields. Row taps go to the optional OnItemListener as a
 * position only, so callers look the object up in their own list.
 */
package com.belrilix.biddrivers.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.parse.ParseObject;

import java.util.ArrayList;

public class TORequestAdapter extends BaseAdapter
{
	/**
	 * The constructor replaces this with the caller's list reference. Changes the caller makes to
	 * that list show once the adapter is notified.
	 */
	ArrayList<ParseObject> mDataList = new ArrayList<>();
	Context mContext;

	public TORequestAdapter(Context context, ArrayList<ParseObject> data)
	{
		mContext = context;
		mDataList = data;
	}
	@Override
	public int getCount()
	{
		return mDataList.size();
	}
	@Override
	public Object getItem(int position)
	{
		return null;
	}
	@Override
	public long getItemId(int position)
	{
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		// A new row is inflated and its child views are looked up once. Recycled rows reuse the
		// holder stored in their tag.
		if(convertView==null)
		{
			convertView = View.inflate(mContext, R.layout.cell_to_request, null);
			holder = new ViewHolder();

			holder.layout_container = convertView.findViewById(R.id.layout_container);
			holder.txt_time = (TextView) convertView.findViewById(R.id.txt_time);
			holder.img_avatar = (MySquareImageView) convertView.findViewById(R.id.img_avatar);
			holder.txt_desc = (TextView) convertView.findViewById(R.id.txt_desc);

			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) convertView.getTag();
		}

		final ParseObject requestObj = mDataList.get(position);

		// The listener is set again on every bind because a recycled row must report its current
		// position, not the one it was first built for.
		holder.layout_container.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(mOnItemListener != null)
					mOnItemListener.onClick(position);
			}
		});

		boolean pickupNow = requestObj.getBoolean("pickupNow");

		// Immediate pickups show the creation time. Scheduled ones show the pickupFromTime to
		// pickupToTime window, both in the same date pattern.
		if(pickupNow)
			holder.txt_time.setText(DateTimeUtils.dateToString(requestObj.getCreatedAt(), "yyyy MM dd, hh:mm aa"));
		else
		{
			String fromTime = DateTimeUtils.dateToString(requestObj.getDate("pickupFromTime"), "yyyy MM dd, hh:mm aa");
			String toTime = DateTimeUtils.dateToString(requestObj.getDate("pickupToTime"), "yyyy MM dd, hh:mm aa");
			holder.txt_time.setText(fromTime + " - " + toTime);
		}

		holder.img_avatar.showImage(requestObj.getParseFile("image"), 2);
		holder.txt_desc.setText(requestObj.getString("description"));

		return convertView;
	}
	private OnItemListener mOnItemListener;
	public void setOnItemListener(OnItemListener l)
	{
		mOnItemListener = l;
	}
	public interface OnItemListener
	{
		public void onClick(int position);
	}

	class ViewHolder
	{
		View layout_container;
		TextView txt_time, txt_desc;
		MySquareImageView img_avatar;
	}
}
