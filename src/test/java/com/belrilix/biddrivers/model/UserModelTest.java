/*
 * Checks UserModel.ChangeInfo against the backend row of a user other than the caller. A truck
 * owner is signed up, then a client, and the client changes the owner's review counts, wallet and
 * state. Each result is read back through REST rather than from the local ParseUser. The second
 * change reuses the same, never refreshed, trucker object. The totals show the values are added to
 * the stored row instead of overwriting it.
 */
package com.belrilix.biddrivers.model;

import static com.belrilix.biddrivers.Backend.call;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.user;
import static com.belrilix.biddrivers.Backend.waitFor;
import static org.junit.Assert.assertEquals;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ChangeUserInfo: a signed-in user changes another user's counters, wallet and state; a second
 * change from the same, now stale, copy of the row adds to what the first wrote.
 */
@RunWith(RobolectricTestRunner.class)
public class UserModelTest {

    @Test
    public void changeInfoWritesAnotherUsersRow() throws Exception {
        ParseUser trucker = signUp(newEmail("trucker"), UserModel.TYPE_TRUCK_OWNER);
        // Signed up after the trucker, so the change below comes from a different account than the
        // one whose row it edits.
        signUp(newEmail("client"), UserModel.TYPE_CLIENT);

        // Stays "pending" until the listener runs; null there means success.
        final String[] error = {"pending"};
        // Adds 1 good review, 0 bad reviews and 25.5 to the wallet, and sets the state to
        // approved.
        UserModel.ChangeInfo(trucker, 1, 0, 25.5, UserModel.TYPE_USER_APPROVE, new ExceptionListener() {
            @Override
            public void done(String e) {
                error[0] = e;
            }
        });
        waitFor(() -> !"pending".equals(error[0]));
        assertEquals(null, error[0]);

        // Fetched from the backend, so it shows what was actually stored, not the local copy.
        JSONObject row = user(trucker.getObjectId());
        assertEquals(1, row.getInt("reviewGoodCount"));
        assertEquals(0, row.getInt("reviewBadCount"));
        assertEquals(25.5, row.getDouble("wallet"), 0.001);
        assertEquals(UserModel.TYPE_USER_APPROVE, row.getInt("state"));

        // The same trucker object, whose local fields were never refreshed, now passes 0 good, 1
        // bad and 10.
        call(l -> UserModel.ChangeInfo(trucker, 0, 1, 10, UserModel.TYPE_USER_APPROVE, l));
        row = user(trucker.getObjectId());
        // Adding to the stored row gives 1+0, 0+1 and 25.5+10 = 35.5. Setting from the stale
        // object would have given 0, 1 and 10 instead.
        assertEquals("1 1 35.5", row.getInt("reviewGoodCount") + " " + row.getInt("reviewBadCount") + " " + row.getDouble("wallet"));
    }
}
