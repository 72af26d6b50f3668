/*
 * Shows toasts from a string resource or a plain message. Only the three-argument form lets the
 * caller pick the long duration.
 */
package com.belrilix.biddrivers.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toast helpers.
 */
public class MessageUtil {

    public static void showToast(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(Context context, String message) {
        // Passes false, so plain-text toasts default to the short duration.
        showToast(context, message, false);
    }

    /**
     * isLong selects the long toast duration.
     */
    public static void showToast(Context context, String message, boolean isLong) {
        Toast.makeText(context, message, isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
