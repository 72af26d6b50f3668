/*
 * Profile editor for the signed-in Parse user. onCreateView fills the fields from a UserModel and
 * hides the description, truck and Stripe buttons for clients. Tapping the avatar starts an image
 * pick; onActivityResult sends the pick on to cropping, then decodes the crop, stores it at the
 * avatar file path and previews it. Save validates the form, uploads the avatar as a ParseFile
 * through BaseTask, writes each field to the user and saves it. If the email or password changed,
 * MainMenuActivity opens with auto sign-in turned off.
 */
package com.belrilix.biddrivers.ui.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.FileModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.BrowserActivity;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.activity.MainMenuActivity;
import com.belrilix.biddrivers.ui.activity.TOTruckAttrActivity;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.BaseTask;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.ResourceUtil;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.util.Locale;

public class ProfileFragment extends BaseFragment implements View.OnClickListener
{
	public static ProfileFragment instance;
	/**
	 * Taken from MainActivity.instance in onCreate. Every toast, screen launch and progress dialog
	 * here goes through it.
	 */
	static MainActivity mActivity;

	MySquareImageView img_avatar;
	EditText edt_name;
	EditText edt_email;
	EditText edt_password;
	EditText edt_confirm_password;
	EditText edt_phone_number;
	EditText edt_desc;
	Button btn_truck;
	static Button btn_stripe_connect;

	/**
	 * Loaded in onCreateView. save compares against these to decide whether the user must sign in
	 * again.
	 */
	String mOldEmail;
	String mOldPassword;
	/**
	 * Set only after a cropped image has been decoded and written to the avatar path. save uploads
	 * an avatar only when this is true.
	 */
	boolean isAvatarAdded = false;
	/**
	 * Current preview bitmap, recycled when a newer crop replaces it.
	 */
	Bitmap mAvatarBmp = null;
	ParseFile avatarFile = null;

	public static ProfileFragment newInstance()
	{
		ProfileFragment fragment = new ProfileFragment();
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mActivity = MainActivity.instance;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mView = inflater.inflate(R.layout.fragment_profile, container, false);

		instance = this;
		img_avatar = (MySquareImageView) mView.findViewById(R.id.img_avatar);
		edt_name = (EditText) mView.findViewById(R.id.edt_name);
		edt_email = (EditText) mView.findViewById(R.id.edt_email);
		edt_password = (EditText) mView.findViewById(R.id.edt_password);
		edt_confirm_password = (EditText) mView.findViewById(R.id.edt_confirm_password);
		edt_phone_number = (EditText) mView.findViewById(R.id.edt_phone_number);
		edt_desc = (EditText) mView.findViewById(R.id.edt_desc);
		btn_truck = (Button) mView.findViewById(R.id.btn_truck);
		btn_stripe_connect = (Button) mView.findViewById(R.id.btn_stripe_connect);

		ParseUser userObj = ParseUser.getCurrentUser();
		if(userObj != null)
		{
			UserModel user = new UserModel();
			user.parse(userObj);

			img_avatar.showImage(user.avatar, 1);
			edt_name.setText(user.fullName);
			mOldEmail = user.email;
			edt_email.setText(mOldEmail);
			// The password comes from the SIGN_IN_PASSWORD preference, not from the Parse user.
			// When that preference is absent, both password fields start empty.
			mOldPassword = AppPreference.getStr("SIGN_IN_PASSWORD", null);
			edt_password.setText(mOldPassword);
			edt_confirm_password.setText(mOldPassword);
			edt_phone_number.setText(user.phoneNumber);
			// A type matching neither constant leaves these views as the layout declares them.
			if(userObj.getInt("type") == UserModel.TYPE_CLIENT)
			{
				edt_desc.setVisibility(View.GONE);
				btn_truck.setVisibility(View.GONE);
				btn_stripe_connect.setVisibility(View.GONE);
			}
			else if(userObj.getInt("type") == UserModel.TYPE_TRUCK_OWNER)
			{
				edt_desc.setVisibility(View.VISIBLE);
				edt_desc.setText(user.description);
				btn_truck.setVisibility(View.VISIBLE);
				btn_stripe_connect.setVisibility(View.VISIBLE);
			}
		}

		img_avatar.setOnClickListener(this);
		btn_truck.setOnClickListener(this);
		btn_stripe_connect.setOnClickListener(this);
		mView.findViewById(R.id.btn_save).setOnClickListener(this);

		return mView;
	}

