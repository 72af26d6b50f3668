package com.belrilix.biddrivers.push;

import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.model.ParseErrorHandler;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseGeoPoint;
import com.parse.ParseUser;

import java.util.HashMap;

/**
 * Sends pushes through the backend's cloud functions (clients may not push directly).
 * The listener, if any, gets null on success or the error text.
 */
public class PushNoti {

    /**
     * Push to one user's devices; the payload carries type, alert and data.
     */
    public static void sendPush(int type, String message, ParseUser toUser, String dataJson, ExceptionListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("userId", toUser.getObjectId());
        params.put("type", type);
        params.put("alert", message);
        params.put("data", dataJson);
        call("sendPush", params, listener);
    }

    /**
     * Push about a new request to the truck owners near point.
     */
    public static void sendTruckRequestPush(String dataJson, ParseGeoPoint point, ExceptionListener listener) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("data", dataJson);
        params.put("latitude", point.getLatitude());
        params.put("longitude", point.getLongitude());
        call("sendTruckRequestPush", params, listener);
    }

    private static void call(String function, HashMap<String, Object> params, final ExceptionListener listener) {
        ParseCloud.callFunctionInBackground(function, params, new FunctionCallback<Object>() {
            @Override
            public void done(Object object, ParseException e) {
                if (listener != null) {
                    listener.done(ParseErrorHandler.handle(e));
                }
            }
        });
    }
}
