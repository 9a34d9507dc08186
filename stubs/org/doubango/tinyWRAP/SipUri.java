/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SIP URI checks.
 */
package org.doubango.tinyWRAP;

public class SipUri {
    /** True for sip:, sips: or tel: URIs with a non-empty user or host part, e.g. "sip:+1555@ims.example". */
    public static boolean isValid(String uri) {
        if (uri == null) {
            return false;
        }
        String u = uri.trim();
        if (u.startsWith("<") && u.endsWith(">")) {
            u = u.substring(1, u.length() - 1);
        }
        if (u.startsWith("tel:")) {
            return u.length() > 4 && u.substring(4).matches("\\+?[0-9*#().\\-]+(;.*)?");
        }
        if (!u.startsWith("sip:") && !u.startsWith("sips:")) {
            return false;
        }
        String rest = u.substring(u.indexOf(':') + 1);
        int at = rest.indexOf('@');
        String host = (at >= 0 ? rest.substring(at + 1) : rest).split("[;?]")[0];
        return (at != 0) && !host.isEmpty() && host.matches("(\\[[0-9a-fA-F:.]+\\]|[A-Za-z0-9.\\-]+)(:[0-9]{1,5})?")
                && rest.indexOf(' ') < 0;
    }

    /** The user part of a SIP URI, or null. */
    static String user(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uri.startsWith("sip:") || uri.startsWith("sips:") ? uri.substring(uri.indexOf(':') + 1)
                : uri.startsWith("tel:") ? uri.substring(4) : uri;
        int at = u.indexOf('@');
        return at < 0 ? (uri.startsWith("tel:") ? u : null) : u.substring(0, at);
    }

    /** The host of a realm or URI: "sip:ims.example" and "ims.example" give "ims.example". */
    static String host(String realm) {
        if (realm == null) {
            return "";
        }
        String r = realm.startsWith("sip:") || realm.startsWith("sips:") ? realm.substring(realm.indexOf(':') + 1) : realm;
        int at = r.indexOf('@');
        return at >= 0 ? r.substring(at + 1) : r;
    }
}
