package com.belrilix.biddrivers.ui.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Base of every screen: a progress dialog that exists right after onCreate, and the error flag the
 * splash screen checks before going on.
 */
public class BaseActivity extends AppCompatActivity {

    public ProgressDialog dlg_progress;
    public boolean isErrorOccured = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dlg_progress = new ProgressDialog(this);
        dlg_progress.setCancelable(false);
    }
}
