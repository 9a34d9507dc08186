package com.selnevan.ello.ngn.utils;

import android.content.Context;

import com.selnevan.ello.debug.DebugLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * String helpers of the engine.
 */
public final class StringUtils {

    private static final String TAG = "SmartChat:StringUtils";

    /** A literal IPv4 address, four dot-separated numbers from 0 to 255. */
    public static final String IPV4_PATTERN =
            "((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";

    private StringUtils() {
    }

    public static String emptyValue() {
        return "";
    }

    /** The name shown for a contact that has none. */
    public static String defaultDisplayName() {
        return "Unknown";
    }

    public static String defaultDeviceId() {
        return "";
    }

    public static String defaultPresharedKey() {
        return "";
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isEmpty(String value) {
        return isNullOrEmpty(value);
    }

    public static boolean isEqual(String first, String second) {
        return first == null ? second == null : first.equals(second);
    }

    public static boolean areEqual(String first, String second) {
        return isEqual(first, second);
    }

    public static boolean equalsValue(String first, String second) {
        return isEqual(first, second);
    }

    public static boolean contains(String value, String part) {
        return value != null && part != null && value.contains(part);
    }

    public static boolean containsIgnoreCase(String value, String part) {
        return value != null && part != null && value.toLowerCase().contains(part.toLowerCase());
    }

    /** Whether a Content-Type header value names this media type (parameters are ignored). */
    public static boolean matchesContentType(String header, String mediaType) {
        if (header == null || mediaType == null) {
            return false;
        }
        int semicolon = header.indexOf(';');
        String type = semicolon >= 0 ? header.substring(0, semicolon) : header;
        return type.trim().equalsIgnoreCase(mediaType);
    }

    public static boolean headerContains(String header, String value) {
        return containsIgnoreCase(header, value);
    }

    /** Removes the given characters from both ends: ("\"home\"", "\"") gives "home". */
    public static String stripChars(String value, String chars) {
        if (isNullOrEmpty(value) || isNullOrEmpty(chars)) {
            return value;
        }
        int start = 0;
        int end = value.length();
        while (start < end && chars.indexOf(value.charAt(start)) >= 0) {
            start++;
        }
        while (end > start && chars.indexOf(value.charAt(end - 1)) >= 0) {
            end--;
        }
        return value.substring(start, end);
    }

    public static int parseInt(String value, int defaultValue) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Copies a certificate shipped in the app's assets to its files folder under the same name,
     * where the SIP stack reads it.
     */
    public static void copyCertificate(Context context, String name) {
        if (isNullOrEmpty(name)) {
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getAssets().open(name);
            out = new FileOutputStream(new File(context.getFilesDir(), name));
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            DebugLog.logWarn(TAG, "copyCertificate " + name + ": " + e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                DebugLog.logWarn(TAG, "copyCertificate close: " + e.getMessage());
            }
        }
    }
}
