package com.belrilix.biddrivers.ui.fragment;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * Base of the app's fragments: the root view each one inflates, and a refresh hook.
 */
public abstract class BaseFragment extends Fragment implements View.OnClickListener {

    protected View mView;

    public abstract void onRefresh();

    @Override
    public void onClick(View v) {
    }
}
