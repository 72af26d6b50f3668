/*
 * Static helpers shared across the app: a cached list of notification ringtone titles, playing one
 * of those sounds once and stopping it, and opening turn-by-turn navigation to a Parse geo point.
 * getRingtoneList and playNotificationRingtone both read a RingtoneManager of TYPE_NOTIFICATION,
 * so a position in the cached title list selects the same sound's URI for as long as the installed
 * sounds stay the same. The sound that is playing is kept in one static field.
 * stopNotificationRingtone reads that field, and each new play calls it first.
 */
package com.belrilix.biddrivers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;

import com.parse.ParseGeoPoint;

import java.util.ArrayList;
import java.util.Locale;

public class AppGlobals
//============================
{
	public	static	AppGlobals	instance				= null;
	public	static	float		SCREEN_WIDTH 		= 480.0f;
	public	static	float		SCREEN_HEIGHT 		= 800.0f;	
	public	static	int			padding 			= 50;

    /**
     * Order matters: positions 0 to 2 map to the o, c and e drawables, and OCEN_RESID_ARR adds n
     * at position 3.
     */
    public static final int OCE_RESID_ARR[] = {
            R.drawable.oce_o,
            R.drawable.oce_c,
            R.drawable.oce_e
    };
    public static final int OCEN_RESID_ARR[] = {
            R.drawable.ocen_o,
            R.drawable.ocen_c,
            R.drawable.ocen_e,
            R.drawable.ocen_n
    };

    /**
     * Filled on the first call and never cleared, so later calls return the same array even if
     * sounds are added or removed.
     */
    static  String[]    gRingToneNameArr        = null;
    public static String[] getRingtoneList(Context ctx) {

        if (gRingToneNameArr != null)
            return gRingToneNameArr;

        RingtoneManager mgr = new RingtoneManager(ctx);
        mgr.setType(RingtoneManager.TYPE_NOTIFICATION);
        ArrayList<String> list = new ArrayList<String>();

        // Rows are read in cursor order, which is the order that getRingtoneUri(position) uses, so
        // title i and URI i name the same sound.
        Cursor cursor = mgr.getCursor();
        while (cursor.moveToNext()) {
            list.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
        }

        gRingToneNameArr = new String[list.size()];
        gRingToneNameArr = list.toArray(gRingToneNameArr);

        return gRingToneNameArr;
    }

    /**
     * The most recently started sound, read by stopNotificationRingtone.
     */
    static private Ringtone ringtone;

    public static void playNotificationRingtone(final Context ctx, int index) {

        // Stops the previous sound before the field is overwritten; otherwise the old sound could
        // no longer be reached to stop it.
        stopNotificationRingtone();

        RingtoneManager manager = new RingtoneManager(ctx);
        manager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // getRingtoneUri reads from the cursor that getCursor opens, so this call must come first.
        // A position outside the list gives a null URI, and then nothing plays.
        manager.getCursor();
        Uri ringtoneUri = manager.getRingtoneUri(index);

        ringtone = RingtoneManager.getRingtone(ctx, ringtoneUri);
        if (ringtone != null && ringtoneUri != null) {
            ringtone.play();
            // The sound this call started; a later call's sound is not stopped by this one's timer.
            final Ringtone played = ringtone;
            try {
                // Measure the sound's length so the ringtone can be stopped after one play
                MediaPlayer mp = new MediaPlayer();
                mp.setDataSource(ctx, ringtoneUri);

                    mp.prepare();
                int duration = mp.getDuration();
                mp.release();

                // Handler() binds to the calling thread's Looper. On a thread without one, it
                // throws, the catch prints the error, and no stop is scheduled.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        played.stop();
                    }
                }, duration + 100);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Stops only the sound held in the static field. A sound that has already finished is left
     * alone.
     */
    public static void stopNotificationRingtone() {
        if (ringtone != null && ringtone.isPlaying())
            ringtone.stop();
    }

    /**
     * A null point returns at once. If no app can handle the navigation URI, startActivity throws,
     * and the catch prints the error.
     */
    public static void OpenDriveApp(Context context, ParseGeoPoint point) {
        if (point == null)
            return;
        try {

            // Locale.ENGLISH keeps a dot as the decimal separator whatever the device language is,
            // and %f writes six decimals, as in q=40.712800,-74.006000.
            String uri = String.format(Locale.ENGLISH, "google.navigation:q=%f,%f", point.getLatitude(), point.getLongitude());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            context.startActivity(intent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
