/*
 * Shows the local settings (radius, distance unit, time format, vibration, ringtone), reading each
 * from AppPreference into index fields when the view is built and letting the user change them
 * through list dialogs. Changes stay in the fields until save() writes them back to AppPreference.
 * Picking a radius or unit sets a flag that makes save() also send the settings to the server
 * through UserModel.UpdateSetting. That only happens while MainActivity.instance exists, which is
 * also the condition for showing the save button. onDetach stops any ringtone started as a preview
 * from the ringtone dialog.
 */
package com.belrilix.biddrivers.ui.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.activity.BaseActionBarActivity;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.util.MessageUtil;

public class SettingsFragment extends BaseFragment implements View.OnClickListener
{
	
	/**
	 * Static reference assigned in onCreateView to the fragment whose view was built most
	 * recently; nothing in this class sets it back to null.
	 */
	public static SettingsFragment instance=null;

	
	/**
	 * static constructor
	 * 
	 * @return instance.
	 */
	public static SettingsFragment newInstance()
	{
		SettingsFragment fragment = new SettingsFragment();
		return fragment;
	}
	

	
	/**
	 * Cast in onCreate, so the host activity must be a BaseActionBarActivity or the cast throws
	 * ClassCastException; the dialogs, toasts and progress dialog all use it.
	 */
	BaseActionBarActivity mActivity;

	
	 /**
	  * Called when the fragment is first created.
	  */
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	  super.onCreate(savedInstanceState);
	  mActivity=(BaseActionBarActivity)getActivity();
	 }
	 
	 // UI
	 TextView txt_radius;
	 TextView txt_unit;
	 TextView txt_time_format;
	 CheckBox chk_vibrate;
	 TextView txt_ringtone;
	 Button btn_save;

	 
	 /**
	  * Called to have the fragment draw its user interface.
	  */
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
	  instance=this;
	  mView=inflater.inflate(R.layout.fragment_settings, container,false);		
	  txt_radius= (TextView)mView.findViewById(R.id.txt_radius);
	  txt_unit= (TextView)mView.findViewById(R.id.txt_unit);
	  txt_time_format= (TextView)mView.findViewById(R.id.txt_time_format);
	  chk_vibrate= (CheckBox)mView.findViewById(R.id.chk_vibrate);
	  txt_ringtone= (TextView)mView.findViewById(R.id.txt_ringtone);
	  btn_save= (Button)mView.findViewById(R.id.btn_save);

	  
	  // Same condition save() checks before contacting the server, so the button only appears when
	  // a server update is possible.
	  if (MainActivity.instance!=null) {
		  btn_save.setVisibility(View.VISIBLE);
	  }
	  else{
		  btn_save.setVisibility(View.GONE);  
	  }
	  
	  
	  
	  // init with values
	  for (int i=0;i<AppConstant.RADIUS.length;i++){
		  // Compares the stored radius (50 when unset) with each RADIUS entry; if none matches,
		  // indexRadius keeps its current value, initially 0, so the first entry is shown.
		  if (AppConstant.RADIUS[i]==AppPreference.getInt("RADIUS", 50)) {
			  indexRadius=i;
		  }
	  }
	  txt_radius.setText(String.valueOf(AppConstant.RADIUS[indexRadius]));
	 
	  // The unit is stored as a position in unit_options, the same array the unit dialog lists, so
	  // stored indices and array order must stay in step.
	  indexUnit=AppPreference.getInt("RADIUS_UNIT", 0);
	  String[] values= getResources().getStringArray(R.array.unit_options);
	  txt_unit.setText(values[indexUnit]);
	  
	  indexTime=AppPreference.getInt("TIME_FORMAT", 0);
	  values= getResources().getStringArray(R.array.timeformat_options);
	  txt_time_format.setText(values[indexTime]);
	 
	  boolean isChecked= AppPreference.getBool("NOTIFICATION_VIBRATE", true);
	  chk_vibrate.setChecked(isChecked);
	  
	  // -1 means no ringtone was ever chosen and is shown as "Default"; any other value is a
	  // position in the list from AppGlobals.getRingtoneList, which the ringtone dialog also uses.
	  indexRingtone=AppPreference.getInt("NOTIFICATION_RINGTONE", -1);
	  if (indexRingtone==-1)
		  txt_ringtone.setText("Default");
	  else{
		  String ringtoneArr[]=AppGlobals.getRingtoneList(mActivity);
		  txt_ringtone.setText(ringtoneArr[indexRingtone]); 
	  }
		
	  
	  
	  
	  
	  // events
	  txt_radius.setOnClickListener(this);
	  txt_unit.setOnClickListener(this);
	  txt_time_format.setOnClickListener(this);
	  txt_ringtone.setOnClickListener(this);
	  btn_save.setOnClickListener(this);

	  return mView;
	 }
	 
	 @Override
	  public void onRefresh() {

	 }
	 
	 
	 //----------------------------------------------------------	
	 private int indexRadius=0;
	 private int indexUnit=0;
	 private int indexTime=0;
	 private int indexRingtone=0;
	 
	 /**
	  * Set when radius or unit is picked in a dialog, cleared by save() before the server call and
	  * set again if that call fails.
	  */
	 private boolean isServerDataChanged=false;
	 @Override
	 public void onClick(View v) {
		  switch (v.getId()) {

		  case R.id.btn_save:
			  save();
			  break;
			  
		  case R.id.txt_radius:
			    
				// Labels are built from RADIUS in the same order, so the dialog's which argument
				// is directly a RADIUS index.
				final String [] values= new String[AppConstant.RADIUS.length];
				for (int i=0;i<AppConstant.RADIUS.length;i++){
					values[i]=String.valueOf(AppConstant.RADIUS[i]);		
				}
				new AlertDialog.Builder(mActivity).setItems(values, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							  indexRadius=which;		
							  txt_radius.setText(values[indexRadius]);
							  //changed
							 	isServerDataChanged=true;		  
						 }
				 }).show();				
			  break;
			  
		  case R.id.txt_unit:
			  
				final String [] valuesUnit= getResources().getStringArray(R.array.unit_options);
				new AlertDialog.Builder(mActivity).setItems(valuesUnit, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							  indexUnit=which;		
							  txt_unit.setText(valuesUnit[indexUnit]);	
							  //changed
							 	isServerDataChanged=true;		  
						 }
				 }).show();				
			  break;
			  
		  case R.id.txt_time_format:
			  
				// Unlike radius and unit, picking a time format does not set isServerDataChanged,
				// so a change to it alone is saved locally only.
				final String [] valuesTime= getResources().getStringArray(R.array.timeformat_options);
				new AlertDialog.Builder(mActivity).setItems(valuesTime, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							  indexTime=which;		
							  txt_time_format.setText(valuesTime[indexTime]);	
						 }
				 }).show();				
			  break;
			  
		  case R.id.txt_ringtone:
			  
				final String ringtoneArr[]=AppGlobals.getRingtoneList(mActivity);

				new AlertDialog.Builder(mActivity).setItems(ringtoneArr, new DialogInterface.OnClickListener() {
						 public void onClick(DialogInterface dialog, int which) {
							 dialog.dismiss();
							  indexRingtone=which;		
							  txt_ringtone.setText(ringtoneArr[indexRingtone]);	    
							  // Plays the chosen ringtone as a preview; onDetach stops it if it is
							  // still playing.
							  AppGlobals.playNotificationRingtone(mActivity, indexRingtone);
						 }
				 }).show();				
			  break;
			  
		  default:
			  break;
		  }
	  }

	 
	 //----------------------------------------------
	 
	 public void save(){
		//save to local
		AppPreference.setInt("RADIUS", AppConstant.RADIUS[indexRadius]);
		// Radius is stored as the RADIUS value itself, while unit, time format and ringtone are
		// stored as indices; onCreateView reads each back the same way.
		AppPreference.setInt("RADIUS_UNIT", indexUnit);
		AppPreference.setInt("TIME_FORMAT", indexTime);
		AppPreference.setInt("NOTIFICATION_RINGTONE", indexRingtone);
		AppPreference.setBool("NOTIFICATION_VIBRATE", chk_vibrate.isChecked());

		// The server is updated only when MainActivity exists and the radius or unit changed. The
		// flag is cleared before the asynchronous call and set again when it fails, so the next tap
		// sends a failed change again.
		if (MainActivity.instance!=null && isServerDataChanged){
			isServerDataChanged=false;
		
			// Shown before the asynchronous update and hidden in the callback whether it succeeds
			// or fails.
			mActivity.dlg_progress.show();
			// save to server
			UserModel.UpdateSetting(new ExceptionListener() {			
				@Override
				public void done(String error) {
					mActivity.dlg_progress.hide();
					if (error==null){
						MessageUtil.showToast(mActivity, R.string.Saved);
					}else{
						isServerDataChanged=true;
						MessageUtil.showToast(mActivity, error);
					}			
				}
			});	
		}
		else{
			// With no server update needed, the local write above is the whole save, so success is
			// reported at once.
			MessageUtil.showToast(mActivity, R.string.Saved);
		}
	 }
	 
	 
	 //-------------------------------------------------
	 
	  @Override
	 public void onDetach() {
	  super.onDetach();
	  // Stops a ringtone preview that would otherwise keep playing after the fragment leaves its
	  // activity.
	  AppGlobals.stopNotificationRingtone();
	 }
	 

}
