/*
 * Handles in-app notifications stored in the Notification table. parse copies a row into fields,
 * and Create saves a row sent from the signed-in user and then pushes it to the recipient. The
 * static queries count unread rows, list a user's rows and mark rows read, reporting through
 * listeners with Parse errors turned into text. showNotification turns an incoming message into a
 * system notification. It takes the sound from the ringtone position saved in preferences and
 * raises a stored counter that is shown as the launcher badge.
 */
package com.belrilix.biddrivers.model;

import static com.belrilix.biddrivers.model.ParseConstants.*;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.belrilix.biddrivers.AppConstant;
import com.belrilix.biddrivers.AppGlobals;
import com.belrilix.biddrivers.AppPreference;
import com.belrilix.biddrivers.BidDriversApp;
import com.belrilix.biddrivers.R;
import com.belrilix.biddrivers.listener.CountListener;
import com.belrilix.biddrivers.listener.ExceptionListener;
import com.belrilix.biddrivers.listener.ObjectListListener;
import com.belrilix.biddrivers.push.PushNoti;
import com.belrilix.biddrivers.ui.activity.MainActivity;
import com.belrilix.biddrivers.ui.fragment.HomeFragment;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONObject;

public class NotificationModel {

    public ParseUser fromUser;
    public ParseUser toUser;
    public int type;
    public String message;
    public ParseObject request;
    public ParseObject bid;

    public boolean isRead;

    /**
     * The type codes are not final, so any code can reassign them. The value is stored in KEY_TYPE
     * and is also used as the system notification id.
     */
    public static int TYPE_TO_ADDED_BID = 0;
    public static int TYPE_CT_ACCEPTED_BID = 17;
    public static int TYPE_CT_PAID = 18;
    public static int TYPE_CT_ADDED_REQUEST = 19;
    public static int TYPE_EXPIRED = 20;
    public static int TYPE_JOB_CANCEL = 21;
    public static int TYPE_ADMIN_ACCEPTED_TO = 32;

    public NotificationModel() {

    }

    /**
     * A null row leaves the fields unchanged. A missing type reads as 0, which equals
     * TYPE_TO_ADDED_BID, and a missing isRead reads as false.
     */
    public void parse(ParseObject object) {

        if (object != null) {
            this.fromUser = object.getParseUser(KEY_FROM_USER);
            this.toUser = object.getParseUser(KEY_TO_USER);
            this.type = object.getInt(KEY_TYPE);
            this.message = object.getString(KEY_MESSAGE);
            this.request = object.getParseObject(KEY_REQUEST);
            this.bid = object.getParseObject(KEY_BID);
            this.isRead = object.getBoolean(KEY_IS_READ);
        }
    }

    /**
     * The push is sent only after the row is saved, so the listener gets the push's result on that
     * path and the mapped save error otherwise. If the push fails, the row still exists.
     */
    public static void Create(final ParseUser toUserObj, final int type, final String message, final ParseObject requestObj, final ParseObject bidObj, final ExceptionListener listener) {

        ParseObject notificationObj = new ParseObject(TBL_NOTIFICATION);

        notificationObj.put(KEY_FROM_USER, ParseUser.getCurrentUser());
        notificationObj.put(KEY_TO_USER, toUserObj);
        notificationObj.put(KEY_TYPE, type);
        notificationObj.put(KEY_MESSAGE, message);
        if (requestObj != null) {
            notificationObj.put(KEY_REQUEST, requestObj);
        }
        if (bidObj != null) {
            notificationObj.put(KEY_BID, bidObj);
        }

        notificationObj.put(KEY_IS_READ, false);

        notificationObj.saveInBackground(new SaveCallback() {

            @Override
            public void done(ParseException pe) {
                if (pe == null) {
                    // The push payload holds object ids, not rows; with only a request it is
                    // {"request": id}. If building it fails, the error is printed and the push
                    // still goes out with whatever was added.
                    JSONObject data = new JSONObject();
                    try {
                        if (requestObj != null) {
                            data.put(KEY_REQUEST, requestObj.getObjectId());
                        }
                        if (bidObj != null) {
                            data.put(KEY_BID, bidObj.getObjectId());
                        }
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                    PushNoti.sendPush(type, message, toUserObj, data.toString(), new ExceptionListener() {
                        @Override
                        public void done(String errMsg) {
                            if (listener != null) {
                                listener.done(errMsg);
                            }
                        }
                    });
                } else {
                    if (listener != null) {
                        listener.done(ParseErrorHandler.handle(pe));
                    }
                }
            }
        });
    }


	/**
	 * Counts rows sent to the user that are still unread, reporting the count and the mapped
	 * error.
	 */
	public static void GetUnreadCount(final ParseUser userObj, final CountListener listener) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(TBL_NOTIFICATION);
        query.whereEqualTo(KEY_TO_USER, userObj);
        query.whereEqualTo(KEY_IS_READ, false);

        query.countInBackground(new CountCallback() {
			
			@Override
			public void done(int count, ParseException pe) {
				if (listener != null) {
					listener.done(count, ParseErrorHandler.handle(pe));
				}
			}
		});   
	}

