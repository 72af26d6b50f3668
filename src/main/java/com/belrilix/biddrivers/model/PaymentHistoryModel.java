/*
 * Holds one payment record between an owner and a truck user and moves it to and from the Parse
 * "PaymentHistory" class. parse copies a fetched object's fields into this holder, Add writes a
 * holder out as a new object, and UpdateCaptured later sets isCaptured to true on the record tied
 * to a given request. Both cloud calls run asynchronously and report only an exception, first
 * passed through ParseErrorHandler.handle, to an optional listener.
 */
package com.belrilix.biddrivers.model;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

public class PaymentHistoryModel {
    public ParseUser owner;
    public ParseUser truckUser;
    public double amount;
    public ParseObject request;

    public String description;
    /**
     * UpdateCaptured sets the stored flag to true on the server; Add writes whatever value the
     * holder carries.
     */
    public boolean isCaptured = false;


    // --------------------- Implement methods --------------------------

    public void parse(ParseObject data) {
        // A null object leaves every field at its current value rather than clearing it.
        if (data != null) {
            this.owner = data.getParseUser("owner");
            this.truckUser = data.getParseUser("truckUser");
            this.amount = data.getDouble("amount");
            this.request = data.getParseObject("request");
            this.description = data.getString("description");
            this.isCaptured = data.getBoolean("isCaptured");
        }
    }


    // --------------------- Cloud methods --------------------------
    public static void Add(final PaymentHistoryModel record, final ExceptionListener listener) {
        ParseObject paymentHistory = new ParseObject("PaymentHistory");
        paymentHistory.put("owner", record.owner);
        paymentHistory.put("truckUser", record.truckUser);
        paymentHistory.put("amount", record.amount);
        paymentHistory.put("description", record.description);
        paymentHistory.put("isCaptured", record.isCaptured);
        // The request link is optional. When it is absent the field is never written, so
        // UpdateCaptured, which looks records up by request, cannot match this record.
        if (record.request != null) {
            paymentHistory.put("request", record.request);
        }
        paymentHistory.saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }

    public static void UpdateCaptured(ParseObject request, final ExceptionListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("PaymentHistory");
        query.whereEqualTo("request", request);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject paymentHistory, ParseException e) {
                // Only the first matching record is marked, so if several share the request the
                // others keep their old flag. A null result means no match or a failed query, and
                // the lookup exception goes to the listener instead.
                if (paymentHistory != null) {
                    paymentHistory.put("isCaptured", true);
                    paymentHistory.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (listener != null) {
                                listener.done(ParseErrorHandler.handle(e));
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.done(ParseErrorHandler.handle(e));
                    }
                }
            }
        });
    }


}
