/*
 * Shows the basic profile of the trucker that the trucker list placed in the static mHUser: email,
 * name, phone, avatar and truck photo. The title depends on ADMainActivity.TYPE_MENU. The next
 * button forwards the same user to ADTruckerProfileDetailActivity through that class's static
 * mUser field.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.parse.ParseUser;

public class ADTruckerProfileActivity extends BaseActionBarActivity implements View.OnClickListener{
    public static ADTruckerProfileActivity instance = null;
    /**
     * Must be set before this activity starts; if it is null, the screen closes at once.
     */
    public static ParseUser mHUser;
    TextView txt_email, txt_name, txt_phone_number;
    MySquareImageView img_avatar, img_truck;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        // Returns before setContentView, so initialize never runs with a null user.
        if (mHUser == null) {
            finish();
            return;
        }
        if(ADMainActivity.TYPE_MENU == 1){
            SetTitle(R.string.vetting_trucker_profile, -1);
        }else if(ADMainActivity.TYPE_MENU == 2){
            SetTitle(R.string.approved_truckers, -1);
        }
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_ad_trucker_profile);

        txt_email = (TextView)findViewById(R.id.txt_email);
        txt_name = (TextView)findViewById(R.id.txt_name);
        txt_phone_number = (TextView)findViewById(R.id.txt_phone_number);

        img_avatar = (MySquareImageView)findViewById(R.id.img_avatar);
        // The placeholder images stay visible until showImage replaces them.
        img_avatar.setImageResource(R.drawable.btn_user_square);
        img_truck = (MySquareImageView)findViewById(R.id.img_truck);
        img_truck.setImageResource(R.drawable.btn_truck_square);

        findViewById(R.id.btn_next).setOnClickListener(this);

        initialize();
    }

    @Override
    public void onClick(View v) {
        // The base class gets the click first; only btn_next is handled here.
        super.onClick(v);
        switch (v.getId()){
            case R.id.btn_next:
                ADTruckerProfileDetailActivity.mUser = mHUser;
                startActivity(new Intent(instance, ADTruckerProfileDetailActivity.class));
                break;
        }
    }

    private void initialize(){
        txt_email.setText(mHUser.getUsername());
        txt_name.setText(mHUser.getString("fullName"));
        txt_phone_number.setText(mHUser.getString("phoneNumber"));
        img_avatar.showImage(mHUser.getParseFile("avatar"), 1);
        img_truck.showImage(mHUser.getParseFile("truckPhoto"), 2);
    }

}
