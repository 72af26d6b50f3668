/*
 * Collects a truck owner's sign-up details (email, password, name, phone, an avatar, a truck photo
 * and a profile description) and passes them on as a UserModel to the truck-attribute step.
 * Picking a photo takes two round trips through the image cropper library. The click handler
 * records the target slot in mPhotoType; onActivityResult turns the pick into a crop request, then
 * saves the cropped bitmap to that slot's file path and marks the slot as added. The description
 * comes from a dialog. On Next, isValid checks every field, and the user is built with Parse files
 * read from the saved photo paths.
 */
package com.belrilix.biddrivers.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.FileModel;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.dialog.MyDialog;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.ResourceUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class TOSignUpActivity extends BaseActionBarActivity implements View.OnClickListener {
    /**
     * Used as the Context for dialogs, toasts, the picker and the intent to the next step.
     */
    public static TOSignUpActivity instance = null;
    /**
     * These are the values of mPhotoType, which the click handler assigns.
     */
    static final int TYPE_AVATAR = 0;
    static final int TYPE_TRUCK = 1;

    EditText edt_email;
    EditText edt_confirm_email;
    EditText edt_password;
    EditText edt_confirm_password;
    EditText edt_name;
    EditText edt_phone_number;
    MySquareImageView img_avatar;
    MySquareImageView img_truck;

    /**
     * Records which slot the next crop result belongs to. It is set just before the picker starts,
     * because the result arrives later in onActivityResult without any slot of its own.
     */
    int mPhotoType = TYPE_AVATAR;
    /**
     * Set only after a cropped bitmap was decoded and saved to disk. isValid requires both flags,
     * and they survive recreation through the saved state.
     */
    boolean isAvatarAdded = false;
    boolean isTruckPhotoAdded = false;

    /**
     * Preview bitmaps shown in the two image views. The previous one is recycled when a new crop
     * replaces it.
     */
    Bitmap mAvatarBmp = null;
    Bitmap mTruckPhotoBmp = null;
    /**
     * Stays null until the dialog's OK button accepts non-empty text. isValid rejects a null or
     * empty value.
     */
    String mProfileDesc = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;
        // Recreated while the picker or cropper was open: the slot being picked and the photos
        // already picked carry over.
        if (savedInstanceState != null) {
            mPhotoType = savedInstanceState.getInt("mPhotoType");
            isAvatarAdded = savedInstanceState.getBoolean("isAvatarAdded");
            isTruckPhotoAdded = savedInstanceState.getBoolean("isTruckPhotoAdded");
        }
        SetTitle(getString(R.string.have_truck) + " " + getString(R.string.Sign_up), -1);
        ShowActionBarIcons(true, R.id.action_back);
        setContentView(R.layout.activity_to_signup);

        edt_email = (EditText) findViewById(R.id.edt_email);
        edt_confirm_email = (EditText) findViewById(R.id.edt_confirm_email);
        edt_password = (EditText) findViewById(R.id.edt_password);
        edt_confirm_password = (EditText) findViewById(R.id.edt_confirm_password);
        edt_name = (EditText) findViewById(R.id.edt_name);
        edt_phone_number = (EditText) findViewById(R.id.edt_phone_number);
        img_avatar = (MySquareImageView) findViewById(R.id.img_avatar);
        img_avatar.setImageResource(R.drawable.btn_user_square);
        img_truck = (MySquareImageView) findViewById(R.id.img_truck);
        img_truck.setImageResource(R.drawable.btn_truck_square);

        img_avatar.setOnClickListener(this);
        img_truck.setOnClickListener(this);
        findViewById(R.id.btn_profile).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys match the reads in onCreate; a missing key would silently restore 0 or false.
        outState.putInt("mPhotoType", mPhotoType);
        outState.putBoolean("isAvatarAdded", isAvatarAdded);
        outState.putBoolean("isTruckPhotoAdded", isTruckPhotoAdded);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_next:
                if (isValid()) {
                    final UserModel user = new UserModel();
                    // The email doubles as the username; both come from the same trimmed field.
                    user.username = edt_email.getText().toString().trim();
                    user.email = edt_email.getText().toString().trim();
                    user.password = edt_password.getText().toString().trim();
                    user.fullName = edt_name.getText().toString().trim();
                    user.phoneNumber = edt_phone_number.getText().toString().trim();

                    // The photos are read from the files that onActivityResult wrote, not from the
                    // preview bitmaps, so each upload matches the last crop saved for its slot.
                    user.avatar = FileModel.createParseFile("avatar.jpg", ResourceUtil.getAvatarFilePath());
                    user.truckPhoto = FileModel.createParseFile("truckPhoto.jpg", ResourceUtil.getTruckPhotoFilePath());
                    user.description = mProfileDesc;

                    // The next step reads this static field, so it must be assigned before
                    // startActivity.
                    TOSignUpTruckAttrActivity.mUser = user;
                    startActivity(new Intent(instance, TOSignUpTruckAttrActivity.class));
                }
                break;
            case R.id.btn_profile:
                final MyDialog dialog = new MyDialog(instance);
                dialog.setContentView(R.layout.dialog_to_profile_desc);
                dialog.show();

                final EditText edt_desc = (EditText) dialog.findViewById(R.id.edt_desc);
                // Pre-fills the last accepted description, so reopening the dialog edits it. A
                // null value shows an empty field.
                edt_desc.setText(mProfileDesc);

                dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                dialog.findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String desc = edt_desc.getText().toString().trim();
                        // Blank or all-space text keeps the dialog open and leaves mProfileDesc
                        // unchanged. Cancel also leaves it unchanged.
                        if (TextUtils.isEmpty(desc)) {
                            MessageUtil.showToast(instance, R.string.valid_No_description);
                        } else {
                            dialog.dismiss();
                            mProfileDesc = desc;
                        }
                    }
                });
                break;
            case R.id.img_avatar:
                mPhotoType = TYPE_AVATAR;
                CropImage.startPickImageActivity(instance);
                break;
            case R.id.img_truck:
                mPhotoType = TYPE_TRUCK;
                CropImage.startPickImageActivity(instance);
                break;
        }
    }

    @Override
    @SuppressLint("NewApi")
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // First round trip: the chooser returned an image, and its URI goes straight to the
        // cropper. The crop comes back to this same method under the crop request code. A
        // cancelled pick does nothing.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);

            startCropImageActivity(imageUri);
        }

        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == Activity.RESULT_OK) {
                String fileName = "";
                // Chooses the file for the slot that was recorded when the picker was started.
                if (mPhotoType == TYPE_AVATAR) {
                    fileName = ResourceUtil.getAvatarFilePath();
                } else if (mPhotoType == TYPE_TRUCK) {
                    fileName = ResourceUtil.getTruckPhotoFilePath();
                }

                try {
                    // The bitmap is saved before the slot is marked added. If decoding or saving
                    // throws, the exception is only printed and the flag and preview stay as they
                    // were, so isValid still blocks.
                    final Bitmap bm = ResourceUtil.decodeUri(instance, result.getUri(), 256);
                    if (bm != null) {
                        ResourceUtil.saveBitmapToSdcard(bm, fileName);

                        if (mPhotoType == TYPE_AVATAR) {
                            // The old preview bitmap is recycled before the new one takes its
                            // place in the view.
                            if (mAvatarBmp != null)
                                mAvatarBmp.recycle();

                            mAvatarBmp = bm;
                            img_avatar.setImageDrawable(new BitmapDrawable(mAvatarBmp));
                            isAvatarAdded = true;
                        } else if (mPhotoType == TYPE_TRUCK) {
                            if (mTruckPhotoBmp != null)
                                mTruckPhotoBmp.recycle();

                            mTruckPhotoBmp = bm;
                            img_truck.setImageDrawable(new BitmapDrawable(mTruckPhotoBmp));
                            isTruckPhotoAdded = true;
                        }
                    } else {
                        Log.i(getString(R.string.app_name), "Bitmap is null");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                MessageUtil.showToast(instance, "Cropping failed: " + result.getError());
            }
        }
    }

    /**
     * Guidelines are on and multi-touch is enabled. The result returns to onActivityResult under
     * CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void startCropImageActivity(Uri imageUri) {
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON)
                .setMultiTouchEnabled(true)
                .start(this);
    }

    /**
     * Checks fields in a fixed order and stops at the first failure with a single toast. For
     * example, an empty email together with a missing avatar shows only the no-email message. All
     * text is trimmed first, so "pass " and "pass" count as matching passwords.
     */
    private boolean isValid() {
        String email = edt_email.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            MessageUtil.showToast(instance, R.string.valid_No_email);
            return false;
        }

        if (!CommonUtil.isValidEmail(email)) {
            MessageUtil.showToast(instance, R.string.valid_Invalid_email);
            return false;
        }

        String confirm_email = edt_confirm_email.getText().toString().trim();
        if (!email.equals(confirm_email)) {
            MessageUtil.showToast(instance, R.string.valid_Invalid_confirm_email);
            return false;
        }

        String password = edt_password.getText().toString().trim();
        if (TextUtils.isEmpty(password)) {
            MessageUtil.showToast(instance, R.string.valid_No_password);
            return false;
        }

        String confirm_password = edt_confirm_password.getText().toString().trim();
        if (!password.equals(confirm_password)) {
            MessageUtil.showToast(instance, R.string.valid_Invalid_password);
            return false;
        }

        String fullname = edt_name.getText().toString().trim();
        if (TextUtils.isEmpty(fullname)) {
            MessageUtil.showToast(instance, R.string.valid_No_fullname);
            return false;
        }

        String phoneNumber = edt_phone_number.getText().toString().trim();
        if (TextUtils.isEmpty(phoneNumber)) {
            MessageUtil.showToast(instance, R.string.valid_No_phone);
            return false;
        }

        // The two photo checks come after all text fields, so a missing photo is reported only
        // once the text fields are all valid.
        if (!isAvatarAdded) {
            MessageUtil.showToast(instance, R.string.valid_No_image_avatar);
            return false;
        }

        if (!isTruckPhotoAdded) {
            MessageUtil.showToast(instance, R.string.valid_No_image_truck);
            return false;
        }

        // Also catches a description never entered, since mProfileDesc starts as null.
        if (TextUtils.isEmpty(mProfileDesc)) {
            MessageUtil.showToast(instance, R.string.valid_No_description);
            return false;
        }

        return true;
    }
}
