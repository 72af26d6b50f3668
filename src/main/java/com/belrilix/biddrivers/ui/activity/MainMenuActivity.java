/*
 * Shows the three role buttons. onClick maps each button to a UserModel type constant, and
 * openLogin stores that value in the static LoginActivity.mType before starting LoginActivity. The
 * Back key goes through the inherited myBack, which finishes this screen.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;

/**
 * Role choice before signing in: truck owner, client or administrator. The choice goes to
 * LoginActivity through LoginActivity.mType.
 */
public class MainMenuActivity extends BaseActionBarActivity {

    /**
     * Set in onCreate and used as the Context when LoginActivity is started.
     */
    public static MainMenuActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        SetTitle(R.string.app_name, -1);
        setContentView(R.layout.activity_main_menu);

        findViewById(R.id.btn_truck_owner).setOnClickListener(this);
        findViewById(R.id.btn_customer).setOnClickListener(this);
        findViewById(R.id.btn_admin).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // No back icon is shown on this screen, so the base class's action_back case never matches
        // here.
        super.onClick(v);
        switch (v.getId()) {
            case R.id.btn_truck_owner:
                openLogin(UserModel.TYPE_TRUCK_OWNER);
                break;
            case R.id.btn_customer:
                openLogin(UserModel.TYPE_CLIENT);
                break;
            case R.id.btn_admin:
                openLogin(UserModel.TYPE_ADMINISTRATOR);
                break;
            default:
                break;
        }
    }

    private void openLogin(int type) {
        // The value is stored before startActivity so it is in place when LoginActivity is
        // created; a later choice overwrites it.
        LoginActivity.mType = type;
        startActivity(new Intent(instance, LoginActivity.class));
    }
}
