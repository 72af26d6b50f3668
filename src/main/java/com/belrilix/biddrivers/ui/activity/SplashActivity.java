/*
 * Launch screen: it signs out any stored Parse user, makes sure storage and fine-location
 * permissions are granted, starts the location service, and after one second routes to the next
 * screen. If the terms are not accepted, the user goes to TermsActivity. Otherwise a saved auto
 * sign-in logs in and opens the admin or regular main screen, and any other case opens
 * MainMenuActivity. onResume drives the flow, so the check runs again each time the activity
 * returns to the front.
 */
package com.belrilix.biddrivers.ui.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.service.LocationService;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseUser;

@SuppressLint("InlinedApi")
public class SplashActivity extends BaseActivity {

    /**
     * Set in onCreate and used as the Context for intents and toasts inside the delayed and login
     * callbacks.
     */
    public static SplashActivity instance = null;
    private static final int REQUEST_PERMISSION = 1;
    /**
     * All five are requested together, but only write storage and fine location decide whether the
     * app moves on.
     */
    private static String[] PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA,
            Manifest.permission.CALL_PHONE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        setContentView(R.layout.activity_splash);

        // Any signed-in Parse user is logged out on every launch, so signing in always goes
        // through gotoNextPage; exceptions here are ignored.
        try {

            ParseUser currentUser = ParseUser.getCurrentUser();
            if (currentUser != null) {
                ParseUser.logOut();
            }

        } catch (Exception e) {
            // do nothing
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        Log.e("Splash", "############ Main onresume #########");
        // isErrorOccured comes from the base activity; while it is true, the permission check and
        // the navigation are skipped.
        if (isErrorOccured == false) {
            verifyStoragePermissions(this);
        }
    }

    public void verifyStoragePermissions(Activity activity) {

        // Check if we have write and location permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int accessLocationPermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);


        // When either permission is missing, all of PERMISSIONS is requested. When the activity
        // resumes after the dialog, onResume repeats this check.
        if (   writePermission == PackageManager.PERMISSION_GRANTED
            && accessLocationPermission == PackageManager.PERMISSION_GRANTED ) {

            // The service is started only if it is not already running, so repeated resumes do not
            // start it twice.
            if (!LocationService.isRunning()){
                Intent service = new Intent(instance, LocationService.class);
                startService(service);
            }

            // gotoNextPage runs one second later on the main thread.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    gotoNextPage();
                }
            }, 1000);

        } else {

            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS,
                    REQUEST_PERMISSION
            );

        }

    }

    private void gotoNextPage() {
        // If AGREE_TERM is false or missing, the user is sent to TermsActivity first.
        boolean isAgree = AppPreference.getBool("AGREE_TERM", false);
        if(isAgree){

            boolean isSignInAuto = AppPreference.getBool("SIGN_IN_AUTO", false);
            String username = AppPreference.getStr("SIGN_IN_USERNAME", null);
            String password = AppPreference.getStr("SIGN_IN_PASSWORD", null);

            // Auto sign-in needs the flag and a non-empty username; the password is passed as
            // stored, and it may be null.
            if (isSignInAuto && !TextUtils.isEmpty(username)){

                dlg_progress.show();
                UserModel.Login(username, password, new UserListener() {
                    @Override
                    public void done(ParseUser u, String error) {
                        dlg_progress.hide();

                        // In every branch the splash finishes before the next screen starts, so
                        // back does not return here.
                        finish();
                        if (error == null){

                            // A type equal to TYPE_ADMINISTRATOR opens ADMainActivity; any other
                            // value opens MainActivity.
                            if (u.getInt("type") == UserModel.TYPE_ADMINISTRATOR){
                                startActivity(new Intent(instance, ADMainActivity.class));
                            } else {
                                startActivity(new Intent(instance, MainActivity.class));
                            }
                        } else {
                            // On login failure the error is shown and the user falls back to
                            // MainMenuActivity.
                            MessageUtil.showToast(instance, error, true);
                            startActivity(new Intent(instance, MainMenuActivity.class));
                        }
                    }
                });

            } else {
                finish();
                startActivity(new Intent(instance, MainMenuActivity.class));
            }


        } else {
            finish();
            startActivity(new Intent(instance, TermsActivity.class));
        }
    }

}
