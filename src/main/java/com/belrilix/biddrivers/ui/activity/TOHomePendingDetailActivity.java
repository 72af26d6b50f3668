/*
 * Shows a request the current user has bid on and lets them change the bid price or withdraw the
 * bid. getServerData loads the user's bid for this request into mBids and fills in the price and
 * last update time; if no bid comes back it sets isRemoved, which blocks submit. Submit either
 * withdraws the bid with doRemoveBid or saves a new price with doSaveBid. Withdrawing fetches the
 * request again, deletes the bid, moves the user from "biddedUser" to "rejectedUser", queues the
 * save with saveEventually, and refreshes the pending list if it exists. The static mRequestObj
 * must be set before launch.
 */
package com.belrilix.biddrivers.ui.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.ObjectListener;
import com.belrilix.biddrivers.model.BidModel;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.belrilix.biddrivers.ui.fragment.BaseFragment;
import com.belrilix.biddrivers.ui.fragment.TORequestCommonFragment;
import com.belrilix.biddrivers.util.DateTimeUtils;
import com.belrilix.biddrivers.util.MessageUtil;
import com.parse.DeleteCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;
import java.util.Locale;

public class TOHomePendingDetailActivity extends BaseActionBarActivity implements View.OnClickListener
{
	public static TOHomePendingDetailActivity instance = null;

	EditText			edt_price;
	CheckBox			chk_remove;
	TextView			txt_updated_at;
	/**
	 * Becomes true when the bid lookup returns a message, and from then on submit only shows the
	 * already-removed toast.
	 */
	boolean				isRemoved	= false;

	/**
	 * The user's bid record, which stays null until getServerData succeeds; both the remove and
	 * save paths act on it.
	 */
	ParseObject			mBids;

	public static ParseObject mRequestObj;

	@Override
	protected void onCreate ( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		instance = this;
		if( mRequestObj == null )
		{
			finish();
			return;
		}

		SetTitle( R.string.Delivery_Details, -1 );
		ShowActionBarIcons( true, R.id.action_back );
		setContentView( R.layout.activity_to_home_pending_detail );

		BaseFragment fragment = TORequestCommonFragment.newInstance( mRequestObj, 0 );
		if( fragment != null )
		{
			FragmentManager fragmentManager = getSupportFragmentManager();
			fragmentManager.beginTransaction().replace( R.id.common_fragment, fragment ).commit();
		}

		edt_price = (EditText) findViewById( R.id.edt_price );
		chk_remove = (CheckBox) findViewById( R.id.chk_remove );
		txt_updated_at = (TextView) findViewById( R.id.txt_updated_at );
		findViewById( R.id.btn_submit ).setOnClickListener( this );

		getServerData();
	}

	@Override
	public void onClick ( View v )
	{
		super.onClick( v );

		switch ( v.getId() )
		{
			case R.id.btn_submit:

				if( isRemoved )
				{
					MessageUtil.showToast( instance, R.string.valid_already_removed );
					break;
				}

				// A checked remove box wins over the price field.
				if( chk_remove.isChecked() )
				{
					doRemoveBid();
					break;
				}

				String price = edt_price.getText().toString().trim();
				// Only an empty price or a lone "." is refused here before saving.
				if( TextUtils.isEmpty( price ) || price.equals( "." ) )
				{
					MessageUtil.showToast( instance, R.string.valid_No_price );
					break;
				}

				doSaveBid();
				break;
		}
	}

	private void getServerData()
	{
		dlg_progress.show();

		BidModel.GetBidDetails( mRequestObj, ParseUser.getCurrentUser(), new ObjectListener()
		{
			@Override
			public void done ( ParseObject object, String msg )
			{
				dlg_progress.hide();

				if( msg == null )
				{
					mBids = object;

					BidModel bidModel = new BidModel();
					bidModel.parse( mBids );

					// Locale.ENGLISH makes the decimal separator a ".", so doSaveBid can read the
					// text back with Double.parseDouble; for example, 12.5 is shown as "12.50".
					edt_price.setText( String.format( Locale.ENGLISH, "%.02f", bidModel.price ) );
					txt_updated_at.setText( DateTimeUtils.dateToString( object.getUpdatedAt(), "yyyy MM dd, hh:mm aa" ) );

					// A successful load clears any earlier removed state.
					isRemoved = false;
				}
				else
				{
					isRemoved = true;
					MessageUtil.showToast( instance, msg, true );
				}
			}
		} );
	}

	private void doRemoveBid()
	{
		// mBids is null if the load failed or has not finished, so there is nothing to delete yet.
		if( mBids == null )
		{
			MessageUtil.showToast( instance, R.string.valid_No_bid );
		}
		else
		{
			dlg_progress.show();

			// The request is fetched again first so the list edits below start from the server's
			// current copy.
			mRequestObj.fetchInBackground( new GetCallback<ParseObject>()
			{
				@Override
				public void done ( ParseObject object, ParseException e )
				{
					if( object != null )
					{
						mRequestObj = object;

						mBids.deleteInBackground( new DeleteCallback()
						{
							@Override
							public void done ( ParseException e )
							{
								if( e == null )
								{
									// Taking the user out of biddedUser and putting them once into
									// rejectedUser leaves the request in the same state a reject
									// on the bid screen produces.
									List<ParseUser> biddedUser = mRequestObj.getList( "biddedUser" );
									biddedUser.remove( ParseUser.getCurrentUser() );
									mRequestObj.put( "biddedUser", biddedUser );

									List<ParseUser> rejectedUser = mRequestObj.getList( "rejectedUser" );
									rejectedUser.remove( ParseUser.getCurrentUser() );
									rejectedUser.add( ParseUser.getCurrentUser() );
									mRequestObj.put( "rejectedUser", rejectedUser );

									// saveEventually queues the save so Parse can retry it later
									// if the device is offline; the callback runs once that save
									// completes.
									mRequestObj.saveEventually( new SaveCallback()
									{
										@Override
										public void done ( ParseException e )
										{
											dlg_progress.hide();

											if( e == null )
											{
												MessageUtil.showToast( instance, R.string.Deleted );

												if( TOHomePendingListActivity.instance != null )
													TOHomePendingListActivity.instance.lst_requests.refresh();

												myBack();
											}
											else
											{
												MessageUtil.showToast( instance, ParseErrorHandler.handle( e ) );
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
					else
					{
						dlg_progress.hide();
						MessageUtil.showToast( instance, ParseErrorHandler.handle( e ) );
					}
				}
			} );
		}
	}

	private void doSaveBid()
	{
		dlg_progress.show();

		double price = Double.parseDouble( edt_price.getText().toString().trim() );
		// Only the price field of the existing bid is changed, and the record itself is kept.
		mBids.put( "price", price );
		mBids.saveInBackground( new SaveCallback()
		{
			@Override
			public void done ( ParseException e )
			{
				dlg_progress.hide();
				if( e == null )
				{
					MessageUtil.showToast( instance, R.string.Saved );
					// Unlike removal, a saved price does not refresh the pending list before going
					// back.
					myBack();
				}
				else
				{
					MessageUtil.showToast( instance, ParseErrorHandler.handle( e ), true );
				}
			}
		} );
	}
}
