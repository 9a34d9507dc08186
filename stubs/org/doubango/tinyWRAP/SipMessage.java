/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): a SIP message as parsed from or written to
 * the wire, with the getters the app reads.
 */
package org.doubango.tinyWRAP;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class SipMessage {
    private static final String[][] COMPACT = { { "i", "call-id" }, { "m", "contact" }, { "l", "content-length" },
            { "c", "content-type" }, { "f", "from" }, { "t", "to" }, { "v", "via" }, { "o", "event" }, { "k", "supported" },
            { "r", "refer-to" }, { "b", "referred-by" }, { "x", "session-expires" }, { "a", "accept-contact" }, { "s", "subject" } };

    String method;       // null for a response
    String requestUri;
    short code;
    String phrase;
    final List<String[]> headers = new ArrayList<String[]>();
    byte[] content;

    SipMessage() {
    }

    static SipMessage request(String method, String uri) {
        SipMessage m = new SipMessage();
        m.method = method;
        m.requestUri = uri;
        return m;
    }

    static SipMessage response(int code, String phrase) {
        SipMessage m = new SipMessage();
        m.code = (short) code;
        m.phrase = phrase;
        return m;
    }

    /** Parses one message; returns null if the start line is not SIP. */
    static SipMessage parse(byte[] data, int off, int len) {
        int end = indexOf(data, off, len, "\r\n\r\n");
        if (end < 0) {
            return null;
        }
        String head = new String(data, off, end - off, StandardCharsets.UTF_8);
        String[] lines = head.split("\r\n");
        SipMessage m = new SipMessage();
        String[] first = lines[0].split(" ", 3);
        if (first.length < 3) {
            return null;
        }
        if (first[0].startsWith("SIP/")) {
            m.code = Short.parseShort(first[1]);
            m.phrase = first[2];
        } else if (first[2].startsWith("SIP/")) {
            m.method = first[0];
            m.requestUri = first[1];
        } else {
            return null;
        }
        for (int i = 1; i < lines.length; i++) {
            String line = lines[i];
            if ((line.startsWith(" ") || line.startsWith("\t")) && !m.headers.isEmpty()) {
                String[] last = m.headers.get(m.headers.size() - 1);
                last[1] = last[1] + " " + line.trim();
                continue;
            }
            int colon = line.indexOf(':');
            if (colon > 0) {
                m.headers.add(new String[] { longName(line.substring(0, colon).trim()), line.substring(colon + 1).trim() });
            }
        }
        String cl = m.header("content-length", 0);
        int bodyLen = cl == null ? len - (end + 4 - off) : Integer.parseInt(cl.trim());
        if (bodyLen > len - (end + 4 - off)) {
            return null;
        }
        if (bodyLen > 0) {
            m.content = new byte[bodyLen];
            System.arraycopy(data, end + 4, m.content, 0, bodyLen);
        }
        m.wireLength = end + 4 - off + bodyLen;
        return m;
    }

    int wireLength;

    static int indexOf(byte[] data, int off, int len, String what) {
        byte[] w = what.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = off; i <= off + len - w.length; i++) {
            for (int j = 0; j < w.length; j++) {
                if (data[i + j] != w[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static String longName(String name) {
        for (String[] c : COMPACT) {
            if (c[0].equalsIgnoreCase(name)) {
                return c[1];
            }
        }
        return name;
    }

    byte[] toBytes() {
        StringBuilder sb = new StringBuilder();
        if (method != null) {
            sb.append(method).append(' ').append(requestUri).append(" SIP/2.0\r\n");
        } else {
            sb.append("SIP/2.0 ").append(code).append(' ').append(phrase).append("\r\n");
        }
        for (String[] h : headers) {
            if (!h[0].equalsIgnoreCase("content-length")) {
                sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
            }
        }
        sb.append("Content-Length: ").append(content == null ? 0 : content.length).append("\r\n\r\n");
        byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
        if (content == null) {
            return head;
        }
        byte[] all = new byte[head.length + content.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(content, 0, all, head.length, content.length);
        return all;
    }

    void add(String name, String value) {
        if (value != null) {
            headers.add(new String[] { name, value });
        }
    }

    void set(String name, String value) {
        remove(name);
        add(name, value);
    }

    void remove(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(longName(name))) {
                headers.remove(i);
            }
        }
    }

    /** The index-th value of a header; comma-separated values count one each (not for Contact dates etc.). */
    String header(String name, int index) {
        String n = longName(name);
        int k = 0;
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(n)) {
                for (String v : splitValues(h[1])) {
                    if (k++ == index) {
                        return v;
                    }
                }
            }
        }
        return null;
    }

    List<String> all(String name) {
        List<String> out = new ArrayList<String>();
        String v;
        for (int i = 0; (v = header(name, i)) != null; i++) {
            out.add(v);
        }
        return out;
    }

    private static List<String> splitValues(String v) {
        List<String> out = new ArrayList<String>();
        int depth = 0;
        boolean quoted = false;
        int start = 0;
        for (int i = 0; i < v.length(); i++) {
            char ch = v.charAt(i);
            if (ch == '"') {
                quoted = !quoted;
            } else if (!quoted && ch == '<') {
                depth++;
            } else if (!quoted && ch == '>') {
                depth--;
            } else if (!quoted && depth == 0 && ch == ',') {
                out.add(v.substring(start, i).trim());
                start = i + 1;
            }
        }
        out.add(v.substring(start).trim());
        return out;
    }

    /** The URI of a name-addr or addr-spec value: "<sip:a@b>;tag=x" gives "sip:a@b". */
    static String uriOf(String value) {
        if (value == null) {
            return null;
        }
        int lt = value.indexOf('<');
        if (lt >= 0) {
            return value.substring(lt + 1, value.indexOf('>', lt));
        }
        int semi = value.indexOf(';');
        return (semi >= 0 ? value.substring(0, semi) : value).trim();
    }

    /** A parameter after the URI part of a header value: ";tag=x" gives "x". */
    static String param(String value, String name) {
        if (value == null) {
            return null;
        }
        int gt = value.lastIndexOf('>');
        String params = value.substring(gt + 1);
        for (String p : params.split(";")) {
            int eq = p.indexOf('=');
            String key = (eq < 0 ? p : p.substring(0, eq)).trim();
            if (key.equalsIgnoreCase(name)) {
                return eq < 0 ? "" : p.substring(eq + 1).trim().replace("\"", "");
            }
        }
        return null;
    }

    String cseqMethod() {
        String cseq = header("cseq", 0);
        return cseq == null ? null : cseq.substring(cseq.indexOf(' ') + 1).trim();
    }

    int cseqNumber() {
        String cseq = header("cseq", 0);
        return cseq == null ? 0 : Integer.parseInt(cseq.substring(0, cseq.indexOf(' ')).trim());
    }

    String callId() {
        return header("call-id", 0);
    }

    // ---- the members the app calls ----

    public boolean isResponse() {
        return method == null;
    }

    public short getResponseCode() {
        return code;
    }

    public String getRequestUri() {
        return requestUri;
    }

    /** For a response, the type of the request it answers (from CSeq). */
    public tsip_request_type_t getRequestType() {
        return tsip_request_type_t.of(isResponse() ? cseqMethod() : method);
    }

    /** From, To and P-Asserted-Identity give their URI; other headers their whole value. */
    public String getSipHeaderValue(String name) {
        return getSipHeaderValue(name, 0);
    }

    public String getSipHeaderValue(String name, int index) {
        String n = longName(name);
        if (n.equalsIgnoreCase("from") || n.equalsIgnoreCase("to") || n.equalsIgnoreCase("p-asserted-identity")) {
            return uriOf(header(n, index));
        }
        if (n.equalsIgnoreCase("contact") || n.equalsIgnoreCase("p-associated-uri") || n.equalsIgnoreCase("service-route")
                || n.equalsIgnoreCase("route") || n.equalsIgnoreCase("path")) {
            return header(n, index);
        }
        String whole = null;
        int k = 0;
        for (String[] h : headers) {
            if (h[0].equalsIgnoreCase(n) && k++ == index) {
                whole = h[1];
            }
        }
        return whole;
    }

    /** "from" or "to": the tag parameter of that header. */
    public String getSipTagValue(String name) {
        return param(header(name, 0), "tag");
    }

    public String getContactHeader() {
        return header("contact", 0);
    }

    public byte[] getSipContent() {
        return content;
    }

    public SdpMessage getSdpMessage() {
        String ct = header("content-type", 0);
        if (content == null || ct == null || !ct.toLowerCase().contains("application/sdp")) {
            return null;
        }
        return new SdpMessage(new String(content, StandardCharsets.UTF_8));
    }

    /** Seconds until refresh: the expires of our Contact, else the Expires header, else 0. */
    public int getRefreshValue() {
        String contact = header("contact", 0);
        String e = param(contact, "expires");
        if (e == null) {
            e = header("expires", 0);
        }
        try {
            return e == null ? 0 : Integer.parseInt(e.trim());
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The keep-alive interval (RFC 6223 "keep" on the top Via), 0 when absent. */
    public int getKeepAlive() {
        String k = param(header("via", 0), "keep");
        try {
            return k == null || k.isEmpty() ? 0 : Integer.parseInt(k);
        } catch (NumberFormatException ex) {
            return 0;
        }
    }

    /** The branch parameter of the top Via. */
    public String getBranchValue() {
        return param(header("via", 0), "branch");
    }

    /** The nextnonce the registrar gave in Authentication-Info, or null. */
    public String getRegNextNonce() {
        String info = header("authentication-info", 0);
        return info == null ? null : param(";" + info.replace(",", ";"), "nextnonce");
    }

    public void delete() {
    }

    @Override
    public String toString() {
        return new String(toBytes(), StandardCharsets.UTF_8);
    }
}
