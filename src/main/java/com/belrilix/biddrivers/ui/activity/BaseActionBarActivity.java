package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;

/**
 * Screen with the custom action bar (layout_action_bar): a title and word buttons that stay hidden
 * until ShowActionBarIcons shows them. Leaving the screen, by action_back or the Back key, always
 * goes through myBack().
 */
public class BaseActionBarActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setCustomView(R.layout.layout_action_bar);
    }

    public void SetTitle(int resId, int colorRes) {
        SetTitle(getString(resId), colorRes);
    }

    /**
     * colorRes -1 keeps the default colour.
     */
    public void SetTitle(String title, int colorRes) {
        TextView txt_action_title = (TextView) getSupportActionBar().getCustomView().findViewById(R.id.txt_action_title);
        txt_action_title.setText(title);
        if (colorRes != -1) {
            txt_action_title.setTextColor(ContextCompat.getColor(this, colorRes));
        }
    }

    /**
     * Shows (or hides) the given action bar views; their clicks go to this activity's onClick.
     */
    public void ShowActionBarIcons(boolean show, int... ids) {
        View bar = getSupportActionBar().getCustomView();
        for (int id : ids) {
            View view = bar.findViewById(id);
            view.setVisibility(show ? View.VISIBLE : View.GONE);
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.action_back) {
            myBack();
        }
    }

    public void myBack() {
        finish();
    }

    @Override
    public void onBackPressed() {
        myBack();
    }
}
