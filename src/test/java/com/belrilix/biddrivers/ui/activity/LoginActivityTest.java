/*
 * Covers LoginActivity as reached from MainMenuActivity. The first test signs a customer up and
 * out, opens Login as a customer and checks the forgot-password dialog's refusals. It then has the
 * reset mail sent and signs in with the e-mail in capitals. The second test opens Login as admin
 * and runs its checks in order, then signs the admin in and checks the stored sign-in preferences.
 * The helpers login and forgotPassword clear old toasts before each tap and return the toast that
 * follows.
 */
package com.belrilix.biddrivers.ui.activity;

import static com.belrilix.biddrivers.Backend.PASSWORD;
import static com.belrilix.biddrivers.Backend.newEmail;
import static com.belrilix.biddrivers.Backend.next;
import static com.belrilix.biddrivers.Backend.recorded;
import static com.belrilix.biddrivers.Backend.signUp;
import static com.belrilix.biddrivers.Backend.waitFor;
import static com.belrilix.biddrivers.Backend.waitForToast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.EditText;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.Backend;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.UserModel;
import com.parse.ParseUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/**
 * The main menu opens Login for the chosen type, a customer signs in, and "forgot
 * password" checks the e-mail and has the backend send the reset mail; Login's checks.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void customerLogsInFromMainMenuAndResetsPassword() throws Exception {
        String email = newEmail("login");
        signUp(email, UserModel.TYPE_CLIENT);
        // Signed out, so the flow starts from the menu with no current user.
        ParseUser.logOut();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.btn_customer).performClick();
        LoginActivity login = next(LoginActivity.class);
        // mType is static on LoginActivity and holds the type chosen on the menu.
        assertEquals(UserModel.TYPE_CLIENT, LoginActivity.mType);

        // Each refusal in the forgot-password dialog is read straight after the tap.
        assertEquals(login.getString(R.string.valid_No_email), forgotPassword(login, ""));
        assertEquals(login.getString(R.string.valid_Invalid_email), forgotPassword(login, "not-an-email"));
        ShadowToast.reset();
        login.edt_email.setText(email);
        // The dialog's own field is left as it opens, so the reset depends on the e-mail typed
        // into the login screen reaching it.
        login.findViewById(R.id.txt_forgot_password).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_yes).performClick();
        // The reset mail is recorded asynchronously, so the test waits until the mail record has
        // an entry for this address.
        waitFor(() -> !recorded("mails.jsonl", email).isEmpty());
        assertEquals(login.getString(R.string.msg_forgot_pwd), waitForToast());

        // typed with capitals, the e-mail still finds the lower-case account
        login.edt_email.setText(email.toUpperCase(Locale.ROOT));
        login.edt_password.setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(MainActivity.class);
        assertEquals(email, ParseUser.getCurrentUser().getUsername());
        // The username is saved to preferences as typed, in capitals, while the signed-in account
        // has the lower-case name.
        assertEquals(email.toUpperCase(Locale.ROOT), AppPreference.getStr("SIGN_IN_USERNAME", null));
    }

    /** The checks in their order, an account of another type, a wrong password; then the admin's screen. */
    @Test
    public void loginChecksThenAdminLogsIn() throws Exception {
        String customer = newEmail("notadmin");
        signUp(customer, UserModel.TYPE_CLIENT);
        ParseUser.logOut();
        String admin = newEmail("admin");
        Backend.admin(admin);

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
        menu.findViewById(R.id.btn_admin).performClick();
        LoginActivity login = next(LoginActivity.class);
        // Each check is tried in order, with the fields before it valid: missing e-mail, malformed
        // e-mail, then missing password.
        assertEquals(login.getString(R.string.valid_No_email), login(login, "", ""));
        assertEquals(login.getString(R.string.valid_Invalid_email), login(login, "not-an-email", ""));
        assertEquals(login.getString(R.string.valid_No_password), login(login, admin, ""));
        // A customer account with the right password is refused on the admin login with
        // msg_error_login.
        assertEquals(login.getString(R.string.msg_error_login), login(login, customer, PASSWORD));
        // A wrong password must give some toast other than the account-type error.
        assertNotEquals(login.getString(R.string.msg_error_login), login(login, admin, "wrong-password"));
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());

        // The e-mail field still holds the admin address from the last check, so only the password
        // is corrected.
        login.edt_password.setText(PASSWORD);
        login.findViewById(R.id.btn_login).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        next(ADMainActivity.class);
        // A successful admin sign-in stores auto sign-in and the password in preferences.
        assertEquals(true, AppPreference.getBool("SIGN_IN_AUTO", false));
        assertEquals(PASSWORD, AppPreference.getStr("SIGN_IN_PASSWORD", null));
    }

    /** Taps Login with the fields given; returns the toast it leads to. */
    private static String login(LoginActivity login, String email, String password) throws Exception {
        // Cleared so waitForToast reports the toast from this tap and not an earlier one.
        ShadowToast.reset();
        login.edt_email.setText(email);
        login.edt_password.setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return waitForToast();
    }

    /** Opens the forgot-password dialog, enters the e-mail there and confirms; returns the toast. */
    private static String forgotPassword(LoginActivity login, String email) {
        // Cleared so the returned text comes from this dialog's check; that toast is read straight
        // after the confirm tap.
        ShadowToast.reset();
        login.findViewById(R.id.txt_forgot_password).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_email)).setText(email);
        dialog.findViewById(R.id.btn_yes).performClick();
        return ShadowToast.getTextOfLatestToast();
    }
}