	@Override
	public void onRefresh()
	{
	}
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		switch (v.getId())
		{
			case R.id.img_avatar:
			{
				// The chooser is started on the activity, not the fragment. The
				// PICK_IMAGE_CHOOSER_REQUEST_CODE branch of onActivityResult continues the flow
				// when it receives that result.
				CropImage.startPickImageActivity(mActivity);
				break;
			}
			case R.id.btn_truck:
			{
				mActivity.startActivity(new Intent(mActivity, TOTruckAttrActivity.class));
				break;
			}
			case R.id.btn_stripe_connect:
			{
				mActivity.startActivity(new Intent(mActivity, BrowserActivity.class));
				break;
			}
			case R.id.btn_save:
			{
				if(isValid())
				{
					save();
				}
				break;
			}
			default:
				break;
		}
	}
	private void startCropImageActivity(Uri imageUri)
	{
	    // Opens the crop screen on the activity with guidelines on and multi-touch enabled. Its
	    // result returns under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	    CropImage.activity(imageUri)
	        .setGuidelines(CropImageView.Guidelines.ON)
			.setMultiTouchEnabled(true)
	        .start(mActivity);
	}
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// First step of the avatar flow: a successful pick is passed straight to the crop screen.
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == mActivity.RESULT_OK)
		{
			Uri imageUri = CropImage.getPickImageResultUri(mActivity, intent);
			startCropImageActivity(imageUri);
		}

		if(requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE)
		{
			Bitmap bm = null;
			// Read before resultCode is checked because the error branch also needs it for its
			// message.
			CropImage.ActivityResult result = CropImage.getActivityResult(intent);
			if(resultCode == mActivity.RESULT_OK)
			{
				String strFileName = ResourceUtil.getAvatarFilePath();
				try
				{
					// The bitmap is decoded at UserModel.AVATAR_SIZE and written to the avatar
					// path, which is the file save uploads later. A null bitmap or an exception
					// leaves the previous preview and the flag unchanged.
					bm = ResourceUtil.decodeUri(mActivity, result.getUri(), UserModel.AVATAR_SIZE);

					if(bm != null)
					{
						ResourceUtil.saveBitmapToSdcard(bm, strFileName);
						if(mAvatarBmp != null)
							mAvatarBmp.recycle();
						mAvatarBmp = bm;
						img_avatar.setImageDrawable(new BitmapDrawable(mAvatarBmp));
						isAvatarAdded = true;
					}
					else
						Log.i(getString(R.string.app_name), "Bitmap is null");
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
		    }
		    else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE)
			{
				MessageUtil.showToast(mActivity, "Cropping failed: " + result.getError());
		    }
		}
	}

	private boolean isValid()
	{
		boolean result = false;

		// Checks stop at the first failure, each with its own toast, in this order: name, empty
		// email, email format, password, confirmation match, phone, and for truck owners the
		// description. Values are trimmed, so a field of only spaces counts as empty.
		String fullname = edt_name.getText().toString().trim();
		if(TextUtils.isEmpty(fullname))
		{
			MessageUtil.showToast(mActivity, R.string.valid_No_fullname);
			return result;
		}

		String email = edt_email.getText().toString().trim();
		if(TextUtils.isEmpty(email))
		{
			MessageUtil.showToast(mActivity, R.string.valid_No_email);
			return result;
		}
		else if(!CommonUtil.isValidEmail(email))
		{
			MessageUtil.showToast(mActivity, R.string.valid_Invalid_email);
			return result;
		}

		String password = edt_password.getText().toString().trim();
		if(TextUtils.isEmpty(password))
		{
			MessageUtil.showToast(mActivity, R.string.valid_No_password);
			return result;
		}

		String confirm_password = edt_confirm_password.getText().toString().trim();
		// Both values are compared after trimming, so "abc " and "abc" match.
		if(!password.equals(confirm_password))
		{
			MessageUtil.showToast(mActivity, R.string.valid_Invalid_password);
			return result;
		}

		String phoneNumber = edt_phone_number.getText().toString().trim();
		if(TextUtils.isEmpty(phoneNumber))
		{
			MessageUtil.showToast(mActivity, R.string.valid_No_phone);
			return result;

		}

		if(ParseUser.getCurrentUser().getInt("type") == UserModel.TYPE_TRUCK_OWNER)
		{
			String desc = edt_desc.getText().toString().trim();
			if(TextUtils.isEmpty(desc))
			{
				MessageUtil.showToast(mActivity, R.string.valid_No_description);
				return result;
			}
		}
		return true;
	}
	private void save()
	{
		// Shown here and hidden only in the saveInBackground callback.
		mActivity.dlg_progress.show();

		// The ParseFile is built from the file written in onActivityResult before the task starts.
		if(isAvatarAdded)
			avatarFile = FileModel.createParseFile("avatar.jpg", ResourceUtil.getAvatarFilePath());

		BaseTask.run(new BaseTask.TaskListener()
		{
			@Override
			public void onTaskPrepare(int taskId, Object data)
			{

			}
			@Override
			public Object onTaskRunning(int taskId, Object data)
			{
				try
				{
					// An upload failure is only printed; null is returned in every case.
					if(isAvatarAdded)
						avatarFile.save();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
				return null;
			}

			@Override
			public void onTaskResult(int taskId, Object result)
			{
				ParseUser userObj = ParseUser.getCurrentUser();

				if(isAvatarAdded)
					userObj.put("avatar", avatarFile);

				final String email = edt_email.getText().toString().trim().toLowerCase(Locale.getDefault());
				userObj.setEmail(email);
				userObj.setUsername(email);
				userObj.put("fullName", edt_name.getText().toString().trim());
				final String password = edt_password.getText().toString().trim();
				userObj.setPassword(password);
				userObj.put("phoneNumber", edt_phone_number.getText().toString().trim());

				if(userObj.getInt("type") == UserModel.TYPE_TRUCK_OWNER)
					userObj.put("description", edt_desc.getText().toString().trim());

				userObj.saveInBackground(new SaveCallback()
				{
					@Override
					public void done(ParseException e)
					{
						// Runs on success and failure alike, so the progress dialog shown by save
						// is closed here.
						mActivity.dlg_progress.hide();
						if(e == null)
						{
							MessageUtil.showToast(mActivity, R.string.Saved);
							MainActivity.sendBroadcast(AppConstant.MY_ACTION_UPDATE_PROFILE, null);

							// Changed credentials require signing in again
							if(!email.equals(mOldEmail) || !password.equals(mOldPassword))
							{
								MessageUtil.showToast(mActivity, R.string.msg_changed_credential);

								// MainActivity is finished before MainMenuActivity opens, so back
								// does not return to the old session's screens. SIGN_IN_AUTO is
								// cleared for the same credential change.
								if(MainActivity.instance != null)
									MainActivity.instance.finish();
								AppPreference.setBool("SIGN_IN_AUTO", false);
								startActivity(new Intent(mActivity, MainMenuActivity.class));
								mActivity.overridePendingTransition(R.anim.in_right, R.anim.out_right);
							}
						}
						else
							MessageUtil.showToast(mActivity, ParseErrorHandler.handle(e));
					}
				});
			}

			@Override
			public void onTaskProgress(int taskId, Object... values)
			{

			}

			@Override
			public void onTaskCancelled(int taskId)
			{

			}
		});
	}

}
