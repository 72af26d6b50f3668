/*
 * Stores client reviews of truck users in the Parse "Review" class and reads them back. AddReview
 * creates a review from the signed-in client for one request and rates it good or bad. AddResponse
 * later fills in the reply on that same object, and DeleteReview removes it. GetReviewList lists a
 * truck user's reviews and GetReviewOfRequest finds the one for a request, while parse copies a
 * fetched object into this holder. Every call is asynchronous and reports through an optional
 * listener after ParseErrorHandler.handle.
 */
package com.belrilix.biddrivers.model;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.listener.ObjectListener;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

public class ReviewModel {

    /**
     * Stored values of the type field: AddReview writes 1 for a good review and 2 for a bad one,
     * and parse leaves type at 0 when the field is absent.
     */
    public static int TYPE_GOOD = 1;
    public static int TYPE_BAD = 2;
    public int type;
    public ParseUser clientUser;
    public ParseUser truckUser;
    public String message;
    public ParseObject request;
    public String response;

    // --------------------- Implement methods --------------------------

    public void parse(ParseObject data) {
        // A null object leaves the holder unchanged.
        if (data != null) {
            this.clientUser = data.getParseUser("clientUser");
            this.truckUser = data.getParseUser("truckUser");
            this.type = data.getInt("type");
            this.message = data.getString("message");
            this.request = data.getParseObject("request");
            this.response = data.getString("response");
        }
    }


    // --------------------- Cloud methods --------------------------
    public static void GetReviewList(ParseUser truckUser, final ObjectListListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Review");
        query.whereEqualTo("truckUser", truckUser);
        query.addDescendingOrder("createdAt");
        // Both users are included so reviews arrive with their users fetched, and the caller can
        // read their fields directly.
        query.include("clientUser");
        query.include("truckUser");
        // Newest first and capped at QUERY_FETCH_MAX_COUNT, so older reviews beyond the cap are
        // not returned.
        query.setLimit(ParseConstants.QUERY_FETCH_MAX_COUNT);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> objects, ParseException e) {
                if (listener != null) {
                    listener.done(objects, ParseErrorHandler.handle(e));
                }
            }
        });
    }


    public static void AddReview(ParseObject request, ParseUser truckUser, boolean isGood, String message, final ExceptionListener listener) {
        ParseObject obj = new ParseObject("Review");
        obj.put("request", request);
        // The reviewing client is always the signed-in user.
        obj.put("clientUser", ParseUser.getCurrentUser());
        obj.put("truckUser", truckUser);
        obj.put("type", isGood ? TYPE_GOOD : TYPE_BAD);
        obj.put("message", message);
        // Starts the reply as an empty string, so a review without a reply yet reads as "" rather
        // than as a missing field.
        obj.put("response", "");

        obj.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }


    public static void AddResponse(ParseObject review, String response, final ExceptionListener listener) {
        // Changes the passed object in place before saving, so the caller's copy already shows the
        // reply even if the save fails.
        review.put("response", response);
        review.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }

    public static void DeleteReview(ParseObject review, final ExceptionListener listener) {
        review.deleteInBackground(new DeleteCallback() {
            @Override
            public void done(ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }


    public static void GetReviewOfRequest(ParseObject request, final ObjectListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Review");
        query.whereEqualTo("request", request);
        // Only the first review for the request is returned. With no match Parse passes a null
        // object and an error, and both are forwarded.
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if (listener != null) {
                    listener.done(object, ParseErrorHandler.handle(e));
                }
            }
        });
    }

}
