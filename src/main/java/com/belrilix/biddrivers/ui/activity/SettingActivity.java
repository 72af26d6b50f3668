/*
 * Shows the settings screen with a fresh SettingsFragment in its container and handles the Next
 * button itself. A tap on Next has the fragment save, opens MainMenuActivity and finishes this
 * screen, so Back does not return to it.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.fragment.SettingsFragment;

/**
 * First-run settings (after Instructions): hosts SettingsFragment; Next saves them locally and opens
 * the main menu.
 */
public class SettingActivity extends BaseActionBarActivity {

    /**
     * Points to the most recently created screen; onClick uses it as the Context of the Intent it
     * starts.
     */
    public static SettingActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ShowActionBarIcons(true, R.id.action_back);
        SetTitle(R.string.Settings, -1);
        setContentView(R.layout.activity_setting);

        // replace() rather than add(), so only one SettingsFragment sits in R.id.container.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, SettingsFragment.newInstance()).commit();
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        if (v.getId() == R.id.btn_next) {
            // The save runs before the next screen starts and before finish().
            SettingsFragment.instance.save();
            startActivity(new Intent(instance, MainMenuActivity.class));
            finish();
        }
    }
}
