/*
 * Shows instruction text parsed from an HTML string resource, with a back action and a Next
 * button; Next closes this screen and opens SettingActivity.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;

public class InstructionsActivity extends BaseActionBarActivity {

    public static InstructionsActivity instance = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        ShowActionBarIcons(true, R.id.action_back);
        SetTitle(R.string.Instructions, R.color.white);
        setContentView(R.layout.activity_instructions);

        TextView txt_content = (TextView)findViewById(R.id.txt_content);
        // Html.fromHtml turns the resource's markup into styled text for the TextView.
        txt_content.setText(Html.fromHtml(getString(R.string.instruntions)));

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Finishing first removes this screen from the back stack, so back from
                // SettingActivity does not return here.
                finish();
                Intent i = new Intent(instance, SettingActivity.class);
                startActivity(i);
            }
        });
    }
}
