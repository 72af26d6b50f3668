/*
 * Hosts the signed-in user's main screen. onCreate wires the action bar and side-bar buttons to
 * onClick, fills the side-bar header through showProfile, listens for the profile-updated
 * broadcast and loads the home fragment. onClick sends each side-bar button to switchFragment,
 * which either swaps the fragment in R.id.container and sets the matching title, or starts a
 * separate screen. The static instance lets other screens, such as NotificationActivity, reach
 * txt_msg_count, and sendBroadcast is the sending side for receivers like mReceiver. Logging out
 * asks for confirmation in a dialog, calls UserModel.Logout, stores SIGN_IN_AUTO as false and
 * returns to MainMenuActivity.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.BidDriversApp;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.ui.fragment.BaseFragment;
import com.belrilix.biddrivers.ui.fragment.HomeFragment;
import com.belrilix.biddrivers.ui.fragment.ProfileFragment;
import com.belrilix.biddrivers.ui.fragment.SettingsFragment;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImage;

/**
 * Main screen of truck owners and clients: a side bar (Home, Terms, Instructions, Settings, Profile,
 * the truck owner's own Reviews, Log out) over the fragment container, and the unread count with
 * the notifications button in the action bar. A notification tap (extra EK_DATA) opens
 * NotificationActivity.
 */
public class MainActivity extends BaseActionBarActivity {

    /**
     * Non-null only while this screen exists.
     */
    public static MainActivity instance = null;

    /**
     * These fields are public so that NotificationActivity and fragments can update the unread
     * count; both are views of the action bar's custom view, not of activity_main.
     */
    public View action_email;
    public TextView txt_msg_count;

    DrawerLayout drawer_layout;
    View layout_side;
    MySquareImageView img_avatar;
    TextView txt_name;

