/*
 * Static helpers that read and write single int, boolean and string values by key, each one going
 * through prefs(); a getter returns defValue when nothing is stored under the key.
 */
package com.belrilix.biddrivers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Key/value settings kept in the app's default SharedPreferences.
 */
public class AppPreference {

    /**
     * The preferences are looked up on every call from the context that BidDriversApp sets in its
     * onCreate, so these helpers work only after that has run.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(BidDriversApp.getContext());
    }

    public static int getInt(String key, int defValue) {
        return prefs().getInt(key, defValue);
    }

    public static void setInt(String key, int value) {
        // apply() changes the in-memory value at once and writes it to disk in the background, so
        // a get that follows at once already sees the new value.
        prefs().edit().putInt(key, value).apply();
    }

    public static boolean getBool(String key, boolean defValue) {
        return prefs().getBoolean(key, defValue);
    }

    public static void setBool(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static String getStr(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void setStr(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
