/*
 * Lets the signed-in user view and edit the truck fields on their Parse user. These are a truck
 * photo, licence and insurance photos, two option choices, hitch size, goods-mover details and
 * other licences. onCreate fills the views from the current ParseUser through UserModel. Tapping a
 * photo records its slot in mPhotoType and opens the picker; the picked image goes through the
 * cropper and back to onActivityResult, which writes it to that slot's file and sets its flag.
 * Saving checks the hitch size, uploads the flagged files on a background task, then puts every
 * field on the user and saves it.
 */
package com.belrilix.biddrivers.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.FileModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.BaseTask;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.ResourceUtil;
import com.parse.ParseException;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

public class TOTruckAttrActivity extends BaseActionBarActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and used as the Context for dialogs, the picker, the cropper's decode and
	 * toasts.
	 */
	public static TOTruckAttrActivity instance = null;
	MySquareImageView img_truck;
	ImageView img_truck_oce;
	EditText edt_hitch_size;
	ImageView img_trailer_ocen;
	MySquareImageView img_license, img_insurance;
	
	TextView txt_mover_yn;
	EditText edt_mover_state,edt_mover_number, edt_other_licence;
	
	/**
	 * Loaded from resources in onCreate. truckOceIndex and trailerOcenIndex index into these
	 * arrays and also into the icon arrays in AppGlobals.
	 */
	String []OCE_OPTIONS;
	String []OCEN_OPTIONS;
	
	/**
	 * Slot codes only ever compared against mPhotoType, so any three distinct values work.
	 */
	final static int TYPE_TRUCK =100;
	final static int TYPE_DRIVER_LICENSE =200;
	final static int TYPE_PROOF_INSURANCE =300;
	/**
	 * Chooses which file, bitmap field, view and flag the next crop result goes to. onClick sets
	 * it before the picker opens, and it is kept across recreation.
	 */
	int mPhotoType =TYPE_TRUCK;
	
	/**
	 * Set only after a cropped image has been decoded and written to its file. save() uploads
	 * and puts only the flagged photos, so server values for the others stay untouched.
	 */
	boolean isTruckPhotoAdded =false;
	boolean isDriverLicenseAdded =false;
	boolean isProofInsuranceAdded =false;
	
	/**
	 * Bitmaps now shown for each slot. These are not kept across recreation; the cropped files on
	 * disk are what save() uploads.
	 */
	Bitmap mTruckPhotoBmp =null; 
	Bitmap mDriverLicenseBmp =null; 
	Bitmap mProofInsuranceBmp =null; 
	
	/**
	 * If the stored value matches no option, the index stays 0, so saving writes the first option.
	 */
	int truckOceIndex=0;
	int trailerOcenIndex=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// Recreated while the picker or cropper was open: the slot being picked and the photos
		// already picked carry over.
		if (savedInstanceState != null) {
			mPhotoType = savedInstanceState.getInt("mPhotoType");
			isTruckPhotoAdded = savedInstanceState.getBoolean("isTruckPhotoAdded");
			isDriverLicenseAdded = savedInstanceState.getBoolean("isDriverLicenseAdded");
			isProofInsuranceAdded = savedInstanceState.getBoolean("isProofInsuranceAdded");
		}
		SetTitle(R.string.truck_attr, -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_to_truck_attr);
		
		OCE_OPTIONS =getResources().getStringArray(R.array.oce_options);
		OCEN_OPTIONS =getResources().getStringArray(R.array.ocen_options);
		
		img_truck = (MySquareImageView)findViewById(R.id.img_truck);
		img_truck_oce = (ImageView)findViewById(R.id.img_truck_oce);
		edt_hitch_size = (EditText)findViewById(R.id.edt_hitch_size);
		img_trailer_ocen = (ImageView)findViewById(R.id.img_trailer_ocen);
		img_license = (MySquareImageView)findViewById(R.id.img_license);
		img_insurance = (MySquareImageView)findViewById(R.id.img_insurance);
		
		txt_mover_yn = (TextView)findViewById(R.id.txt_mover_yn);
		edt_mover_state = (EditText)findViewById(R.id.edt_mover_state);
		edt_mover_number = (EditText)findViewById(R.id.edt_mover_number);
		edt_other_licence = (EditText)findViewById(R.id.edt_other_licenses);
		
		//init profile
		final ParseUser userObj = ParseUser.getCurrentUser();
		if(userObj!=null){
			UserModel user = new UserModel();
			user.parse(userObj);
			
			img_truck.showImage(user.truckPhoto, 2);
			// Only the first three options are compared. The loop stops at the first match; with
			// no match the icon keeps its layout image.
			for(int i= 0; i < 3; i++){
				if(OCE_OPTIONS[i].equals(user.truckOce)){
					truckOceIndex = i;
					img_truck_oce.setImageResource(AppGlobals.OCE_RESID_ARR[truckOceIndex]);
					break;
				}
			}
			edt_hitch_size.setText(user.hitchSize);
			// Same lookup over the first four trailer options.
			for(int i= 0; i < 4; i++){
				if(OCEN_OPTIONS[i].equals(user.trailerOcen)){
					trailerOcenIndex = i;
					img_trailer_ocen.setImageResource(AppGlobals.OCEN_RESID_ARR[trailerOcenIndex]);
					break;
				}
			}
			img_license.showImage(user.driverLicense, 4);
			img_insurance.showImage(user.insurance, 5);
			edt_other_licence.setText(user.otherLicense);
			
			// The boolean is shown as the YES or NO string, and save() rebuilds it by comparing
			// this text with R.string.YES.
			txt_mover_yn.setText(user.haveGoodsMover? R.string.YES :R.string.NO);
			edt_mover_state.setText(user.moverState);
			edt_mover_number.setText(user.moverNumber);
		}
		
		img_truck.setOnClickListener(this);
		img_truck_oce.setOnClickListener(this);
		img_trailer_ocen.setOnClickListener(this);
		img_license.setOnClickListener(this);
		img_insurance.setOnClickListener(this);
		txt_mover_yn.setOnClickListener(this);
		
		findViewById(R.id.btn_save).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("mPhotoType", mPhotoType);
		outState.putBoolean("isTruckPhotoAdded", isTruckPhotoAdded);
		outState.putBoolean("isDriverLicenseAdded", isDriverLicenseAdded);
		outState.putBoolean("isProofInsuranceAdded", isProofInsuranceAdded);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch(v.getId()){
		case R.id.btn_save:
			// Only a non-empty hitch size lets save() run; isValid has already shown a toast
			// otherwise.
			if(isValid())
				save();
			break;
			
		case R.id.img_truck:
			mPhotoType = TYPE_TRUCK;
			CropImage.startPickImageActivity(instance);
			break;
			
		case R.id.img_truck_oce:
			new AlertDialog.Builder(instance)
			.setSingleChoiceItems(OCE_OPTIONS, truckOceIndex, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        truckOceIndex = which;
			        img_truck_oce.setImageResource(AppGlobals.OCE_RESID_ARR[truckOceIndex]);
			    }
			}).show();
			
			break;
			
		case R.id.img_trailer_ocen:
			new AlertDialog.Builder(instance)
			.setSingleChoiceItems(OCEN_OPTIONS, trailerOcenIndex, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        trailerOcenIndex = which;
			        img_trailer_ocen.setImageResource(AppGlobals.OCEN_RESID_ARR[trailerOcenIndex]);
			    }
			}).show();
			
			break;
			
		case R.id.img_license:
			mPhotoType = TYPE_DRIVER_LICENSE;
			CropImage.startPickImageActivity(instance);
			break;
			
		case R.id.img_insurance:
			mPhotoType = TYPE_PROOF_INSURANCE;
			CropImage.startPickImageActivity(instance);
			break;
			
		case R.id.txt_mover_yn:
			// The chosen text is written straight into the view. save() treats any text other than
			// the YES string as false, so this array's wording must match R.string.YES.
			final String []options = getResources().getStringArray(R.array.yn_options);
			new AlertDialog.Builder(instance)
			.setItems(options, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int which) {
			        dialog.dismiss();
			        txt_mover_yn.setText(options[which]);
			    }
			}).show();
			break;
		}
	}
	
	@SuppressLint("NewApi")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picker's result starts the cropper. The cropper's result comes back here under its
		// own request code and is handled below.
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Uri imageUri = CropImage.getPickImageResultUri(this, data);
			startCropImageActivity(imageUri);
        }
		
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				// The path depends on mPhotoType, and save() later uploads from this same
				// path.
				String fileName = "";
				if(mPhotoType ==TYPE_TRUCK) fileName =ResourceUtil.getTruckPhotoFilePath();
				else if(mPhotoType ==TYPE_DRIVER_LICENSE) fileName =ResourceUtil.getDriverLicenseFilePath();
				else if(mPhotoType ==TYPE_PROOF_INSURANCE) fileName =ResourceUtil.getProofInsuranceFilePath();
				
			    try{
			    	Bitmap bm =ResourceUtil.decodeUri(instance, result.getUri(), 256);
			    	if(bm!=null){
			    		// The file is written before the flag is set. If decoding or writing
			    		// throws, the catch runs and the flag stays as it was.
			    		ResourceUtil.saveBitmapToSdcard(bm, fileName);
			    		if(mPhotoType ==TYPE_TRUCK){
				    		// The slot's previous bitmap is recycled before it is replaced, so
				    		// only one bitmap per slot is held.
				    		if(mTruckPhotoBmp!=null) mTruckPhotoBmp.recycle();
			    			mTruckPhotoBmp=bm;
				    		img_truck.setImageDrawable(new BitmapDrawable(mTruckPhotoBmp));
				    		isTruckPhotoAdded =true;
				    	}
			    		else if(mPhotoType ==TYPE_DRIVER_LICENSE){
				    		if(mDriverLicenseBmp!=null) mDriverLicenseBmp.recycle();
			    			mDriverLicenseBmp=bm;
				    		img_license.setImageDrawable(new BitmapDrawable(mDriverLicenseBmp));
				    		isDriverLicenseAdded =true;
			    		}
			    		else if(mPhotoType ==TYPE_PROOF_INSURANCE){
				    		if(mProofInsuranceBmp!=null) mProofInsuranceBmp.recycle();
			    			mProofInsuranceBmp=bm;
				    		img_insurance.setImageDrawable(new BitmapDrawable(mProofInsuranceBmp));
				    		isProofInsuranceAdded =true;
			    		}
			    	}
			    	else
			    		Log.i(getString(R.string.app_name), "Bitmap is null");
			    	
			    } catch (Exception ex) {
			    	// Any failure while decoding or writing is reported as a toast, and the user
			    	// can pick again.
			    	ex.printStackTrace();
			    	MessageUtil.showToast(instance, ex.getLocalizedMessage());
			    }
			} 
			else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
			    MessageUtil.showToast(instance, "Cropping failed: " + result.getError());
			}
		}
	}

	/**
	 * The result returns to onActivityResult with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
	 */
	private void startCropImageActivity(Uri imageUri) {
		CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON)
                 .setMultiTouchEnabled(true)
                 .start(this);
	}
	
	/**
	 * Only the hitch size is required. Every other field may be left empty.
	 */
	private boolean isValid(){
		boolean valid =true;
		
		//check hitch_size
		String hitchSize =edt_hitch_size.getText().toString().trim();
		if(TextUtils.isEmpty(hitchSize)){
			MessageUtil.showToast(instance, R.string.valid_No_hitch);
			valid =false;
		}
		return valid;
	}
	
	public void save(){
		// Hidden in the save callback at the end of save().
		dlg_progress.show();
		
		// Serves only as a holder for the new ParseFile objects; unflagged file fields stay unset.
		final UserModel model = new UserModel();
		if(isTruckPhotoAdded) model.truckPhoto = FileModel.createParseFile("truckPhoto.jpg", ResourceUtil.getTruckPhotoFilePath());
		if(isDriverLicenseAdded) model.driverLicense = FileModel.createParseFile("driverLicense.jpg", ResourceUtil.getDriverLicenseFilePath());
		if(isProofInsuranceAdded) model.insurance = FileModel.createParseFile("insurance.jpg", ResourceUtil.getProofInsuranceFilePath());
		
		BaseTask.run(new BaseTask.TaskListener() {
			@Override
			public void onTaskPrepare(int taskId, Object data) {
			}
			@Override
			public Object onTaskRunning(int taskId, Object data) {
				// Each upload has its own try, so one failure does not stop the others. Errors are
				// dropped, and onTaskResult still runs.
				try{
					if(isTruckPhotoAdded) model.truckPhoto.save();
				}catch(Exception ex){}
				try{
					if(isDriverLicenseAdded) model.driverLicense.save();
				}catch(Exception ex){}
				try{
					if(isProofInsuranceAdded) model.insurance.save();
				}catch(Exception ex){}
				return null;
			}
			@Override
			public void onTaskProgress(int taskId, Object... values) {
			}
			@Override
			public void onTaskCancelled(int taskId) {
			}
			@Override
			public void onTaskResult(int taskId, Object result) {
				// Runs after the uploads finish. Each option is stored as its text, not its index,
				// which matches how onCreate looks it up. The hitch size and other licences are
				// saved untrimmed, while the mover fields are trimmed.
				final ParseUser userObj = ParseUser.getCurrentUser();
				if(isTruckPhotoAdded) userObj.put("truckPhoto", model.truckPhoto);
				userObj.put("truckOce", OCE_OPTIONS[truckOceIndex]);
				userObj.put("hitchSize", edt_hitch_size.getText().toString());
				userObj.put("trailerOcen", OCEN_OPTIONS[trailerOcenIndex]);
				if(isDriverLicenseAdded) userObj.put("driverLicense", model.driverLicense);
				if(isProofInsuranceAdded) userObj.put("insurance", model.insurance);
				if(txt_mover_yn.getText().toString().trim().equals(getString(R.string.YES)))
					userObj.put("haveGoodsMover", true);
				else
					userObj.put("haveGoodsMover", false);
				
				userObj.put("moverState", edt_mover_state.getText().toString().trim());
				userObj.put("moverNumber", edt_mover_number.getText().toString().trim());
				userObj.put("otherLicense", edt_other_licence.getText().toString());
				
				userObj.saveInBackground(new SaveCallback() {
					@Override
					public void done(ParseException e) {
						// On success the screen closes. On failure it stays open with the flags
						// still set, so saving again uploads the photos again.
						dlg_progress.hide();
						if(e==null){
							MessageUtil.showToast(instance, R.string.Saved);
							myBack();
						}
						else
							MessageUtil.showToast(instance, ParseErrorHandler.handle(e), true);
					}
				});
			}
			
		});
		
	}
}
