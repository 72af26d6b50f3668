/*
 * Turns an incoming push intent into a refreshed request list and a notification. IntentService
 * runs onHandleIntent on a worker thread: it reads the JSON string under "com.parse.Data", takes
 * type, alert and the request and bid ids from it, and for the added-bid type posts a list refresh
 * to the main thread. It then hands everything to NotificationModel.showNotification. It always
 * finishes by calling PushReceiver.completeWakefulIntent, including after a JSONException.
 */
package com.belrilix.biddrivers.push;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.belrilix.biddrivers.model.NotificationModel;
import com.belrilix.biddrivers.ui.activity.CTRequestListActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PushIntentService extends IntentService {
    public PushIntentService() {
        super("PushIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String data = "";
        // With no extras, data stays empty, nothing is parsed and the intent goes straight to
        // completion.
        if (extras != null) {
            data = extras.getString("com.parse.Data");
        }
        try {
            // TextUtils.isEmpty treats null as empty, so a missing "com.parse.Data" key is skipped
            // the same way.
            if (!TextUtils.isEmpty(data)) {
                JSONObject jObject = new JSONObject(data);
                // getInt and getString throw JSONException when "type" or "alert" is absent, which
                // skips both the refresh and the notification.
                int type = jObject.getInt("type");
                String alert = jObject.getString("alert");
                // the payload must carry a "data" field, holding the ids of the request and bid
                JSONObject dataObject = new JSONObject(jObject.getString("data"));
                // Missing ids come through as null rather than failing the parse.
                String request_id = dataObject.optString("request", null);
                String bid_id = dataObject.optString("bid", null);

                if (type == NotificationModel.TYPE_TO_ADDED_BID) {
                    // The list touches its views, so it is refreshed on the main thread.
                    if (CTRequestListActivity.instance != null) {
                        CTRequestListActivity.instance.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The instance is checked before posting but read again when the
                                // Runnable runs.
                                CTRequestListActivity.instance.getServerData();
                            }
                        });
                    }
                }
                NotificationModel.showNotification(type, alert, request_id, bid_id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Reached on success and after a caught JSONException alike, so the intent is always
        // handed back.
        PushReceiver.completeWakefulIntent(intent);
    }
}
