package com.selnevan.ello.ngn.utils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * SIP and tel URI helpers of the engine.
 */
public final class UriUtils {

    private UriUtils() {
    }

    /** The URI without its scheme: "sip:+1555@host" gives "+1555@host". */
    public static String stripScheme(String uri) {
        if (uri == null) {
            return null;
        }
        String value = uri.trim();
        for (String scheme : new String[] {"sips:", "sip:", "tel:"}) {
            if (value.regionMatches(true, 0, scheme, 0, scheme.length())) {
                return value.substring(scheme.length());
            }
        }
        return value;
    }

    /**
     * The user part of a SIP or tel URI, also inside a name-addr:
     * "\"Bob\" <sip:+1555@host;user=phone>" gives "+1555". A plain number is returned as it is.
     */
    public static String getUserName(String uri) {
        if (uri == null) {
            return null;
        }
        String value = uri;
        int open = value.indexOf('<');
        if (open >= 0) {
            int close = value.indexOf('>', open);
            value = close > open ? value.substring(open + 1, close) : value.substring(open + 1);
        }
        value = stripScheme(value);
        int at = value.indexOf('@');
        if (at >= 0) {
            value = value.substring(0, at);
        }
        int semicolon = value.indexOf(';');
        if (semicolon >= 0) {
            value = value.substring(0, semicolon);
        }
        return value;
    }

    public static String getUserPart(String uri) {
        return getUserName(uri);
    }

    public static String extractNumber(String uri) {
        return getUserName(uri);
    }

    public static String toNumber(String uri) {
        return getUserName(uri);
    }

    public static String toDisplayUri(String uri) {
        return getUserName(uri);
    }

    /** The number of a "tel:" URI, or null for any other URI. */
    public static String extractTelNumber(String uri) {
        if (uri == null || !uri.trim().regionMatches(true, 0, "tel:", 0, 4)) {
            return null;
        }
        return getUserName(uri);
    }

    /** The number without spaces, dashes, dots and parentheses. */
    public static String normalizeNumber(String number) {
        if (number == null) {
            return null;
        }
        return number.replaceAll("[\\s\\-().]", "");
    }

    /** The phone number of a URI or number, or null when it is not one (digits, '*', '#', a leading '+'). */
    public static String getValidPhoneNumber(String uri) {
        String number = normalizeNumber(getUserName(uri));
        if (number == null || !number.matches("\\+?[0-9*#]+")) {
            return null;
        }
        return number;
    }

    public static String parseNumber(String uri) {
        return getValidPhoneNumber(uri);
    }

    /** A SIP URI for a number in the IMS realm: "+1555" gives "sip:+1555@realm;user=phone". */
    public static String toSipUri(String number) {
        if (number == null) {
            return null;
        }
        String value = number.trim();
        if (value.regionMatches(true, 0, "sip:", 0, 4) || value.regionMatches(true, 0, "sips:", 0, 5)
                || value.regionMatches(true, 0, "tel:", 0, 4)) {
            return value;
        }
        String realm = Engine.initMediaStack().getSettings().getString(ConfigKeys.NETWORK_REALM,
                "voip-cloud.example");
        return String.format("sip:%s@%s;user=phone", normalizeNumber(value), realm);
    }

    /** A URI with a scheme: a bare identity becomes a SIP URI. */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String value = uri.trim();
        if (value.regionMatches(true, 0, "sip:", 0, 4) || value.regionMatches(true, 0, "sips:", 0, 5)
                || value.regionMatches(true, 0, "tel:", 0, 4)) {
            return value;
        }
        return value.indexOf('@') >= 0 ? "sip:" + value : toSipUri(value);
    }
}
