/*
 * Customer sign-up screen: it validates the form, registers a client account through
 * UserModel.Register, then logs in with the same credentials and opens MainActivity. An optional
 * avatar takes two activity results: the image-chooser result starts the crop screen, and the crop
 * result is decoded, previewed and saved to ResourceUtil.getAvatarFilePath. register later uploads
 * from that same path, but only if isPhotoAdded was set. After a successful login the credentials
 * are stored for automatic sign-in, and earlier menu, login and sign-up screens still alive are
 * finished through their static instances.
 */
package com.belrilix.biddrivers.ui.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.model.FileModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.ResourceUtil;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class CTSignUpActivity extends BaseActionBarActivity implements View.OnClickListener
{
	public static CTSignUpActivity instance = null;

	EditText edt_email, edt_confirm_email, edt_name;
	EditText edt_password, edt_confirm_password, edt_phone_number;
	MySquareImageView img_avatar;
	
	/**
	 * Set only after a cropped image has been decoded and written to the avatar path. register
	 * uploads that file only when this flag is true, so a file left at the path by an earlier
	 * session is ignored.
	 */
	boolean isPhotoAdded = false;
	/**
	 * The bitmap currently shown in img_avatar; it is recycled when a newer crop replaces it.
	 */
	Bitmap mOrgBmp = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		SetTitle("Sign Up for Customer", -1);
		ShowActionBarIcons(true, R.id.action_back);

		setContentView(R.layout.activity_ct_signup);

		edt_email = (EditText) findViewById(R.id.edt_email);
		edt_confirm_email = (EditText) findViewById(R.id.edt_confirm_email);
		edt_name = (EditText) findViewById(R.id.edt_name);
		edt_password = (EditText) findViewById(R.id.edt_password);
		edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);
		edt_phone_number = (EditText) findViewById(R.id.edt_phone_number);
		img_avatar = (MySquareImageView) findViewById(R.id.img_avatar);
		img_avatar.setImageResource(R.drawable.btn_user_square);
		img_avatar.setOnClickListener(this);
		
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId())
		{
		case R.id.img_avatar:
			// The chooser's result comes back to onActivityResult with
			// PICK_IMAGE_CHOOSER_REQUEST_CODE.
			CropImage.startPickImageActivity(instance);
			break;
			
		case R.id.btn_submit:
			if ( isValid() )
				register();
			
			break;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // handle result of pick image chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            startCropImageActivity(imageUri);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE){
        	// The result is read before resultCode is checked so that the error branch can report
        	// result.getError().
        	CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                String strFileName = ResourceUtil.getAvatarFilePath();
                
                try {
                	// The image is decoded at UserModel.AVATAR_SIZE and saved to disk before it is
                	// shown, so the file that register uploads matches the preview.
                	Bitmap bm = ResourceUtil.decodeUri(instance, result.getUri(), UserModel.AVATAR_SIZE);
                	if ( bm != null )
                	{
                		ResourceUtil.saveBitmapToSdcard(bm, strFileName);

            			// The old bitmap is recycled only after a new one has been decoded. A null
            			// decode keeps the current preview and the current isPhotoAdded value.
            			if ( mOrgBmp != null )
            				mOrgBmp.recycle();
                		mOrgBmp = bm;

                		img_avatar.setImageDrawable(new BitmapDrawable(mOrgBmp));
                		
                		isPhotoAdded = true;
            	    }
                	else
                	{
                		Log.i(this.getString(R.string.app_name), "Bitmap is null");
                	}
                } catch(Exception ex) {
                	ex.printStackTrace();
                	MessageUtil.showToast(instance, ex.getLocalizedMessage());
                }
                
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageUtil.showToast(instance, "Cropping failed: " + result.getError());
            }
        }
    }

    /**
     * Start crop image activity for the given image.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }
    
	private boolean isValid() {
		String email = edt_email.getText().toString().trim();
		if ( TextUtils.isEmpty(email) )
		{
			MessageUtil.showToast(instance, R.string.valid_No_email);
			return false;
		}
		else if ( ! CommonUtil.isValidEmail(email) )
		{
			MessageUtil.showToast(instance, R.string.valid_Invalid_email);
			return false;
		}
		
		String confirm_email = edt_confirm_email.getText().toString().trim();
		if ( ! email.equals(confirm_email) )
		{
			MessageUtil.showToast(instance, R.string.valid_Invalid_confirm_email);
			return false;
		}
		
		String password = edt_password.getText().toString().trim();
		if ( TextUtils.isEmpty(password) )
		{
			MessageUtil.showToast(instance, R.string.valid_No_password);
			return false;
		}
		
		String confirm_password = edt_confirm_password.getText().toString().trim();
		if ( ! password.equals(confirm_password) )
		{
			MessageUtil.showToast(instance, R.string.valid_Invalid_password);
			return false;
		}
		
		String fullname = edt_name.getText().toString().trim();
		if ( TextUtils.isEmpty(fullname) )
		{
			MessageUtil.showToast(instance, R.string.valid_No_fullname);
			return false;
		}
		
		return true;
	}
	
	/**
	 * The email field serves as both username and email. The password is trimmed the same way as
	 * in isValid. The progress dialog shown below stays up through the login in doLogin and is
	 * hidden only in an error branch or in doLogin's callback.
	 */
	public void register() {
		final UserModel model = new UserModel();
		model.username = edt_email.getText().toString().trim();
		model.email = edt_email.getText().toString().trim();
		model.fullName = edt_name.getText().toString().trim();
		
		if ( isPhotoAdded )
			model.avatar = FileModel.createParseFile("avatar.jpg", ResourceUtil.getAvatarFilePath());
		
		model.password = edt_password.getText().toString().trim();
		model.phoneNumber = edt_phone_number.getText().toString().trim();
		// customer account type
		model.type = UserModel.TYPE_CLIENT;

		dlg_progress.show();
		UserModel.Register(model, new UserListener(){
			@Override
			public void done(ParseUser User, String error) {
				if ( error == null )
				{
					// Logs in with exactly the values that were sent to Register.
					doLogin(model.username, model.password);
				}
				else
				{
					dlg_progress.hide();
					MessageUtil.showToast(instance, error, true);
				}
			}
		});
	}
	
	/**
	 * On success, stores the SIGN_IN_* preferences, finishes MainMenuActivity, LoginActivity and
	 * TOSignUpActivity if each is still alive, finishes this screen and starts MainActivity. On
	 * failure, the error is shown and the user stays on the form.
	 */
	public void doLogin(final String username, final String password) {
		UserModel.Login(username, password, new UserListener() {
			@Override
			public void done(ParseUser userObj, String error) {
				dlg_progress.hide();
				if (error == null) {
					AppPreference.setBool("SIGN_IN_AUTO", true);
					AppPreference.setStr("SIGN_IN_USERNAME", username);
					AppPreference.setStr("SIGN_IN_PASSWORD", password);
					
					if ( MainMenuActivity.instance != null )
						MainMenuActivity.instance.finish();
					
					if (LoginActivity.instance != null)
						LoginActivity.instance.finish();

					if ( TOSignUpActivity.instance != null )
						TOSignUpActivity.instance.finish();
					
					finish();
					startActivity(new Intent(instance, MainActivity.class));
				} else {
					MessageUtil.showToast(instance, error, true);
				}
			}
		});
	}
}
