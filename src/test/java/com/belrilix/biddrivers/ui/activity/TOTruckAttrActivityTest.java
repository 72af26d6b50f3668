/*
 * Checks that the truck attribute screen, opened from the profile, loads the owner's saved values
 * and saves changes to the server. The saved values are put on the server row first, and login
 * brings them into the current user. The licence pick is started, then the activity is saved and
 * rebuilt from its state, and only then is the pick answered, so the pick must survive recreation.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belrilix.biddrivers.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A truck owner opens the truck attributes from the profile, sees the saved ones, changes
 * them and the licence photo (picked while the screen is recreated), and saves.
 */
@RunWith(RobolectricTestRunner.class)
public class TOTruckAttrActivityTest {

    @Test
    public void ownerChangesSavedTruckAttributes() throws Exception {
        String email = newEmail("attr-owner");
        String id = truckOwner(email, anywhere()).getObjectId();
        // These values go straight to the server, so the screen can show them only because login
        // runs afterwards.
        rest("PUT", "users/" + id, new JSONObject().put("truckOce", "Either").put("trailerOcen", "Cover")
                .put("hitchSize", "3 in").put("haveGoodsMover", true).put("moverState", "CA"));
        login(email);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_profile).performClick();
        // Runs the pending fragment switch so the profile fragment's view exists before its button
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.btn_truck).performClick();
        TOTruckAttrActivity attr = next(TOTruckAttrActivity.class);
        // the licence is picked while the screen is recreated
        attr.img_license.performClick();
        Bundle state = new Bundle();
        InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(attr, state);
        attr = Robolectric.buildActivity(TOTruckAttrActivity.class).setup(state).get();
        pickPhoto(attr);
        // Saved "Either" and "Cover" show as list positions 2 and 1.
        assertEquals("2 1", attr.truckOceIndex + " " + attr.trailerOcenIndex);
        assertEquals("3 in", attr.edt_hitch_size.getText().toString());
        assertEquals(attr.getString(R.string.YES), attr.txt_mover_yn.getText().toString());
        assertEquals("CA", attr.edt_mover_state.getText().toString());

        attr.img_trailer_ocen.performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        attr.txt_mover_yn.performClick();
        // Item 3 turns the trailer to "None" and item 1 turns the mover to false, as the row shows
        // below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        attr.edt_hitch_size.setText("4 in");
        attr.findViewById(R.id.btn_save).performClick();
        assertEquals(attr.getString(R.string.Saved), waitForToast());
        JSONObject row = user(id);
        // truckOce and moverState were not touched, so they keep "Either" and "CA".
        assertEquals("Either None 4 in false CA", row.getString("truckOce") + " " + row.getString("trailerOcen") + " "
                + row.getString("hitchSize") + " " + row.getBoolean("haveGoodsMover") + " " + row.getString("moverState"));
        // The licence picked across the recreation must have been uploaded.
        assertTrue(row.getJSONObject("driverLicense").getString("url").startsWith("http"));
    }
}
