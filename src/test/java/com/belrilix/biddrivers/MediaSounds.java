/*
 * Stands in for the media store's audio table, which has no rows under Robolectric. query answers
 * only the internal audio collection URI, and only when the selection mentions a notification or
 * ringtone flag. It returns two rows for each flag. Any other query gets an empty cursor with the
 * same four columns. All writes are ignored.
 */
package com.belrilix.biddrivers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The media store's sounds (none under Robolectric): two notification sounds (Chime, Ding) apart from two
 * ringtones (Bell, Ring). Tests register it with Robolectric.setupContentProvider(MediaSounds.class, "media").
 */
public class MediaSounds extends ContentProvider {
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        String internal = "content://media/internal/audio/media";
        MatrixCursor c = new MatrixCursor(new String[]{"_id", "title", "uri", "title_key"});
        // The notification check runs first, so a selection naming both flags gets Chime and Ding.
        if (uri.toString().equals(internal) && selection.contains("is_notification")) {
            c.addRow(new Object[]{11, "Chime", internal, "chime"});
            c.addRow(new Object[]{12, "Ding", internal, "ding"});
        } else if (uri.toString().equals(internal) && selection.contains("is_ringtone")) {
            c.addRow(new Object[]{21, "Bell", internal, "bell"});
            c.addRow(new Object[]{22, "Ring", internal, "ring"});
        }
        return c;
    }

    @Override
    public boolean onCreate() {
        // Returning true reports the provider as loaded, so Robolectric can register it.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
