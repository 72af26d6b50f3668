/*
 * Shows the customer behind a delivery request, taken from the static mRequestObj that the opening
 * screen must set before this activity starts. onCreate reads the request's "owner" user to fill
 * the avatar, name, phone and email, and then fills the request's own image and description.
 * Tapping the phone or email text passes the shown value to the CommonUtil call or email helper,
 * or shows a toast when that text is blank. When mRequestObj is null the views stay empty and no
 * tap listeners are attached.
 */
package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.ui.view.MySquareImageView;
import com.belrilix.biddrivers.util.CommonUtil;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class TOCustomerProfileActivity extends BaseActionBarActivity implements View.OnClickListener
{
	/**
	 * Holds the most recently created screen and serves as the Context for the toasts and helpers
	 * in the tap listeners.
	 */
	public static TOCustomerProfileActivity instance = null;

	MySquareImageView	img_avatar, img_request;
	TextView txt_name, txt_phone, txt_email;
	TextView txt_desc;
	
	/**
	 * Set by the caller before startActivity and read only once, in onCreate.
	 */
	public static ParseObject mRequestObj;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		instance = this;

		SetTitle( R.string.Customer, -1 );
		ShowActionBarIcons( true, R.id.action_back );

		setContentView( R.layout.activity_to_customer_profile );

		img_avatar = (MySquareImageView) findViewById( R.id.img_avatar );
		txt_name = (TextView) findViewById( R.id.txt_name );
		txt_phone = (TextView) findViewById( R.id.txt_phone );
		txt_email = (TextView) findViewById( R.id.txt_email );
		
		img_request = (MySquareImageView) findViewById( R.id.img_request );
		txt_desc = (TextView) findViewById( R.id.txt_desc );
		
		if( mRequestObj != null )
		{
			// The owner user supplies every contact field, and its username is shown as the email
			// address.
			ParseUser userObj = mRequestObj.getParseUser( "owner" );
			
			img_avatar.showImage( userObj.getParseFile( "avatar" ), 1 );
			txt_name.setText( userObj.getString( "fullName" ) );
			txt_phone.setText( userObj.getString( "phoneNumber" ) );
			txt_email.setText( userObj.getUsername() );
			
			img_request.showImage( mRequestObj.getParseFile( "image" ), 2 );
			txt_desc.setText( mRequestObj.getString( "description" ) );
			
			txt_phone.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick ( View v )
				{
					// The listener reads back the displayed text, not the user object, so after
					// trimming a phone value made only of spaces counts as empty.
					String phoneNum = txt_phone.getText().toString().trim();
					if( !TextUtils.isEmpty( phoneNum ) )
					{
						CommonUtil.CallPhone( instance, phoneNum );
					}
					else
					{
						MessageUtil.showToast( instance, R.string.valid_No_phone );
					}
				}
			} );
			
			txt_email.setOnClickListener( new View.OnClickListener()
			{
				@Override
				public void onClick ( View v )
				{
					String email = txt_email.getText().toString().trim();
					if( !TextUtils.isEmpty( email) )
					{
						ArrayList<String> toArr = new ArrayList<String>();
						toArr.add( email );
						// The message goes to a one-recipient list, with two empty strings and
						// null for the remaining arguments.
						CommonUtil.SendEmail( instance, toArr, "", "", null );
					}
					else
					{
						MessageUtil.showToast( instance, R.string.valid_No_email );
					}
				}
			} );
		}
	}

}
