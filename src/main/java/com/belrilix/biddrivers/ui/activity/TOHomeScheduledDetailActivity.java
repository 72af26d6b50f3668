/*
 * Shows the details of one scheduled delivery, passed in through the static mRequestObj, and
 * offers a navigation dialog for its stops. onCreate decides whether the delivery counts as
 * expired, gives the request and that state to a shared fragment, fills the date and price fields,
 * and wires the customer and navigation buttons. The navigation button fetches the request's
 * locations with PlaceModel and lists up to three stops. Each stop with coordinates opens a
 * driving app when tapped. The customer button passes the same request on to the customer profile
 * screen through that screen's static field.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.ui.fragment.BaseFragment;
import com.belrilix.biddrivers.ui.fragment.TORequestCommonFragment;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;

import java.util.Calendar;
import java.util.List;

public class TOHomeScheduledDetailActivity extends BaseActionBarActivity implements View.OnClickListener {
    public static TOHomeScheduledDetailActivity instance = null;
    /**
     * Set by the list screen before this activity starts. onCreate finishes at once when it is
     * null.
     */
    public static ParseObject mRequestObj;

    Button btn_navigation;
    /**
     * Holds 1 when the request is paid (paidState 1) and its selected date is more than seven days
     * past, otherwise 0. It is passed to the fragment and also gates the navigation dialog.
     */
    private int expried_state = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        if (mRequestObj == null) {
            finish();
            return;
        }
        SetTitle("Scheduled Delivery Details", -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_to_home_scheduled_detail);

        // 7 * 24 * 60 * 60 * 1000L is 604,800,000 ms, which is seven days. A selected date of the
        // 1st at noon becomes expired only after noon on the 8th. Any paidState other than 1 is
        // never treated as expired.
        if (mRequestObj.getInt("paidState") == 1 &&
                mRequestObj.getDate("selectedDate").getTime() + 7 * 24 * 60 * 60 * 1000L < Calendar.getInstance().getTime().getTime()) {
            expried_state = 1;
        } else {
            expried_state = 0;
        }

        BaseFragment fragment = TORequestCommonFragment.newInstance(mRequestObj, expried_state);
        if (fragment != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.common_fragment, fragment)
                    .commit();
        }

        TextView txt_bid_date = (TextView) findViewById(R.id.txt_bid_date);
        TextView txt_price = (TextView) findViewById(R.id.txt_price);
        btn_navigation = (Button) findViewById(R.id.btn_navigation);

        txt_bid_date.setText(DateTimeUtils.dateToString(mRequestObj.getDate("selectedDate"), "yyyy/MM/dd"));

        // The request must carry a selectedBid object. Its price is shown with two decimals, so
        // 1234.5 appears as 1234.50.
        Double price = mRequestObj.getParseObject("selectedBid").getDouble("price");
        txt_price.setText(String.format("%.02f", price));

        findViewById(R.id.btn_customer).setOnClickListener(this);
        btn_navigation.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_customer:
                TOCustomerProfileActivity.mRequestObj = mRequestObj;
                startActivity(new Intent(instance, TOCustomerProfileActivity.class));
                break;
            case R.id.btn_navigation:
                // Once the delivery is expired, the button stays clickable but does nothing.
                if (expried_state == 0)
                    getServerData();
                break;
        }
    }

    /**
     * The progress dialog stays up until the callback fires. On success, each call builds a fresh
     * dialog; on error, the error text is shown as a toast.
     */
    private void getServerData() {
        dlg_progress.show();
        PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String error) {
                dlg_progress.hide();
                if (error == null) {
                    final MyDialog dialog = new MyDialog(instance);
                    dialog.setContentView(R.layout.dialog_to_navigate);
                    dialog.show();

                    final TextView txt_stop[] = {
                            (TextView) dialog.findViewById(R.id.txt_stop1),
                            (TextView) dialog.findViewById(R.id.txt_stop2),
                            (TextView) dialog.findViewById(R.id.txt_stop3),
                    };

                    // Caps the loop at the three stop views. Five locations fill all three and the
                    // rest are dropped. Two locations leave txt_stop3 with its layout text.
                    final int size = objects.size() > 3 ? 3 : objects.size();
                    for (int i = 0; i < size; i++) {
                        final PlaceModel model = new PlaceModel();
                        model.parse(objects.get(i));
                        txt_stop[i].setText(model.name);

                        // A stop without coordinates gets its listener cleared, so tapping it
                        // never calls the driving app with a null location.
                        if (model.lonLat != null) {
                            txt_stop[i].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    AppGlobals.OpenDriveApp(instance, model.lonLat);
                                }
                            });
                        } else {
                            txt_stop[i].setOnClickListener(null);
                        }
                    }

                    dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    MessageUtil.showToast(instance, error);
                }
            }
        });
    }
}
