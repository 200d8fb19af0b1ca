package com.jaltetix.utils;

import android.support.annotation.Nullable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as the screens show them.
 */
public final class DateUtils {

    /** The form of an issue's date in the publisher's catalogue, e.g. 2017-05-01. */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd";
    /** The form shown under a featured cover, e.g. May 1, 2017. */
    private static final String FEATURED_DATE_FORMAT = "MMMM d, yyyy";

    private DateUtils() {
    }

    /**
     * The issue date for the featured cover; text that isn't a catalogue date is shown as it
     * came, and no date gives an empty text.
     */
    public static String featuredFormatDate(@Nullable String date) {
        if (date == null) {
            return "";
        }
        try {
            Date parsed = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date.trim());
            return new SimpleDateFormat(FEATURED_DATE_FORMAT, Locale.getDefault()).format(parsed);
        } catch (ParseException e) {
            LogUtils.e("DateUtils: not a catalogue date: " + date);
            return date;
        }
    }
}