    /**
     * Refreshes the side-bar header after the profile was saved.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showProfile();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance is set first, because the click handlers and switchFragment use it as the
        // Context for starting other screens.
        instance = this;
        SetTitle(R.string.app_name, -1);
        // This call can come before setContentView because these views live in the action bar's
        // custom view, which the base onCreate already set.
        ShowActionBarIcons(true, R.id.action_menu, R.id.action_email, R.id.txt_msg_count);
        setContentView(R.layout.activity_main);

        // Assigned before HomeFragment is created, since its onCreate reads them.
        View bar = getSupportActionBar().getCustomView();
        action_email = bar.findViewById(R.id.action_email);
        txt_msg_count = (TextView) bar.findViewById(R.id.txt_msg_count);

        drawer_layout = (DrawerLayout) findViewById(R.id.drawer_layout);
        layout_side = findViewById(R.id.layout_side);
        img_avatar = (MySquareImageView) findViewById(R.id.img_avatar);
        txt_name = (TextView) findViewById(R.id.txt_name);

        findViewById(R.id.btn_home).setOnClickListener(this);
        findViewById(R.id.btn_terms).setOnClickListener(this);
        findViewById(R.id.btn_instructions).setOnClickListener(this);
        findViewById(R.id.btn_settings).setOnClickListener(this);
        findViewById(R.id.btn_profile).setOnClickListener(this);
        findViewById(R.id.btn_reviews).setOnClickListener(this);
        // Only truck owners see Reviews. This line needs a signed-in user, because it reads the
        // type from getCurrentUser directly.
        findViewById(R.id.btn_reviews).setVisibility(ParseUser.getCurrentUser().getInt("type") == UserModel.TYPE_TRUCK_OWNER ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_logout).setOnClickListener(this);

        showProfile();
        IntentFilter filter = new IntentFilter(AppConstant.MY_ACTION_UPDATE_PROFILE);
        // The RECEIVER_NOT_EXPORTED flag exists from API 33 and keeps broadcasts from other apps
        // out of this receiver; older versions register without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(mReceiver, filter);
        }

        // Home loads on every creation. When the screen was opened by a tap on a notification, the
        // notifications screen then opens on top of it.
        switchFragment(AppConstant.SW_FRAG_HOME);
        checkNotificationTap(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the existing screen arrives here instead of in onCreate, so a
        // notification tap has to be checked here too.
        checkNotificationTap(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The stored NOTIFICATION_COUNT is the source for this label, so it is read again on every
        // resume to show changes made while another screen was in front.
        txt_msg_count.setText(String.valueOf(AppPreference.getInt("NOTIFICATION_COUNT", 0)));
    }

    @Override
    protected void onDestroy() {
        // Unregistering here matches the registration in onCreate. instance is cleared only while
        // it still points to this object, so a newer MainActivity that was created before this one
        // is destroyed keeps its reference.
        unregisterReceiver(mReceiver);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * The cropper started by ProfileFragment answers to this activity; its results go on to the
     * fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two cropper request codes are forwarded, and this relies on
        // ProfileFragment.instance being set when those results come back.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE || requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            ProfileFragment.instance.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // The base class handles action_back by calling myBack; the switch below handles every
        // other button.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.action_menu:
                drawer_layout.openDrawer(layout_side);
                break;
            case R.id.btn_home:
                switchFragment(AppConstant.SW_FRAG_HOME);
                break;
            case R.id.btn_terms:
                switchFragment(AppConstant.SW_FRAG_TERMS);
                break;
            case R.id.btn_instructions:
                switchFragment(AppConstant.SW_FRAG_INSTRUCTION);
                break;
            case R.id.btn_settings:
                switchFragment(AppConstant.SW_FRAG_SETTINGS);
                break;
            case R.id.btn_profile:
                switchFragment(AppConstant.SW_FRAG_PROFILE);
                break;
            case R.id.btn_reviews:
                drawer_layout.closeDrawer(layout_side);
                // The owner to show is handed over through a static field, which is set before
                // startActivity so CTReviewListActivity finds it when it is created.
                CTReviewListActivity.mTruckOwerObj = ParseUser.getCurrentUser();
                startActivity(new Intent(instance, CTReviewListActivity.class));
                break;
            case R.id.btn_logout:
                drawer_layout.closeDrawer(layout_side);
                logout();
                break;
            default:
                break;
        }
    }

    /**
     * Terms and Instructions have no fragment; they open their own screens.
     */
    private void switchFragment(int type) {
        // The drawer closes for every type, including the two that open their own screens and
        // return early.
        drawer_layout.closeDrawer(layout_side);
        BaseFragment fragment;
        switch (type) {
            case AppConstant.SW_FRAG_TERMS:
                startActivity(new Intent(instance, TermsActivity.class));
                return;
            case AppConstant.SW_FRAG_INSTRUCTION:
                startActivity(new Intent(instance, InstructionsActivity.class));
                return;
            case AppConstant.SW_FRAG_SETTINGS:
                SetTitle(R.string.Settings, -1);
                fragment = SettingsFragment.newInstance();
                break;
            case AppConstant.SW_FRAG_PROFILE:
                SetTitle(R.string.Profile, -1);
                fragment = ProfileFragment.newInstance();
                break;
            default:
                SetTitle(R.string.app_name, -1);
                fragment = HomeFragment.newInstance();
                break;
        }
        // replace removes whatever fragment the container holds, so only one fragment shows at a
        // time, under the title set above.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }

    private void showProfile() {
        // The name and avatar are read fresh from the current Parse user on each call, so the
        // update broadcast makes the header show the values just saved.
        UserModel user = new UserModel();
        user.parse(ParseUser.getCurrentUser());
        txt_name.setText(user.fullName);
        img_avatar.showImage(user.avatar, 1);
    }

    private void checkNotificationTap(Intent intent) {
        if (intent.hasExtra(AppConstant.EK_DATA)) {
            startActivity(new Intent(instance, NotificationActivity.class));
        }
    }

    /**
     * Sends an app-internal broadcast; extra goes under EK_DATA when not null.
     */
    public static void sendBroadcast(String action, String extra) {
        Context ctx = BidDriversApp.getContext();
        Intent intent = new Intent(action);
        // Tying the intent to this package delivers it only to this app's receivers, which suits
        // mReceiver being registered as not exported.
        intent.setPackage(ctx.getPackageName());
        if (extra != null) {
            intent.putExtra(AppConstant.EK_DATA, extra);
        }
        ctx.sendBroadcast(intent);
    }

    private void logout() {
        final MyDialog dialog = new MyDialog(instance);
        dialog.setContentView(R.layout.dialog_log_out);
        dialog.show();

        dialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // The progress dialog covers the wait for UserModel.Logout and is hidden again
                // after either outcome.
                dlg_progress.show();
                UserModel.Logout(new ExceptionListener() {
                    @Override
                    public void done(String errMsg) {
                        if(errMsg == null) {
                            // On success the screen closes, SIGN_IN_AUTO is stored as false, and
                            // the role menu opens with a slide animation; on failure the error
                            // text is shown and the user stays on this screen.
                            finish();
                            AppPreference.setBool("SIGN_IN_AUTO", false);
                            MainActivity.this.startActivity(new Intent(instance, MainMenuActivity.class));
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
}
