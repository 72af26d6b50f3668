/*
 * Shows the admin menu, where each of five buttons stores a number from 1 to 5 in the static
 * TYPE_MENU and then opens a list screen. Values 1 (vetting) and 2 (approved) open the trucker
 * list, and values 3 (in progress), 4 (completed) and 5 (cancelled) open the job list. The opened
 * screens read TYPE_MENU instead of intent extras, so it must be set before startActivity, and it
 * keeps its last value until another button is pressed. Logout asks for confirmation, signs out
 * through UserModel and returns to MainMenuActivity. The back key needs two presses within two
 * seconds to close the screen.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.util.MessageUtil;

public class ADMainActivity extends BaseActionBarActivity implements View.OnClickListener{
    /**
     * Set in onCreate and used as the Context for intents, dialogs and toasts, including inside
     * the asynchronous logout callback.
     */
    public static ADMainActivity instance = null;
    /**
     * Shared menu selection read by ADTruckerListActivity, ADTruckerProfileActivity and
     * ADTruckerProfileDetailActivity; it stays 0 until a menu button is pressed.
     */
    public static int TYPE_MENU = 0;
    /**
     * True only during the two seconds after a first back press.
     */
    boolean isBackAllowed = false;

    Button btn_vetting_trucker, btn_approved_trucker, btn_jobs_progress, btn_completed_jobs, btn_cancelled_jobs;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle(R.string.admin_menu, -1);
        ShowActionBarIcons(true, R.id.action_logout);
        setContentView(R.layout.activity_ad_main);

        btn_vetting_trucker = (Button)findViewById(R.id.btn_vetting_trucker);
        btn_approved_trucker = (Button)findViewById(R.id.btn_approved_trucker);
        btn_jobs_progress = (Button)findViewById(R.id.btn_jobs_progress);
        btn_completed_jobs = (Button)findViewById(R.id.btn_completed_jobs);
        btn_cancelled_jobs = (Button)findViewById(R.id.btn_cancelled_jobs);

        btn_vetting_trucker.setOnClickListener(this);
        btn_approved_trucker.setOnClickListener(this);
        btn_jobs_progress.setOnClickListener(this);
        btn_completed_jobs.setOnClickListener(this);
        btn_cancelled_jobs.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Same id that onCreate passes to ShowActionBarIcons, so the action bar's logout icon
            // is handled in this switch.
            case R.id.action_logout:
                logout();
                break;
            case R.id.btn_vetting_trucker:
                TYPE_MENU = 1;
                startActivity(new Intent(instance, ADTruckerListActivity.class));
                break;
            case R.id.btn_approved_trucker:
                TYPE_MENU = 2;
                startActivity(new Intent(instance, ADTruckerListActivity.class));
                break;
            case R.id.btn_jobs_progress:
                TYPE_MENU = 3;
                startActivity(new Intent(instance, ADJobListActivity.class));
                break;
            case R.id.btn_completed_jobs:
                TYPE_MENU = 4;
                startActivity(new Intent(instance, ADJobListActivity.class));
                break;
            case R.id.btn_cancelled_jobs:
                TYPE_MENU = 5;
                startActivity(new Intent(instance, ADJobListActivity.class));
                break;
            default:
                break;
        }
    }

    private void logout() {
        final MyDialog dialog = new MyDialog(instance);
        dialog.setContentView(R.layout.dialog_log_out);
        dialog.show();

        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The progress dialog stays up until the Logout callback runs, and it is hidden on
                // both success and error.
                dlg_progress.show();
                UserModel.Logout(new ExceptionListener() {
                    @Override
                    public void done(String errMsg) {
                        if(errMsg == null) {
                            // On success this screen closes and the SIGN_IN_AUTO preference is
                            // cleared before MainMenuActivity opens with a slide transition; on
                            // error the admin stays signed in and sees the message.
                            finish();
                            AppPreference.setBool("SIGN_IN_AUTO", false);
                            ADMainActivity.this.startActivity(new Intent(instance, MainMenuActivity.class));
                            overridePendingTransition(R.anim.in_right, R.anim.out_right);
                        }else{
                            MessageUtil.showToast(instance, errMsg, true);
                        }
                        dlg_progress.hide();
                    }
                });
            }
        });
        dialog.findViewById(R.id.btn_no).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        onBackButtonPressed();
    }

    private void onBackButtonPressed() {
        // The first press shows a toast and arms the flag, and a Handler resets the flag after
        // 2000 ms. Example: presses at 0 s and 1.5 s close the screen, while presses at 0 s and
        // 2.5 s only show the toast twice.
        if (!isBackAllowed) {
            MessageUtil.showToast(instance, R.string.msg_alert_on_back_pressed);
            isBackAllowed = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    isBackAllowed = false;
                }
            }, 2000);
        } else {
            finish();
        }
    }
}
