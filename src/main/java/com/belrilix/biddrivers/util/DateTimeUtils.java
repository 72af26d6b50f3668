package com.belrilix.biddrivers.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date formatting in the device's time zone.
 */
public class DateTimeUtils {

    /**
     * Pattern of the timestamp line appended to e-mail bodies.
     */
    public static final String DATE_STRING_FORMAT = "MM/dd/yyyy hh:mm aa";

    /**
     * A null date gives an empty string.
     */
    public static String dateToString(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    public static String convertDateTimeToString(Date date) {
        return dateToString(date, "yyyy MM dd, hh:mm aa");
    }
}
