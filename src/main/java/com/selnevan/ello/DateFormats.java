/*
 * Holds shared, mutable static SimpleDateFormat instances for clock time, ISO-style timestamps
 * with or without millis and offset, full month names and an RFC 822-like pattern, plus a
 * one-letter regex and the HTML MIME type.
 */
package com.selnevan.ello;

import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Static date formats.
 */
public final class DateFormats {
    public static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
    public static SimpleDateFormat isoMillisFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    public static SimpleDateFormat isoOffsetFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
    public static SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    public static SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");

    public static SimpleDateFormat rfc822Format = new SimpleDateFormat("EEE MMM dd HH:mm:ss ZZZZZ yyyy");
    static {
        // Lenient parsing lets out-of-range fields roll over instead of failing; for example, a
        // day of 32 moves into the next month.
        rfc822Format.setLenient(true);
    }
    /**
     * Matches exactly one ASCII letter, so find() tells whether a string contains any letter.
     */
    public static final Pattern alphaPattern = Pattern.compile("[a-zA-Z]");

    public static String htmlMimeType = "text/html";

}
