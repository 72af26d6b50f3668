/*
 * Shows up to three stops of the request in the static mRequestObj, with their coordinates, plus
 * the contact details of the other party. onCreate binds the three name views and three coordinate
 * views. It picks whose avatar, name and phone to show from the signed-in user's type, then
 * fetches the locations with PlaceModel and fills the views in order.
 */
package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.model.PlaceModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.List;

public class TOLocationsActivity extends BaseActionBarActivity implements View.OnClickListener {
    public static TOLocationsActivity instance = null;
    /**
     * Must be set by the caller before this activity starts. onCreate finishes immediately when it
     * is null.
     */
    public static ParseObject mRequestObj;

    /**
     * Parallel arrays: index i holds the name and the coordinates of the i-th stop returned by
     * GetLocations.
     */
    TextView[] txt_stop = new TextView[3];
    TextView[] txt_lonlat = new TextView[3];

    MySquareImageView img_avatar;
    TextView txt_name;
    TextView txt_phone;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        if (mRequestObj == null) {
            finish();
            return;
        }
        SetTitle("All Stops", -1);
        ShowActionBarIcons(true, R.id.action_back);

        setContentView(R.layout.activity_to_location);

        txt_stop[0] = (TextView) findViewById(R.id.txt_stop1);
        txt_stop[1] = (TextView) findViewById(R.id.txt_stop2);
        txt_stop[2] = (TextView) findViewById(R.id.txt_stop3);

        txt_lonlat[0] = (TextView) findViewById(R.id.txt_lonlat1);
        txt_lonlat[1] = (TextView) findViewById(R.id.txt_lonlat2);
        txt_lonlat[2] = (TextView) findViewById(R.id.txt_lonlat3);

        txt_name = (TextView)findViewById(R.id.txt_name);
        txt_phone = (TextView)findViewById(R.id.txt_phone);
        img_avatar = (MySquareImageView) findViewById(R.id.img_avatar);

        ParseUser selectedUserObj = mRequestObj.getParseUser("selectedUser");
        ParseUser clientUserObj = mRequestObj.getParseUser("owner");

        // A client sees the request's selectedUser, so that field must be set for clients. A truck
        // owner sees the owner only once paidState is non-zero. Any other user type, or an unpaid
        // request seen by a truck owner, leaves these views as laid out.
        if (ParseUser.getCurrentUser().getInt("type") == UserModel.TYPE_CLIENT) {
            img_avatar.showImage(selectedUserObj.getParseFile("avatar"), 1);
            txt_name.setText(selectedUserObj.getString("fullName"));
            txt_phone.setText(selectedUserObj.getString("phoneNumber"));
        }
        else if(ParseUser.getCurrentUser().getInt("type") == UserModel.TYPE_TRUCK_OWNER && mRequestObj.getInt("paidState") != 0) {
            img_avatar.showImage(clientUserObj.getParseFile("avatar"), 1);
            txt_name.setText(clientUserObj.getString("fullName"));
            txt_phone.setText(clientUserObj.getString("phoneNumber"));
        }

        getServerData();
    }

    private void getServerData() {
        dlg_progress.show();
        PlaceModel.GetLocations(mRequestObj, new ObjectListListener() {
            @Override
            public void done(List<ParseObject> objects, String error) {
                dlg_progress.hide();
                if (error == null) {
                    // At most three stops are shown. Extra locations are dropped, and missing ones
                    // leave their views untouched.
                    final int size = objects.size() > 3 ? 3 : objects.size();
                    for (int i = 0; i < size; i++) {
                        final PlaceModel model = new PlaceModel();
                        model.parse(objects.get(i));
                        txt_stop[i].setText(model.name);

                        if (model.lonLat != null) {
                            // Uses five decimals, so latitude 40.7128 is shown as Lat:40.71280. A
                            // stop without coordinates keeps the layout's text in this view.
                            txt_lonlat[i].setText(String.format("Lat:%.05f, Lon:%.05f", model.lonLat.getLatitude(), model.lonLat.getLongitude()));
                        }
                    }
                } else {
                    MessageUtil.showToast(instance, error);
                }
            }
        });
    }
}