	/**
	 * Returns every row sent to the user, read or unread, newest first and capped at 1000. The
	 * four pointers are included so that senders, request and bid arrive filled in.
	 */
	public static void GetList(final ParseUser userObj, final ObjectListListener listener) {
		ParseQuery<ParseObject> query = ParseQuery.getQuery(TBL_NOTIFICATION);
		query.whereEqualTo(KEY_TO_USER, userObj);


		query.addDescendingOrder(KEY_CREATED_AT);

		query.include(KEY_FROM_USER);
		query.include(KEY_TO_USER);
		query.include(KEY_REQUEST);
		query.include(KEY_BID);

		query.setLimit(QUERY_FETCH_MAX_COUNT);

		query.findInBackground(new FindCallback<ParseObject>() {

			@Override
			public void done(List<ParseObject> list, ParseException pe) {
				if (listener != null) {
					listener.done(list, ParseErrorHandler.handle(pe));
				}
			}
		});
	}


	/**
	 * Marks every row locally before one batch save. The list must not be null, and the rows stay
	 * marked in memory even if the save fails.
	 */
	public static void SetRead(List<ParseObject> list, final ExceptionListener listener) {

		for(int i=0; i<list.size(); i++) {
			list.get(i).put(KEY_IS_READ, true);
		}
		
		ParseObject.saveAllInBackground(list, new SaveCallback() {

			@Override
			public void done(ParseException pe) {
				if (listener != null) {
					listener.done(ParseErrorHandler.handle(pe));
				}
			}
		});
	}



    /**
     * Returns without showing anything if no user is signed in or the message is empty.
     */
    public static void showNotification(int type, String message, String requestId, String bidId) {
        ParseUser user = ParseUser.getCurrentUser();
        if (user == null) {
            return;
        }
        if (TextUtils.isEmpty(message)) {
            return;
        }
        Context ctx = BidDriversApp.getContext();
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(BidDriversApp.getContext())
                        .setSmallIcon(R.drawable.app_icon)
                        .setContentTitle(BidDriversApp.getContext().getString(R.string.app_name))
                        .setContentText(message)
                        .setAutoCancel(true);
        Uri alarmSound = null;
        RingtoneManager manager = new RingtoneManager(ctx);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // getRingtoneUri reads from the cursor that this call opens.
        manager.getCursor();
        // -1 means no sound was chosen. The saved position is checked against the cached title
        // list: with five sounds, 3 picks the fourth sound, while 7 or -1 fall back to the default
        // notification sound. A null URI for a valid position also falls back to the default.
        int NotiSound = AppPreference.getInt("NOTIFICATION_RINGTONE", -1);
        if (NotiSound >= 0 && NotiSound < AppGlobals.getRingtoneList(ctx).length) {
            alarmSound = manager.getRingtoneUri(NotiSound);
        }
        if (alarmSound == null) {
            alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        mBuilder.setSound(alarmSound);
        boolean isVibrate = AppPreference.getBool("NOTIFICATION_VIBRATE", true);
        if (isVibrate) {
            // The first value is the delay before vibrating, and the rest alternate on and off.
            // This gives four 500 ms buzzes after a 500 ms wait.
            mBuilder.setVibrate(new long[]{500, 500, 500, 500, 500, 500, 500, 500, 500});
        }

        Intent resultIntent = new Intent(BidDriversApp.getContext(), MainActivity.class);
        resultIntent.putExtra(AppConstant.EK_DATA, requestId);
        // CLEAR_TOP together with SINGLE_TOP brings a running MainActivity to the front and hands
        // it the new intent instead of stacking a new instance.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (resultIntent != null) {
            // With request code 0 and FLAG_UPDATE_CURRENT, every notification shares one
            // PendingIntent, so its EK_DATA extra holds the latest requestId.
            PendingIntent resultPendingIntent = PendingIntent.getActivity(
                    BidDriversApp.getContext(),
                    0,
                    resultIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            );
            mBuilder.setContentIntent(resultPendingIntent);
        }
        NotificationManager mNotificationManager = (NotificationManager) BidDriversApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // The type is the notification id, so a new notification of the same type replaces the one
        // on screen.
        mNotificationManager.notify(type, mBuilder.build());
        // The badge counter rises by one for each notification shown and is kept in preferences
        // across launches.
        int count = AppPreference.getInt("NOTIFICATION_COUNT", 0);
        count = count + 1;
        AppPreference.setInt("NOTIFICATION_COUNT", count);

        // Reloads the home screen's data only while that fragment has a live instance.
        if (HomeFragment.instance != null) {
            HomeFragment.instance.getServerData();
        }
        ShortcutBadger.applyCount(BidDriversApp.getContext(), count);
    }


}
