/*
 * Shows a trucker's vehicle and license details and lets the admin act on them, depending on
 * ADMainActivity.TYPE_MENU. With 1 the main button approves, with 2 it opens the user's reviews,
 * and reject is offered in both cases. Approve and reject go through a yes/no dialog;
 * changeUserState then saves the new state, emails the user and creates an admin notification. On
 * success it closes this screen and the profile screen and reloads the trucker list. The user
 * comes from the static mUser set by ADTruckerProfileActivity, and license and insurance photos
 * open in PhotoDialog through that class's static fields.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.PhotoDialog;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseUser;

public class ADTruckerProfileDetailActivity extends BaseActionBarActivity implements View.OnClickListener{
    public static ADTruckerProfileDetailActivity instance = null;
    /**
     * Set by ADTruckerProfileActivity before this screen starts; if it is null, onCreate closes
     * the screen.
     */
    public static ParseUser mUser;
    Button btn_done, btn_reject;

    ImageView img_truck_oce, img_trailer_ocen;
    TextView txt_hitch_size, txt_mover_yn, txt_mover_state, txt_mover_number, txt_other_licence;
    /**
     * Labels matched against the stored truckOce and trailerOcen strings. A match at an index
     * selects the same index in AppGlobals.OCE_RESID_ARR or OCEN_RESID_ARR, and trailers have a
     * fourth choice, None.
     */
    private String[] oceArray = new String[]{"Open", "Cover", "Either"};
    private String[] ocenArray = new String[]{"Open", "Cover", "Either", "None"};
    MySquareImageView img_license, img_insurance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (mUser == null) {
            finish();
            return;
        }
        if(ADMainActivity.TYPE_MENU == 1) {
            SetTitle(R.string.vetting_trucker_profile_detail, -1);
        }else if(ADMainActivity.TYPE_MENU == 2) {
            SetTitle(R.string.approved_trucker_profile_detail, -1);
        }
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_ad_trucker_profile_detail);

        img_truck_oce = (ImageView)findViewById(R.id.img_truck_oce);
        txt_hitch_size = (TextView)findViewById(R.id.txt_hitch_size);
        img_trailer_ocen = (ImageView)findViewById(R.id.img_trailer_ocen);
        img_license = (MySquareImageView)findViewById(R.id.img_license);
        img_license.setImageResource(R.drawable.btn_license_square);
        img_insurance = (MySquareImageView)findViewById(R.id.img_insurance);
        img_insurance.setImageResource(R.drawable.btn_insurance_square);
        txt_other_licence = (TextView)findViewById(R.id.txt_other_licenses);

        txt_mover_yn = (TextView)findViewById(R.id.txt_mover_yn);
        txt_mover_state = (TextView)findViewById(R.id.txt_mover_state);
        txt_mover_number = (TextView)findViewById(R.id.txt_mover_number);

        btn_done = (Button)findViewById(R.id.btn_done);
        btn_reject = (Button)findViewById(R.id.btn_reject);

        btn_done.setOnClickListener(this);
        btn_reject.setOnClickListener(this);
        img_license.setOnClickListener(this);
        img_insurance.setOnClickListener(this);

        initialize();
    }

    private void initialize(){
        if(ADMainActivity.TYPE_MENU == 1) {
            btn_done.setText(getString(R.string.approve));
        }else if(ADMainActivity.TYPE_MENU == 2) {
            btn_done.setText(getString(R.string.reviews));
        }

        String truckOce = mUser.getString("truckOce");
        String trailerOcen = mUser.getString("trailerOcen");
        // One loop covers both arrays, and the length guard keeps the shorter oceArray from being
        // read past its end. Example: truckOce Cover matches at i = 1 and trailerOcen None matches
        // at i = 3. With no match, the image keeps its layout default.
        for(int i = 0; i < ocenArray.length; i ++) {
            if (i < oceArray.length && oceArray[i].equals(truckOce)) {
                img_truck_oce.setImageResource(AppGlobals.OCE_RESID_ARR[i]);
            }
            if(ocenArray[i].equals(trailerOcen)) {
                img_trailer_ocen.setImageResource(AppGlobals.OCEN_RESID_ARR[i]);
            }
        }
        txt_hitch_size.setText(mUser.getString("hitchSize"));
        // Parse's getBoolean returns false for a missing field, so a user without this value shows
        // NO.
        if(mUser.getBoolean("haveGoodsMover")){
            txt_mover_yn.setText(getString(R.string.YES));
        }else{
            txt_mover_yn.setText(getString(R.string.NO));
        }
        txt_mover_state.setText(mUser.getString("moverState"));
        txt_mover_number.setText(mUser.getString("moverNumber"));

        img_license.showImage(mUser.getParseFile("driverLicense"),4);
        img_insurance.showImage(mUser.getParseFile("insurance"), 5);
        txt_other_licence.setText(mUser.getString("otherLicense"));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_done:
                // The same button has two meanings, approve while vetting and reviews for an
                // approved trucker; other menu values make it do nothing.
                if(ADMainActivity.TYPE_MENU == 1) {
                    showConfirmDialog(UserModel.TYPE_USER_APPROVE);
                }else if(ADMainActivity.TYPE_MENU == 2) {
                    CTReviewListActivity.mTruckOwerObj = mUser;
                    startActivity(new Intent(instance, CTReviewListActivity.class));
                }
                break;

            case R.id.btn_reject:
                showConfirmDialog(UserModel.TYPE_USER_REJECT);
                break;

            case R.id.img_license:
                // PhotoDialog reads its static type and photoFile, so both are set before it
                // starts.
                PhotoDialog.type = 2;
                PhotoDialog.photoFile = mUser.getParseFile("driverLicense");
                startActivity(new Intent(instance, PhotoDialog.class));
                break;

            case R.id.img_insurance:
                PhotoDialog.type = 5;
                PhotoDialog.photoFile = mUser.getParseFile("insurance");
                startActivity(new Intent(instance, PhotoDialog.class));
                break;
        }
    }

    private void showConfirmDialog(final int state){
        // Stays 0 only for a state other than approve or reject; both callers pass one of those
        // two.
        int confStr = 0;
        if(state == UserModel.TYPE_USER_APPROVE){
            confStr = R.string.confirm_approve;
        }else if(state == UserModel.TYPE_USER_REJECT){
            confStr = R.string.confirm_reject;
        }
        new AlertDialog.Builder(instance).setTitle(R.string.confirm).setMessage(confStr).setPositiveButton(R.string.YES, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                changeUserState(state);
            }
        }).setNegativeButton(R.string.NO, new DialogInterface.OnClickListener() {
            // The handler is empty, so choosing NO just closes the dialog and leaves the state
            // unchanged.
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).show();
    }

    private void changeUserState(final int state) {
        dlg_progress.show();
        // The state is saved first, and the email and notification follow only if that save
        // succeeds.
        UserModel.ChangeInfo(mUser, 0, 0, 0.0, state, new ExceptionListener() {
            @Override
            public void done(String errMsg) {
                dlg_progress.dismiss();
                if (errMsg == null) {
                    // The email is sent without waiting for it; its result only shows a toast and
                    // does not hold back the notification.
                    sendEmail(state);
                    String noti = "";
                    if(state == UserModel.TYPE_USER_APPROVE){
                        noti = getString(R.string.noti_approve);
                    }else if(state == UserModel.TYPE_USER_REJECT){
                        noti = getString(R.string.noti_reject);
                    }
                    // The screens close and the list reloads only after the notification is
                    // stored; if this step fails, the admin stays on this screen with the new
                    // state already saved.
                    NotificationModel.Create(mUser, NotificationModel.TYPE_ADMIN_ACCEPTED_TO, noti, null, null, new ExceptionListener() {
                        @Override
                        public void done(String errMsg) {
                            if (errMsg == null) {
                                finish();
                                overridePendingTransition(R.anim.in_right, R.anim.out_right);
                                // The profile screen beneath is closed too, so the admin returns
                                // straight to the reloaded list.
                                if(ADTruckerProfileActivity.instance != null){
                                    ADTruckerProfileActivity.instance.finish();
                                }
                                ADTruckerListActivity.instance.getServerData();
                            } else {
                                MessageUtil.showToast(instance, errMsg);
                            }
                        }
                    });
                } else {
                    MessageUtil.showToast(instance, errMsg);
                }
            }
        });
    }

    private void sendEmail(int state){
        // The username doubles as the recipient's email address.
        String toEmail = mUser.getUsername();
        String toSubject = getString(R.string.msg_application);
        String toMessage = "";
        if(state == UserModel.TYPE_USER_APPROVE){
            toMessage = getString(R.string.msg_approved);
        }else if(state == UserModel.TYPE_USER_REJECT){
            toMessage = getString(R.string.msg_rejected);
        }
        UserModel.sendEmailBackground(toEmail, toSubject, toMessage, new ExceptionListener() {
            @Override
            public void done(String errMsg) {
                if (errMsg == null) {
                    MessageUtil.showToast(instance, "sent Email");
                }else {
                    MessageUtil.showToast(instance, errMsg);
                }
            }
        });
    }
}
