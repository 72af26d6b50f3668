/*
 * Works with the Bids table on Parse. The instance is a plain holder of bidder, request and price
 * that parse fills from a fetched row. The static calls create a bid as the signed-in user or
 * query bids, and each runs in the background. Each call hands its result to the given listener,
 * with the Parse error turned into text by ParseErrorHandler, so errMsg is null on success. A null
 * listener means the result is dropped.
 */
package com.belrilix.biddrivers.model;

import static com.belrilix.biddrivers.model.ParseConstants.*;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.listener.ObjectListener;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class BidModel {

	public ParseUser owner;
	public ParseObject request;
	public double price = 0;

	public BidModel() {
	}

	/**
	 * A null row leaves the fields unchanged. A missing column gives a null user or row, and
	 * getDouble gives 0 for a missing price.
	 */
	public void parse(ParseObject object) {
		if (object != null) {
			this.owner = object.getParseUser(KEY_OWNER);
			this.request = object.getParseObject(KEY_REQUEST);
			this.price = object.getDouble(KEY_PRICE);
		}
	}

	/**
	 * The owner is always the signed-in user; record.owner is never read. record itself must not
	 * be null.
	 */
	public static void Create(BidModel record, final ExceptionListener listener) {

		ParseObject object = new ParseObject(TBL_BIDS);

		object.put(KEY_OWNER, ParseUser.getCurrentUser());
		object.put(KEY_REQUEST, record.request);
		object.put(KEY_PRICE, record.price);

		object.saveInBackground(new SaveCallback() {

			@Override
			public void done(ParseException pe) {
				if (listener != null) {
					listener.done(ParseErrorHandler.handle(pe));
				}
			}
		});

	}

	/**
	 * Finds the bid that one user placed on one request. include makes the request and owner come
	 * back filled in rather than as bare pointers. When no row matches, Parse reports
	 * OBJECT_NOT_FOUND, so the listener gets a null row and that error's message.
	 */
	public static void GetBidDetails(final ParseObject requestObj,
			final ParseUser userObj, final ObjectListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(TBL_BIDS);
		query.whereEqualTo(KEY_REQUEST, requestObj);
		query.whereEqualTo(KEY_OWNER, userObj);
		query.include(KEY_REQUEST);
		query.include(KEY_OWNER);
		query.getFirstInBackground(new GetCallback<ParseObject>() {

			@Override
			public void done(ParseObject object, ParseException pe) {
				if (listener != null) {
					listener.done(object, ParseErrorHandler.handle(pe));
				}
			}
		});
	}


	/**
	 * Returns bids on one request, newest first, capped at QUERY_FETCH_MAX_COUNT (1000) rows. A
	 * request with no bids gives an empty list and a null error.
	 */
	public static void GetBidsList(final ParseObject requestObj, final ObjectListListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(TBL_BIDS);

		query.whereEqualTo(KEY_REQUEST, requestObj);

		query.addDescendingOrder(KEY_CREATED_AT);
		query.include(KEY_REQUEST);
		query.include(KEY_OWNER);
		query.setLimit(QUERY_FETCH_MAX_COUNT);

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> objList, ParseException pe) {
				if (listener != null) {
					listener.done(objList, ParseErrorHandler.handle(pe));
				}
			}
		});

	}

    /**
     * Returns bids from all users on all requests, newest first and capped at 1000. Owner and
     * request are not included, so they arrive as unfetched pointers.
     */
    public static void GetAllBidsList(final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(TBL_BIDS);

        query.addDescendingOrder(KEY_CREATED_AT);
        query.setLimit(QUERY_FETCH_MAX_COUNT);

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> objList, ParseException pe) {
                if (listener != null) {
                    listener.done(objList, ParseErrorHandler.handle(pe));
                }
            }
        });

    }
}
