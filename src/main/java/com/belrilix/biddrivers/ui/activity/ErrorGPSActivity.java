/*
 * Shows a full-screen GPS notice that other code opens through OpenMe and closes through CloseMe.
 * The back key is swallowed, so only the OK button or CloseMe dismisses it. After OK, isShown
 * stays true for 2000 ms, so OpenMe calls in that window do not reopen it.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.belrilix.biddrivers.BidDriversApp;
import com.belrilix.biddrivers.R;

public class ErrorGPSActivity extends Activity {

    public static ErrorGPSActivity instance = null;
    public static boolean isShown = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_error_gps);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                isShown = true;
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        isShown = false;
                    }
                }, 2000);
            }
        });

    }

    public static void OpenMe() {
        if (isShown == false) {
            Intent i = new Intent(BidDriversApp.getContext(), ErrorGPSActivity.class);
            // Starting an activity from the application context rather than from an activity
            // requires FLAG_ACTIVITY_NEW_TASK.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            BidDriversApp.getContext().startActivity(i);
        }
    }

    public static void CloseMe() {
        if (instance != null) {
            instance.finish();
        }
    }

    @Override
    public void onBackPressed() {
    }
}
