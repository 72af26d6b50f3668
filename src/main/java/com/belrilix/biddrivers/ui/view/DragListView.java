package com.belrilix.biddrivers.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView that asks its listener to reload: from code with refresh(), or when the user pulls down
 * past the top of the list. onRefreshComplete() ends the reload.
 */
public class DragListView extends ListView {

    public interface OnRefreshLoadingMoreListener {
        void onDragRefresh();

        void onDragLoadMore();
    }

    private OnRefreshLoadingMoreListener mListener;
    private boolean mRefreshing = false;

    public DragListView(Context context) {
        super(context);
    }

    public DragListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnRefreshListener(OnRefreshLoadingMoreListener listener) {
        mListener = listener;
    }

    public void refresh() {
        mRefreshing = true;
        if (mListener != null) {
            mListener.onDragRefresh();
        }
    }

    public void onRefreshComplete() {
        mRefreshing = false;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
                                   int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        // a drag down past the top starts one reload
        if (isTouchEvent && deltaY < 0 && !mRefreshing) {
            refresh();
        }
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
