/*
 * Formats the current time and parses stored dates in one fixed pattern, year first down to
 * seconds, with a new SimpleDateFormat on each call because instances of that class are not
 * thread-safe, and with the US locale so output and parsing do not depend on the device.
 */
package com.mivorio.dev653135.app1048174;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as stored in YouTubeContract. The format sorts as text in time order, so SQL can compare
 * stored dates as text.
 */
public final class FeedDates {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";

    public static String now() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    /**
     * Returns null when the text is not a stored date.
     */
    public static Date parse(String text) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }
}
