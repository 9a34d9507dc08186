package com.selnevan.ello.ngn.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date helpers of the engine.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /** Now, as "yyyy-MM-dd HH:mm:ss". */
    public static String currentTimestamp() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static String getCurrentDate() {
        return currentTimestamp();
    }

    /**
     * The date the text gives in this format. Text that does not parse gives the epoch, so an
     * unreadable expiry date counts as passed.
     */
    public static Date parseDate(String text, DateFormat format) {
        try {
            return format.parse(text);
        } catch (ParseException | NullPointerException e) {
            return new Date(0L);
        }
    }

    public static Date parse(String text, DateFormat format) {
        return parseDate(text, format);
    }
}
