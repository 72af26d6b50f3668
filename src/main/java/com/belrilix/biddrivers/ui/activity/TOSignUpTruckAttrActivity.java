/*
 * Collects the truck-related part of a sign-up and copies it into the shared static user model
 * before registering the account. The inputs are the truck and trailer options, the hitch size,
 * photos of a driver license and proof of insurance, and the goods-mover details. Tapping an
 * option icon opens a single-choice dialog, and the chosen index picks both the stored option text
 * and the icon shown. Tapping a photo tile records which slot is being filled, then starts the
 * pick-then-crop flow; onActivityResult saves the scaled image to that slot's fixed file and marks
 * the slot as added. Submit runs isValid and then register, which uploads those files and, on
 * success, closes the earlier sign-in and sign-up screens.
 */
package com.belrilix.biddrivers.ui.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.UserListener;
import com.belrilix.biddrivers.model.FileModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.ResourceUtil;
import com.parse.ParseUser;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class TOSignUpTruckAttrActivity extends BaseActionBarActivity implements
		View.OnClickListener {
	/**
	 * Static so that other screens can reach this activity, and so the dialogs, picker and cropper
	 * use it as their context.
	 */
	public static TOSignUpTruckAttrActivity instance = null;
	/**
	 * Must be set before this activity starts, because onCreate finishes at once when it is null;
	 * register fills its fields in place.
	 */
	public static UserModel mUser;

	String[] OCE_OPTIONS, OCEN_OPTIONS;

	ImageView img_truck_oce, img_trailer_ocen;
	EditText edt_hitch_size, edt_other_license, edt_mover_state,
			edt_mover_number;
	MySquareImageView img_license, img_insurance;
	TextView txt_mover_yn;
	/**
	 * The same index selects the text in OCE_OPTIONS and the icon in AppGlobals.OCE_RESID_ARR, so
	 * both arrays must keep the same order.
	 */
	int truckOceIndex = 0; // Selected OCE value index
	int trailerOcenIndex = 0; // Selected OCEN value index
	/**
	 * Tells which slot the next crop result belongs to; it is set just before the picker opens and
	 * is saved with the instance state, because the result can arrive in a rebuilt activity.
	 */
	int mPhotoType = TYPE_DRIVER_LICENSE;
	static final int TYPE_DRIVER_LICENSE = 100;
	static final int TYPE_PROOF_INSURANCE = 200;

	/**
	 * Validation reads these flags, not the bitmaps, because the images that register uploads live
	 * in files.
	 */
	boolean isDriverLicenseAdded = false;
	boolean isProofInsuranceAdded = false;

	/**
	 * Kept so the previous bitmap of a slot can be recycled when a new crop replaces it.
	 */
	Bitmap mDriverLicenseBmp = null;
	Bitmap mProofInsuranceBmp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Without a user model there is nothing to fill in, so the screen closes before any view
		// is built.
		if (mUser == null) {
			finish();
			return;
		}
		// Recreated while the picker or cropper was open: the slot being picked and the photos
		// already picked carry over.
		if (savedInstanceState != null) {
			mPhotoType = savedInstanceState.getInt("mPhotoType");
			isDriverLicenseAdded = savedInstanceState.getBoolean("isDriverLicenseAdded");
			isProofInsuranceAdded = savedInstanceState.getBoolean("isProofInsuranceAdded");
		}
		SetTitle(R.string.truck_attr, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_to_signup_truck_attr);
		OCE_OPTIONS = getResources().getStringArray(R.array.oce_options);
		OCEN_OPTIONS = getResources().getStringArray(R.array.ocen_options);

		img_truck_oce = (ImageView) findViewById(R.id.img_truck_oce);
		edt_hitch_size = (EditText) findViewById(R.id.edt_hitch_size);
		img_trailer_ocen = (ImageView) findViewById(R.id.img_trailer_ocen);

		img_license = (MySquareImageView) findViewById(R.id.img_license);
		img_license.setImageResource(R.drawable.btn_license_square);
		img_insurance = (MySquareImageView) findViewById(R.id.img_insurance);
		img_insurance.setImageResource(R.drawable.btn_insurance_square);

		edt_other_license = (EditText) findViewById(R.id.edt_other_licenses);
		txt_mover_yn = (TextView) findViewById(R.id.txt_mover_yn);
		edt_mover_state = (EditText) findViewById(R.id.edt_mover_state);
		edt_mover_number = (EditText) findViewById(R.id.edt_mover_number);

		// Set default
		txt_mover_yn.setText(getResources().getStringArray(R.array.yn_options)[1]);

		img_truck_oce.setOnClickListener(this);
		img_trailer_ocen.setOnClickListener(this);
		img_license.setOnClickListener(this);
		img_insurance.setOnClickListener(this);
		txt_mover_yn.setOnClickListener(this);
		findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mPhotoType", mPhotoType);
		outState.putBoolean("isDriverLicenseAdded", isDriverLicenseAdded);
		outState.putBoolean("isProofInsuranceAdded", isProofInsuranceAdded);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.img_truck_oce:
			new AlertDialog.Builder(instance).setSingleChoiceItems(OCE_OPTIONS,
					truckOceIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							truckOceIndex = which;
							img_truck_oce
									.setImageResource(AppGlobals.OCE_RESID_ARR[truckOceIndex]);
						}
					}).show();
			break;
		case R.id.img_trailer_ocen:
			new AlertDialog.Builder(instance).setSingleChoiceItems(OCEN_OPTIONS,
					trailerOcenIndex, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int which) {
							dialog.dismiss();
							trailerOcenIndex = which;
							img_trailer_ocen
									.setImageResource(AppGlobals.OCEN_RESID_ARR[trailerOcenIndex]);
						}
					}).show();
			break;
		case R.id.img_license:
			// The slot is recorded before leaving the activity, so that onActivityResult can route
			// the cropped image to it.
			mPhotoType = TYPE_DRIVER_LICENSE;
			CropImage.startPickImageActivity(instance);
			break;
		case R.id.img_insurance:
			mPhotoType = TYPE_PROOF_INSURANCE;
			CropImage.startPickImageActivity(instance);
			break;
		case R.id.txt_mover_yn:{
			final String[] options = getResources().getStringArray(R.array.yn_options);
			new AlertDialog.Builder(instance).setItems(options,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							txt_mover_yn.setText(options[which]);
						}
					}).show();
			break;
			}
		case R.id.btn_submit:
			if (isValid()) {
				register();
			}
			break;
		default:
			break;
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// First stage: a successful pick starts the cropper. The crop result comes back to this
		// method under the crop request code.
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			Uri imageUri = CropImage.getPickImageResultUri(this, data);
			startCropImageActivity(imageUri);
		}

		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				// The name stays empty if mPhotoType matches neither slot constant.
				String fileName = "";
				if (mPhotoType == TYPE_DRIVER_LICENSE)
					fileName = ResourceUtil.getDriverLicenseFilePath();
				else if (mPhotoType == TYPE_PROOF_INSURANCE)
					fileName = ResourceUtil.getProofInsuranceFilePath();

				try {
					// The cropped image is decoded and written to the slot's fixed path before the
					// view or flag changes. As a result, a slot only counts as added once its file
					// exists for register to read.
					Bitmap bm = ResourceUtil.decodeUri(instance,
							result.getUri(), 256);
					if (bm != null) {
						ResourceUtil.saveBitmapToSdcard(bm, fileName);
						if (mPhotoType == TYPE_DRIVER_LICENSE) {
							// The old bitmap is recycled before the reference is replaced, so each
							// slot holds only one decoded image.
							if (mDriverLicenseBmp != null)
								mDriverLicenseBmp.recycle();
							mDriverLicenseBmp = bm;
							img_license.setImageDrawable(new BitmapDrawable(
									mDriverLicenseBmp));
							isDriverLicenseAdded = true;
						} else if (mPhotoType == TYPE_PROOF_INSURANCE) {
							if (mProofInsuranceBmp != null)
								mProofInsuranceBmp.recycle();
							mProofInsuranceBmp = bm;
							img_insurance.setImageDrawable(new BitmapDrawable(
									mProofInsuranceBmp));
							isProofInsuranceAdded = true;
						}
					} else
						Log.i(getString(R.string.app_name), "Bitmap is null");
				} catch (Exception ex) {
					// On any failure the added flag is left unchanged, so isValid still blocks
					// submission for that slot.
					ex.printStackTrace();
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				MessageUtil.showToast(instance, "Cropping failed: " + result.getError());
			}
		}

	}

	private void startCropImageActivity(Uri imageUri) {
		CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON)
				.setMultiTouchEnabled(true).start(this);
	}

	/**
	 * Validates input fields
	 * 
	 * @return true if every input is valid
	 */
	private boolean isValid() {
		// The checks run in order and stop at the first failure, so only one toast appears. For
		// example, an empty hitch size with no photos reports only the hitch message.
		boolean ret = false;
		// Trimming makes a hitch size of only spaces count as empty.
		String hitchSize = edt_hitch_size.getText().toString().trim();
		if (TextUtils.isEmpty(hitchSize))
			MessageUtil.showToast(instance, R.string.valid_No_hitch);
		else if (!isDriverLicenseAdded)
			MessageUtil.showToast(instance, R.string.valid_No_driver_license);
		else if (!isProofInsuranceAdded)
			MessageUtil.showToast(instance, R.string.valid_No_proof_insurance);
		else {
			ret = true;
		}
		return ret;
	}

	/**
	 * Try to register user with input values
	 */
	public void register() {
		// Save input values before calling register.
		mUser.truckOce = OCE_OPTIONS[truckOceIndex];
		// The value is stored as typed; the trim in isValid only affects the emptiness check.
		mUser.hitchSize = edt_hitch_size.getText().toString();
		mUser.trailerOcen = OCEN_OPTIONS[trailerOcenIndex];
		// Both files come from the paths that onActivityResult wrote, uploaded under fixed names.
		mUser.driverLicense = FileModel.createParseFile("driverLicense.jpg", ResourceUtil.getDriverLicenseFilePath());
		mUser.insurance = FileModel.createParseFile("insurance.jpg", ResourceUtil.getProofInsuranceFilePath());
		// Yes only when the label matches R.string.YES after trimming; any other label, including
		// the default, means no.
		if (txt_mover_yn.getText().toString().trim().equals(getString(R.string.YES))) 
			mUser.haveGoodsMover = true;
		else mUser.haveGoodsMover = false;
		mUser.moverState = edt_mover_state.getText().toString().trim();
		mUser.moverNumber = edt_mover_number.getText().toString().trim();
		mUser.otherLicense = edt_other_license.getText().toString();
		// The account is marked as a new truck owner regardless of any earlier value on the shared
		// model.
		mUser.type = UserModel.TYPE_TRUCK_OWNER;
		mUser.state = UserModel.TYPE_USER_NEW;

		// The progress dialog stays up until the registration callback hides it on either outcome.
		dlg_progress.show();
		UserModel.Register(mUser, new UserListener() {
			@Override
			public void done(ParseUser user, String error) {
				dlg_progress.hide();
				if (error == null) {
					// Save user info for auto sign in.
					AppPreference.setBool("SIGN_IN_AUTO", true);
					AppPreference.setStr("SIGN_IN_USERNAME", mUser.username);
					AppPreference.setStr("SIGN_IN_PASSWORD", mUser.password);
					// After opening BrowserActivity, each earlier screen that is still alive is
					// finished, so pressing back cannot return into sign-in or sign-up.
					startActivity(new Intent(instance, BrowserActivity.class));
					if (MainMenuActivity.instance != null)
						MainMenuActivity.instance.finish();
					if (LoginActivity.instance != null)
						LoginActivity.instance.finish();
					if (TOSignUpActivity.instance != null)
						TOSignUpActivity.instance.finish();
					if (CTSignUpActivity.instance != null)
						CTSignUpActivity.instance.finish();
					finish();
				} else {
					// On error the activity stays open for a retry; the model fields already
					// written are overwritten on the next submit.
					MessageUtil.showToast(instance, error, true);
				}
			}
		});
	}
}
