/*
 * Builds the first half of a truck request: a photo, description, condition, weight, a who-loads
 * answer, whether a mover is needed, and either an immediate pickup or a from/to pickup window.
 * The photo goes through the CropImage pick-then-crop flow, and the result is saved to the avatar
 * file path that gotoNext later reads. Date and time pickers use the type constants to share the
 * timeFrom and timeTo fields. On Next, isValid checks the fields in a fixed order and stops at the
 * first failure. gotoNext then builds a TruckRequestModel, stores it in
 * CTLocationsActivity.mRequest and opens that screen.
 */
package com.belrilix.biddrivers.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.model.FileModel;
import com.belrilix.biddrivers.model.TruckRequestModel;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.belrilix.biddrivers.util.ResourceUtil;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class CTRequestAddActivity extends BaseActionBarActivity implements View.OnClickListener {
	/**
	 * Static so CTLocationsActivity can finish this screen after a successful submit; it is also
	 * the Context for pickers and toasts.
	 */
	public static CTRequestAddActivity	instance = null;

	MySquareImageView					img_avatar;
	RelativeLayout						layout_avatar;

	EditText							edt_description;
	EditText							edt_condition;
	EditText							edt_weight;
	EditText							edt_who_load;

	CheckBox							chk_mover;
	CheckBox							chk_unmover;
	CheckBox							chk_now;
	CheckBox							chk_time;
	TextView							txt_from_date;
	TextView							txt_from_hour;
	TextView							txt_to_date;
	TextView							txt_to_hour;

	/**
	 * Becomes true only after a cropped image has been decoded and saved; isValid refuses to
	 * continue without it.
	 */
	boolean								isPhotoAdded = false;
	/**
	 * The bitmap currently shown; it is recycled when a newer crop replaces it.
	 */
	Bitmap								mOrgBmp = null;

	/**
	 * FROM_DATE and FROM_HOUR both edit timeFrom, and TO_DATE and TO_HOUR both edit timeTo, so the
	 * date and hour pickers change parts of the same Date.
	 */
	public static final int				FROM_DATE = 0;
	public static final int				FROM_HOUR = 1;
	public static final int				TO_DATE = 2;
	public static final int				TO_HOUR = 3;

	/**
	 * Both stay null until a picker sets them, and checkDateTime dereferences both.
	 */
	Date								timeFrom = null;
	Date								timeTo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		SetTitle("Find a Truck", -1);
		ShowActionBarIcons(true, R.id.action_back);
		setContentView(R.layout.activity_ct_request_add);

		this.img_avatar = (MySquareImageView) this.findViewById(R.id.img_avatar);
		this.img_avatar.setImageResource(R.drawable.btn_truck_square);
		this.layout_avatar = (RelativeLayout) this.findViewById(R.id.layout_avatar);

		this.edt_description = (EditText) this.findViewById(R.id.edt_description);
		this.edt_condition = (EditText) this.findViewById(R.id.edt_condition);
		this.edt_weight = (EditText) this.findViewById(R.id.edt_weight);
		this.chk_mover = (CheckBox) this.findViewById(R.id.chk_mover);
		this.chk_unmover = (CheckBox) this.findViewById(R.id.chk_unmover);
		this.edt_who_load = (EditText) this.findViewById(R.id.edt_who_load);

		this.chk_now = (CheckBox) this.findViewById(R.id.chk_now);
		this.chk_time = (CheckBox) this.findViewById(R.id.chk_time);
		this.txt_from_date = (TextView) this.findViewById(R.id.txt_from_date);
		this.txt_from_hour = (TextView) this.findViewById(R.id.txt_from_hour);
		this.txt_to_date = (TextView) this.findViewById(R.id.txt_to_date);
		this.txt_to_hour = (TextView) this.findViewById(R.id.txt_to_hour);

		// Starts with "now" selected and the window fields disabled, and with no mover required.
		this.chk_now.setChecked(true);
		this.chk_time.setChecked(false);
		this.enableTimeView(false);

		this.chk_mover.setChecked(false);
		this.chk_unmover.setChecked(true);

		this.img_avatar.setOnClickListener(this);
		this.layout_avatar.setOnClickListener(this);

		this.chk_now.setOnClickListener(this);
		this.chk_time.setOnClickListener(this);
		this.chk_mover.setOnClickListener(this);
		this.chk_unmover.setOnClickListener(this);
		this.txt_from_date.setOnClickListener(this);
		this.txt_from_hour.setOnClickListener(this);
		this.txt_to_date.setOnClickListener(this);
		this.txt_to_hour.setOnClickListener(this);
		this.findViewById(R.id.btn_next).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		switch (v.getId()) {
		case R.id.btn_next:
			if (this.isValid()) {
				this.gotoNext();
			}
			break;

		case R.id.chk_now:
			// chk_now and chk_time act as a radio pair: clicking one sets the other to the
			// opposite state, so exactly one stays checked, and the window fields are enabled only
			// with chk_time.
			if (this.chk_now.isChecked()) {
				this.chk_time.setChecked(false);
				this.enableTimeView(false);
			} else {
				this.chk_time.setChecked(true);
				this.enableTimeView(true);
			}
			break;

		case R.id.chk_time:
			if (this.chk_time.isChecked()) {
				this.chk_now.setChecked(false);
				this.enableTimeView(true);
			} else {
				this.chk_now.setChecked(true);
				this.enableTimeView(false);
			}
			break;

		case R.id.chk_mover:
			// chk_mover and chk_unmover are kept opposite in the same way.
			if (this.chk_mover.isChecked()) {
				this.chk_unmover.setChecked(false);
			} else {
				this.chk_unmover.setChecked(true);
			}
			break;

		case R.id.chk_unmover:
			if (this.chk_unmover.isChecked()) {
				this.chk_mover.setChecked(false);
			} else {
				this.chk_mover.setChecked(true);
			}
			break;

		case R.id.img_avatar:
		case R.id.layout_avatar:
			CropImage.startPickImageActivity(this.instance);
			break;

		case R.id.txt_from_date:
			this.showDatePicker(FROM_DATE);
			break;

		case R.id.txt_from_hour:
			this.showTimePicker(FROM_HOUR);
			break;

		case R.id.txt_to_date:
			this.showDatePicker(TO_DATE);
			break;

		case R.id.txt_to_hour:
			this.showTimePicker(TO_HOUR);
			break;
		}
	}

	@Override
	@SuppressLint("NewApi")
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handling result of the image picker.
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Uri imageUri = CropImage.getPickImageResultUri(this, data);
			this.startCropImageActivity(imageUri);
			// handling the cropped image result
		} else if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == Activity.RESULT_OK) {
				// The cropped image is saved here, and gotoNext uploads the file from this same
				// path.
				String strFileName = ResourceUtil.getAvatarFilePath();

				try {
					Bitmap bm = ResourceUtil.decodeUri(this.instance, result.getUri(), 256);
					// When decoding returns null, the failure is only logged and isPhotoAdded
					// stays unchanged, so validation still asks for a photo.
					if (bm != null) {
						ResourceUtil.saveBitmapToSdcard(bm, strFileName);

						if (this.mOrgBmp != null) {
							// The old bitmap is recycled only after the new one has decoded and
							// been saved.
							this.mOrgBmp.recycle();
						}
						this.mOrgBmp = bm;
						this.img_avatar.setImageDrawable(new BitmapDrawable(this.mOrgBmp));
						this.layout_avatar.setVisibility(View.GONE);
						this.img_avatar.setVisibility(View.VISIBLE);
						this.isPhotoAdded = true;
					} else {
						Log.i(this.getString(R.string.app_name), "Bitmap is null");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					MessageUtil.showToast(this.instance, ex.getLocalizedMessage());
				}
			} else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
				MessageUtil.showToast(this.instance, "Cropping failed: " + result.getError());
			}
		}
	}

	/**
	 * Start crop image activity for the given image.
	 */
	private void startCropImageActivity(Uri imageUri) {
		// @formatter:off
		CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setMultiTouchEnabled(true).start(this);
		// @formatter:on
	}

	/**
	 * Each picker writes a whole Date taken from a Calendar seeded with the current value, so
	 * setting the hour keeps an earlier chosen day. Example: timeFrom is June 5 09:00, the hour
	 * picker returns 14:30, and timeFrom becomes June 5 14:30.
	 */
	private void setSelectedDate(int type, Date date) {
		switch (type) {
		case FROM_DATE:
			this.timeFrom = date;
			break;

		case FROM_HOUR:
			this.timeFrom = date;
			break;

		case TO_DATE:
			this.timeTo = date;
			break;

		case TO_HOUR:
			this.timeTo = date;
			break;
		}
	}

	/**
	 * Unknown types fall back to timeFrom.
	 */
	private Date getSelectedDate(int type) {
		Date timeTimp = null;
		switch (type) {
		case FROM_DATE:
			timeTimp = this.timeFrom;
			break;

		case FROM_HOUR:
			timeTimp = this.timeFrom;
			break;

		case TO_DATE:
			timeTimp = this.timeTo;
			break;

		case TO_HOUR:
			timeTimp = this.timeTo;
			break;

		default:
			timeTimp = this.timeFrom;
			break;
		}

		return timeTimp;
	}

	/**
	 * Unknown types fall back to the from-date view.
	 */
	private TextView getSelectedTextView(int type) {
		TextView tempTextView = null;
		switch (type) {
		case FROM_DATE:
			tempTextView = this.txt_from_date;
			break;

		case FROM_HOUR:
			tempTextView = this.txt_from_hour;
			break;

		case TO_DATE:
			tempTextView = this.txt_to_date;
			break;

		case TO_HOUR:
			tempTextView = this.txt_to_hour;
			break;

		default:
			tempTextView = this.txt_from_date;
			break;
		}

		return tempTextView;
	}

	private void showTimePicker(final int type) {
		// Seeded from the existing selection, or from now if there is none; the listener reuses
		// this Calendar, so fields the picker doesn't touch are kept.
		final Calendar cal = Calendar.getInstance();
		if (this.getSelectedDate(type) != null) {
			cal.setTime(this.getSelectedDate(type));
		}
		// The last argument false below gives a 12-hour dialog, which matches the "hh:mm aa"
		// display.
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int minutes = cal.get(Calendar.MINUTE);
		TimePickerDialog timePickerDialog = new TimePickerDialog(this.instance, new TimePickerDialog.OnTimeSetListener() {
			@Override
			public void onTimeSet(TimePicker view, int hours, int minutes) {
				cal.set(Calendar.HOUR_OF_DAY, hours);
				cal.set(Calendar.MINUTE, minutes);
				CTRequestAddActivity.this.setSelectedDate(type, cal.getTime());
				CTRequestAddActivity.this.getSelectedTextView(type).setText(
						DateTimeUtils.dateToString(CTRequestAddActivity.this.getSelectedDate(type), "hh:mm aa"));
			}
		}, hour, minutes, false);
		timePickerDialog.show();
	}

	private void showDatePicker(final int type) {
		final Calendar cal = Calendar.getInstance();
		if (this.getSelectedDate(type) != null) {
			cal.setTime(this.getSelectedDate(type));
		}

		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, as DatePickerDialog expects.
		int monthOfYear = cal.get(Calendar.MONTH);
		int dayOfMonth = cal.get(Calendar.DATE);

		DatePickerDialog datePickerDialog = new DatePickerDialog(this.instance, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				cal.set(Calendar.YEAR, year);
				cal.set(Calendar.MONTH, monthOfYear);
				cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

				CTRequestAddActivity.this.setSelectedDate(type, cal.getTime());
				CTRequestAddActivity.this.getSelectedTextView(type).setText(
						DateTimeUtils.dateToString(CTRequestAddActivity.this.getSelectedDate(type), "MMMM dd"));
			}
		}, year, monthOfYear, dayOfMonth);

		datePickerDialog.show();
	}

	/**
	 * Requires timeFrom and timeTo to be non-null, meaning both were set by a picker. Rules are
	 * checked in order, and the first broken one shows a toast and returns false.
	 */
	private boolean checkDateTime() {
		boolean rtn = true;

		long nowtime = Calendar.getInstance().getTime().getTime();
		// 345600000 ms = 4 days × 24 h × 3600 s × 1000 ms.
		long nexttime = nowtime + 345600000L; // after 4 days at the same time

		// check current date
		if (nowtime > this.timeFrom.getTime() || nowtime > this.timeTo.getTime()) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_Invalid_date_current);
			return rtn;
		}

		// check from and to against the latest allowed time
		if (this.timeFrom.getTime() > nexttime || this.timeTo.getTime() > nexttime) {
			rtn = false;
			@SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM/dd/yyyy");
			String dateString = simpleDateFormat.format(new Date(nexttime));

			MessageUtil.showToast(this.instance, String.format(this.getString(R.string.valid_Invalid_date_next), dateString));
			return rtn;
		}

		// check from and to("From" time must be less than the "To" time)
		if (this.timeFrom.getTime() >= this.timeTo.getTime()) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_Invalid_date_start_end);
			return rtn;
		}

		return rtn;
	}

	/**
	 * Checks run in a fixed order, and the first failure shows its toast and returns false. The
	 * window is checked only when chk_time is selected.
	 */
	private boolean isValid() {
		boolean rtn = true;

		if (!this.isPhotoAdded) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_No_image);
			return rtn;
		}

		String desc = this.edt_description.getText().toString().trim();
		if (TextUtils.isEmpty(desc)) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_No_description);
			return rtn;
		}

		String condition = this.edt_condition.getText().toString().trim();
		if (TextUtils.isEmpty(condition)) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_No_condition);
			return rtn;
		}

		String answer = this.edt_who_load.getText().toString().trim();
		if (TextUtils.isEmpty(answer)) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_No_answer);
			return rtn;
		}

		String weight = this.edt_weight.getText().toString().trim();
		if (TextUtils.isEmpty(weight)) {
			rtn = false;
			MessageUtil.showToast(this.instance, R.string.valid_No_weight);
			return rtn;
		}

		/////////// check date and time ////////////
		if (this.chk_time.isChecked()) {
			String from_date = this.txt_from_date.getText().toString().trim();
			if (TextUtils.isEmpty(from_date)) {
				rtn = false;
				MessageUtil.showToast(this.instance, R.string.valid_No_from_date);
				return rtn;
			}

			String from_hour = this.txt_from_hour.getText().toString().trim();
			if (TextUtils.isEmpty(from_hour)) {
				rtn = false;
				MessageUtil.showToast(this.instance, R.string.valid_No_from_time);
				return rtn;
			}

			String to_date = this.txt_to_date.getText().toString().trim();
			if (TextUtils.isEmpty(to_date)) {
				rtn = false;
				MessageUtil.showToast(this.instance, R.string.valid_No_to_date);
				return rtn;
			}

			String to_hour = this.txt_to_hour.getText().toString().trim();
			if (TextUtils.isEmpty(to_hour)) {
				rtn = false;
				MessageUtil.showToast(this.instance, R.string.valid_No_to_time);
				return rtn;
			}

			if (!this.checkDateTime()) {
				return false;
			}

		} // end check

		return rtn;
	}

	private void enableTimeView(boolean enable) {
		this.txt_from_date.setEnabled(enable);
		this.txt_from_hour.setEnabled(enable);
		this.txt_to_date.setEnabled(enable);
		this.txt_to_hour.setEnabled(enable);
	}

	private void gotoNext() {
		TruckRequestModel model = new TruckRequestModel();
		// isValid already requires a photo, so the saved avatar file is attached under the name
		// "avatar.jpg".
		if (this.isPhotoAdded) {
			model.image = FileModel.createParseFile("avatar.jpg", ResourceUtil.getAvatarFilePath());
		}
		model.description = this.edt_description.getText().toString().trim();
		model.condition = this.edt_condition.getText().toString().trim();
		model.weight = this.edt_weight.getText().toString().trim();
		model.whoLoad = this.edt_who_load.getText().toString();
		if (this.chk_mover.isChecked()) {
			model.requireMover = true;
		} else {
			model.requireMover = false;
		}

		// The window is copied only for a scheduled pickup; for "now" the model's times are left
		// unset.
		if (this.chk_now.isChecked()) {
			model.pickupNow = true;
		} else {
			model.pickupNow = false;
			model.pickupFromTime = this.timeFrom;
			model.pickupToTime = this.timeTo;
		}

		// go to next page.
		CTLocationsActivity.mRequest = model;
		this.startActivity(new Intent(this.instance, CTLocationsActivity.class));
	}
}
