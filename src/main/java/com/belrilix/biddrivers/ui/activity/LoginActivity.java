/*
 * Signs a user in for the role held in the static mType, which callers must set before opening
 * this screen. onCreate fills the fields from saved preferences and adjusts the title and visible
 * controls by role. onClick then routes to validation and login, to the sign-up screen for that
 * role, or to the password-reset dialog. login first checks that an account with that email exists
 * for the role, then authenticates, saves the credentials and opens the role's main screen.
 */
package com.belrilix.biddrivers.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseUser;

public class LoginActivity extends BaseActionBarActivity implements
        View.OnClickListener {

    public static LoginActivity instance = null;

    /**
     * Role chosen before this screen opens; compared with the UserModel.TYPE_ constants for the
     * title, sign-up target, account lookup and post-login screen.
     */
    public static int mType;

    TextView txt_forgot_password;
    EditText edt_email;
    EditText edt_password;
    Button btn_signup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;

        SetTitle(R.string.Login, -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_login);

        TextView txt_title = (TextView) findViewById(R.id.txt_title);
        txt_forgot_password = (TextView) findViewById(R.id.txt_forgot_password);
        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_password = (EditText) findViewById(R.id.edt_password);
        btn_signup = (Button) findViewById(R.id.btn_signup);

        // Username and password saved by the last successful login, read with null as the default.
        String u_name = AppPreference.getStr("SIGN_IN_USERNAME", null);
        String password = AppPreference.getStr("SIGN_IN_PASSWORD", null);
        edt_email.setText(u_name);
        edt_password.setText(password);

        txt_forgot_password.setVisibility(View.VISIBLE);

        if (mType == UserModel.TYPE_TRUCK_OWNER) { // Trucking Owner
            txt_title.setText(R.string.have_truck);
        } else if (mType == UserModel.TYPE_CLIENT) { // Container Trucking
            // Service
            txt_title.setText(R.string.need_truck);
        } else if (mType == UserModel.TYPE_ADMINISTRATOR) { // Admin
            // Administrators get empty fields, no sign-up button and no password reset, overriding
            // the prefilled values set above.
            txt_title.setText(R.string.I_admin);
            btn_signup.setVisibility(View.GONE);
            edt_email.setText("");
            edt_password.setText("");
            txt_forgot_password.setVisibility(View.GONE);
        }

        findViewById(R.id.txt_forgot_password).setOnClickListener(this);
        findViewById(R.id.btn_login).setOnClickListener(this);
        btn_signup.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Lets the base class react to the click first; ids not matched below are left to it.
        super.onClick(v);

        switch (v.getId()) {
            case R.id.btn_login:
                if (isValid() == true) {
                    String strEmail = edt_email.getText().toString().trim();
                    String strPassword = edt_password.getText().toString().trim();
                    login(strEmail, strPassword);
                }
                break;

            case R.id.btn_signup:
                // Only truck owners and clients have a sign-up screen; for administrators the
                // button is hidden and this branch does nothing.
                if (mType == UserModel.TYPE_TRUCK_OWNER) {
                    Intent intent = new Intent(instance, TOSignUpActivity.class);
                    startActivity(intent);
                } else if (mType == UserModel.TYPE_CLIENT) {
                    Intent intent = new Intent(instance, CTSignUpActivity.class);
                    startActivity(intent);
                }
                break;
            case R.id.txt_forgot_password:
                doForgotPwd();
                break;
        }
    }

    /**
     * Checks in order that the email is present, that its format is valid and that the password is
     * present; the first failure shows its toast and returns false, so only one message appears
     * per tap.
     */
    private boolean isValid() {

        String strEmail = edt_email.getText().toString().trim();
        if (TextUtils.isEmpty(strEmail)) {
            MessageUtil.showToast(instance, R.string.valid_No_email);
            return false;
        }

        if (CommonUtil.isValidEmail(strEmail) == false) {
            MessageUtil.showToast(instance, R.string.valid_Invalid_email);
            return false;
        }

        String strPassword = edt_password.getText().toString().trim();
        if (TextUtils.isEmpty(strPassword)) {
            MessageUtil.showToast(instance, R.string.valid_No_password);
            return false;
        }

        return true;
    }

    /**
     * Two-step login: GetUserByEmailType confirms the email belongs to an account of type mType,
     * and only then does UserModel.Login check the password. A client email tried on the admin
     * screen therefore fails at the first step with msg_error_login, with no authentication
     * attempt.
     */
    public void login(final String email, final String password) {

        dlg_progress.show();

        UserModel.GetUserByEmailType(email, mType, new UserListener() {
            @Override
            public void done(ParseUser objUser, String e) {

                // Only objUser is tested here; the lookup's error string is not shown, so a null
                // user always yields the same generic message.
                if (objUser != null) {
                    UserModel.Login(email, password, new UserListener() {
                        @Override
                        public void done(ParseUser _userObj, String e) {
                            // The progress dialog is hidden on every branch, success or failure.
                            dlg_progress.hide();

                            if (e == null) { // Success
                                // Stores the flag and the trimmed credentials so the next visit
                                // prefills them; the values come from the arguments, not from the
                                // fields.
                                AppPreference.setBool("SIGN_IN_AUTO",
                                        true);
                                AppPreference.setStr(
                                        "SIGN_IN_USERNAME", email);
                                AppPreference.setStr(
                                        "SIGN_IN_PASSWORD", password);
                                // Closing MainMenuActivity as well as this screen means back from
                                // the role's main screen does not land on the menu or on login.
                                if (MainMenuActivity.instance != null)
                                    MainMenuActivity.instance.finish();
                                finish();
                                if (mType == UserModel.TYPE_ADMINISTRATOR) {
                                    Intent i = new Intent(instance,
                                            ADMainActivity.class);
                                    startActivity(i);
                                } else {
                                    Intent i = new Intent(instance,
                                            MainActivity.class);
                                    startActivity(i);
                                }
                            } else {
                                // Shows the login error text returned by UserModel.
                                MessageUtil.showToast(instance, e, true);
                            }
                        }
                    });
                } else {
                    dlg_progress.hide();
                    MessageUtil.showToast(instance,
                            R.string.msg_error_login);
                }
            }
        });
    }

    /**
     * Opens a dialog prefilled with the login email and sends a reset request for the address
     * entered there.
     */
    private void doForgotPwd() {
        final MyDialog dialog = new MyDialog(instance);
        dialog.setContentView(R.layout.dialog_forgot_pwd);
        dialog.show();

        final EditText edtEmail = (EditText) dialog
                .findViewById(R.id.edt_email);
        edtEmail.setText(edt_email.getText().toString().trim());

        dialog.findViewById(R.id.btn_yes).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // The dialog is dismissed before validation, so an empty or malformed
                        // email closes it and leaves only a toast; the user must open it again to
                        // retry.
                        dialog.dismiss();

                        String strEmail = edtEmail.getText().toString().trim();
                        if (TextUtils.isEmpty(strEmail)) {
                            MessageUtil.showToast(instance,
                                    R.string.valid_No_email);
                        } else if (!CommonUtil.isValidEmail(strEmail)) {
                            MessageUtil.showToast(instance,
                                    R.string.valid_Invalid_email);
                        } else {
                            dlg_progress.show();
                            // A null e means the request succeeded; on failure a fixed message is
                            // shown and the error detail goes only to the debug log.
                            UserModel.RequestPasswordReset(strEmail,
                                    new ExceptionListener() {
                                        @Override
                                        public void done(String e) {
                                            dlg_progress.hide();
                                            if (e == null) {
                                                MessageUtil.showToast(instance, getString(
                                                        R.string.msg_forgot_pwd));
                                            } else {
                                                MessageUtil.showToast(instance,
                                                        R.string.msg_failed_reset);
                                                Log.d("request password reset : ", e);
                                            }
                                        }
                                    });
                        }
                    }
                });

        dialog.findViewById(R.id.btn_no).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
    }
}
