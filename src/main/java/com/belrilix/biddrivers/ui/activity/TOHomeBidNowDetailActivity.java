/*
 * Shows one delivery request and lets an approved user either reject it or bid a price on it, with
 * the request shown through TORequestCommonFragment. Submit checks approval and then takes one of
 * two paths: doReject, or price validation followed by checkAccount. checkAccount looks up the
 * user's Stripe account off the main thread; a successful lookup leads to doBid, and a failure
 * leads to a dialog that opens BrowserActivity. Both doReject and doBid fetch the request again,
 * put the current user into a list field ("rejectedUser" or "biddedUser"), save it, refresh the
 * list screen if it exists, and go back. The static mRequestObj must be set before launch.
 */
package com.belrilix.biddrivers.ui.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.BidModel;
import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.model.UserModel;
import com.belrilix.biddrivers.ui.fragment.BaseFragment;
import com.belrilix.biddrivers.ui.fragment.TORequestCommonFragment;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.stripe.Stripe;
import com.stripe.model.Account;

import java.util.List;

import org.json.JSONObject;

public class TOHomeBidNowDetailActivity extends BaseActionBarActivity implements View.OnClickListener
{
	public static TOHomeBidNowDetailActivity instance = null;

	EditText			edt_price;
	CheckBox			chk_reject;
	
	public static ParseObject mRequestObj;
	
	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		instance = this;
		// Without a request there is nothing to show, so the screen closes before any layout or
		// views are set up.
		if( mRequestObj == null )
		{
			finish();
			return;
		}

		SetTitle( "Bid Details", -1 );
		ShowActionBarIcons( true, R.id.action_back );
		
		setContentView( R.layout.activity_to_home_bid_now_detail );
		
		BaseFragment fragment = TORequestCommonFragment.newInstance( mRequestObj, 0 );
		if( fragment != null )
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace( R.id.common_fragment, fragment ).commit();
		}
		
		edt_price = (EditText) findViewById( R.id.edt_price );
		chk_reject = (CheckBox) findViewById( R.id.chk_reject );
		findViewById( R.id.btn_submit ).setOnClickListener( this );
		findViewById( R.id.btn_preview ).setOnClickListener( this );
		
	}
	
	@Override
	public void onClick ( View v )
	{
		super.onClick( v );

		switch ( v.getId() )
		{
			case R.id.btn_submit:
				
				// The approval check comes before the reject checkbox, so a user who is not
				// approved can neither bid nor reject.
				if( ParseUser.getCurrentUser().getInt( "state" ) != UserModel.TYPE_USER_APPROVE )
				{
					MessageUtil.showToast( instance, R.string.msg_profile_no_approved );
					break;
				}
				
				// A checked reject box wins over the price, and the price field is not read at
				// all.
				if( chk_reject.isChecked() )
				{
					doReject();
					break;
				}
				
				String price = edt_price.getText().toString().trim();
				// A lone "." is not a number that Double.valueOf can read, so it is treated like
				// an empty price.
				if( TextUtils.isEmpty( price) || price.equals( "." ) )
				{
					MessageUtil.showToast( instance, R.string.valid_No_price );
					break;
				}
				else if(Double.valueOf( price ) < 5)
				{
					// Amounts below 5 are refused, so "4.99" shows the short-amount toast while
					// "5" moves on to the account check.
					MessageUtil.showToast( instance, R.string.valid_invalid_bid_amount_short );
					break;
				}
				else
				{
					checkAccount();
				}
				
				break;
			case R.id.btn_preview:
				
				// The request is handed on through the preview screen's static field, the same way
				// this screen receives it.
				PreviewMapActivity.mRequestObj = mRequestObj;
				startActivity( new Intent( instance, PreviewMapActivity.class ) );

				break;
		}
	}

	private void doReject()
	{
		dlg_progress.show();
		
		// The request is fetched again so the rejectedUser list is edited against the latest
		// server copy, not a stale local one.
		mRequestObj.fetchInBackground( new GetCallback<ParseObject>()
		{
			@Override
			public void done ( ParseObject object, ParseException e )
			{
				if( object != null )
				{
					mRequestObj = object;
					
					List<ParseUser> rejectedUser = mRequestObj.getList( "rejectedUser" );
					// Removing the user before adding them means a repeated reject does not append
					// a second copy.
					rejectedUser.remove( ParseUser.getCurrentUser() );
					rejectedUser.add( ParseUser.getCurrentUser() );
					mRequestObj.put( "rejectedUser", rejectedUser );
					
					mRequestObj.saveInBackground( new SaveCallback()
					{
						@Override
						public void done ( ParseException e )
						{
							dlg_progress.hide();
							
							if( e == null )
							{
								MessageUtil.showToast( instance, R.string.Rejected );
								
								// The list screen's static instance may be null, so the refresh
								// only runs when that screen exists.
								if( TOHomeBidNowListActivity.instance != null )
									TOHomeBidNowListActivity.instance.lst_requests.refresh();
								
								myBack();
							}
							else
							{
								MessageUtil.showToast( instance, e.getMessage(), true );
							}
						}
					} );
				}
				else
				{
					dlg_progress.hide();
					MessageUtil.showToast( instance, ParseErrorHandler.handle( e ) );
				}
			}
		} );
	}
	

	public void checkAccount(){

		dlg_progress.show();

		// Account.retrieve makes a network request, so it runs in doInBackground, and
		// onPostExecute handles the result back on the UI thread.
		AsyncTask<String, String, String> dl_task = new AsyncTask<String, String, String>()
		{
			Account account;
			@Override
			protected String doInBackground( String... params )
			{
				// The result stays "success" unless an exception is thrown. Only whether the
				// lookup succeeds decides the next step, not the contents of the account.
				String result = "success";
				try
				{
					Stripe.apiKey = "YOUR_STRIPE_SECRET_KEY";

					// Any exception from looking up this stored id sends the user to the connect
					// dialog instead of bidding.
					String accountID = ParseUser.getCurrentUser().getString( "accountId" );
					account = Account.retrieve(accountID,null);

				}
				catch ( Exception e )
				{
					result = e.toString();
				}
				return result;
			}

			@Override
			protected void onPostExecute( String result )
			{
				dlg_progress.hide();
				if( result.equals( "success" ) )
				{
					doBid();

				}
				else
				{
					showConfirmDialog();
				}
			}
		};

		dl_task.execute();
	}

	private void showConfirmDialog()
	{
		// Next shows the progress dialog and opens BrowserActivity; Cancel only closes the dialog.
		new AlertDialog.Builder( instance ).setTitle( R.string.Confirm ).setMessage( R.string.msg_confirm_connect ).setPositiveButton( R.string.Next, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick ( DialogInterface dialog, int which )
			{
				dlg_progress.show();
				startActivity( new Intent( instance, BrowserActivity.class ));
			}
		} ).setNegativeButton( R.string.CANCEL, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick ( DialogInterface dialog, int which )
			{
			}
		} ).show();
	}

	private void doBid()
	{
		dlg_progress.show();
		
		mRequestObj.fetchInBackground( new GetCallback<ParseObject>()
		{
			@Override
			public void done ( ParseObject object, ParseException e )
			{
				if( object != null )
				{
					mRequestObj = object;
					
					// The price is parsed again from the field at this point; it was already
					// checked for being empty, a lone "." or below 5 in onClick.
					BidModel bidModel = new BidModel();
					bidModel.request = mRequestObj;
					bidModel.price = Double.parseDouble( edt_price.getText().toString().trim() );
					
					// The bid record is created first, and the request's biddedUser list is
					// updated only when creation reports no message.
					BidModel.Create( bidModel, new ExceptionListener()
					{
						@Override
						public void done ( String msg )
						{
							if( msg == null )
							{
								List<ParseUser> biddedUser = mRequestObj.getList( "biddedUser" );
								biddedUser.remove( ParseUser.getCurrentUser() );
								biddedUser.add( ParseUser.getCurrentUser() );
								mRequestObj.put( "biddedUser", biddedUser );
								
								mRequestObj.saveInBackground( new SaveCallback()
								{
									@Override
									public void done ( ParseException e )
									{
										dlg_progress.hide();
										
										if( e == null )
										{
											//send notification
											JSONObject data = new JSONObject();
											try
											{
												data.put( "request", mRequestObj.getObjectId() );
											}
											catch ( Exception e1 )
											{
												e1.printStackTrace();
											}
											
											// The notification text fills the noti_added_bid
											// format with the current user's fullName.
											String message = String.format( getString( R.string.noti_added_bid ), ParseUser.getCurrentUser().get( "fullName" ) );
											// The listener shows the toast, refreshes the list and
											// goes back without checking msg, so "Added" appears
											// whatever the notification result.
											NotificationModel.Create( mRequestObj.getParseUser( "owner" ), NotificationModel.TYPE_TO_ADDED_BID, message, mRequestObj, null, new ExceptionListener()
											{
												@Override
												public void done ( String msg )
												{
													MessageUtil.showToast( instance, R.string.Added );
													
													if( TOHomeBidNowListActivity.instance != null )
														TOHomeBidNowListActivity.instance.lst_requests.refresh();
													
													myBack();
												}
											} );
										}
										else
										{
											MessageUtil.showToast( instance, e.getMessage(), true );
										}
									}
								});
							}
							else
							{
								dlg_progress.hide();
								MessageUtil.showToast( instance, msg, true );
							}
						}
					} );
				}
				else
				{
					dlg_progress.hide();
					MessageUtil.showToast( instance, ParseErrorHandler.handle( e ) );
				}
			}
		} );
	}
}
