/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): one SIP dialog or transaction of the stack,
 * with the headers and contact capabilities the app adds. It builds the requests and responses
 * its subclasses send, and answers digest challenges with the stack's IMPI and password.
 */
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicLong;

public class SipSession {
    private static final AtomicLong ids = new AtomicLong(1);

    final SipStack stack;
    private final long id = ids.getAndIncrement();
    final List<String[]> headers = new ArrayList<String[]>();
    final List<String> caps = new ArrayList<String>();
    String toUri, fromUri;
    int expires = -1;
    boolean silentHangup;

    String callId = SipStack.token() + "@stand-in";
    String localTag = SipStack.token(), remoteTag, remoteTarget;
    final List<String> routeSet = new ArrayList<String>();
    int cseq = 1;
    SipMessage lastRequest;   // last request we sent (for challenges and CANCEL)
    SipMessage serverRequest; // request received and not answered yet
    private int authTries;
    TimerTask refresh;

    public SipSession(SipStack stack) {
        this.stack = stack;
    }

    /** A session for a request that arrived out of any dialog. */
    SipSession(SipStack stack, SipMessage request) {
        this.stack = stack;
        this.serverRequest = request;
        this.callId = request.callId();
        this.remoteTag = request.getSipTagValue("from");
        this.fromUri = request.getSipHeaderValue("t");
        this.toUri = request.getSipHeaderValue("f");
        String contact = request.getContactHeader();
        this.remoteTarget = contact == null ? toUri : SipMessage.uriOf(contact);
        for (String rr : request.all("record-route")) {
            routeSet.add(rr);
        }
    }

    public long getId() {
        return id;
    }

    public synchronized boolean addHeader(String name, String value) {
        removeHeader(name);
        headers.add(new String[] { name, value });
        return true;
    }

    public synchronized boolean removeHeader(String name) {
        for (int i = headers.size() - 1; i >= 0; i--) {
            if (headers.get(i)[0].equalsIgnoreCase(name)) {
                headers.remove(i);
            }
        }
        return true;
    }

    public boolean addCaps(String name) {
        return caps.add(name);
    }

    public boolean addCaps(String name, String value) {
        return caps.add(name + "=" + value);
    }

    public boolean setExpires(int seconds) {
        expires = seconds;
        return true;
    }

    public boolean setFromUri(String uri) {
        fromUri = uri;
        return true;
    }

    public boolean setToUri(String uri) {
        toUri = uri;
        return true;
    }

    public boolean setSilentHangup(boolean silent) {
        silentHangup = silent;
        return true;
    }

    public boolean addSigCompCompartment(String id) {
        return true;
    }

    public boolean removeSigCompCompartment() {
        return true;
    }

    public void delete() {
        stopTimers();
    }

    // ---- building and sending ----

    static byte[] bytes(ByteBuffer buffer, long size) {
        if (buffer == null) {
            return null;
        }
        byte[] out = new byte[(int) Math.min(size, buffer.capacity())];
        ByteBuffer copy = buffer.duplicate();
        copy.clear();
        copy.get(out);
        return out;
    }

    private String contact() {
        StringBuilder sb = new StringBuilder("<sip:");
        String user = SipUri.user(stack.impu);
        if (user != null) {
            sb.append(user).append('@');
        }
        String ip = stack.localIp();
        sb.append(ip != null && ip.contains(":") ? "[" + ip + "]" : ip).append(':').append(stack.localPort());
        sb.append(";transport=").append(stack.transport().toLowerCase()).append('>');
        for (String c : caps) {
            sb.append(';').append(c);
        }
        return sb.toString();
    }

    /** A new request of this session; in a dialog it follows the dialog's target and route set. */
    SipMessage newRequest(String method, ActionConfig config, byte[] body, String contentType) {
        boolean inDialog = remoteTag != null && !"REGISTER".equals(method);
        String uri = "REGISTER".equals(method) ? "sip:" + SipUri.host(stack.realm)
                : inDialog && remoteTarget != null ? remoteTarget : toUri;
        SipMessage m = SipMessage.request(method, uri);
        m.add("Via", "SIP/2.0/" + stack.transport() + " " + hostPort() + ";branch=z9hG4bK" + SipStack.token() + ";rport");
        m.add("Max-Forwards", "70");
        m.add("From", "<" + (fromUri != null ? fromUri : stack.impu) + ">;tag=" + localTag);
        m.add("To", "<" + ("REGISTER".equals(method) ? stack.impu : toUri) + ">" + (inDialog ? ";tag=" + remoteTag : ""));
        m.add("Call-ID", callId);
        m.add("CSeq", ("ACK".equals(method) || "CANCEL".equals(method) ? cseq - 1 : cseq++) + " " + method);
        if (inDialog) {
            for (int i = routeSet.size() - 1; i >= 0; i--) {
                m.add("Route", routeSet.get(i));
            }
        }
        if (!"MESSAGE".equals(method) && !"BYE".equals(method) && !"CANCEL".equals(method) && !"ACK".equals(method)) {
            m.add("Contact", contact());
        }
        if (("REGISTER".equals(method) || "SUBSCRIBE".equals(method)) && expires >= 0) {
            m.set("Expires", String.valueOf(expires));
        }
        synchronized (stack.headers) {
            copy(stack.headers, m);
        }
        synchronized (this) {
            // The app adds and removes headers from its own threads while the stack sends.
            copy(headers, m);
        }
        if (config != null) {
            copy(config.headers, m);
            if (config.payload != null && body == null) {
                body = config.payload;
            }
        }
        if (body != null) {
            if (contentType != null && m.header("content-type", 0) == null) {
                m.add("Content-Type", contentType);
            }
            m.content = body;
        } else {
            m.remove("Content-Type");
        }
        return m;
    }

    private static void copy(List<String[]> from, SipMessage to) {
        for (String[] h : from) {
            to.set(h[0], h[1]);
        }
    }

    private String hostPort() {
        String ip = stack.localIp();
        return (ip != null && ip.contains(":") ? "[" + ip + "]" : ip) + ":" + stack.localPort();
    }

    boolean sendRequest(SipMessage m) {
        if (!stack.isRunning()) {
            return false;
        }
        if (!"ACK".equals(m.method) && !"CANCEL".equals(m.method)) {
            lastRequest = m;
            authTries = 0;
        }
        stack.sessionsByCallId.put(callId, this);
        return stack.send(m);
    }

    /** Answers a request; a 2xx to INVITE or SUBSCRIBE sets up the dialog's local tag. */
    boolean sendResponse(SipMessage request, int code, String phrase, ActionConfig config, byte[] sdp) {
        SipMessage r = SipMessage.response(code, phrase);
        for (String via : request.all("via")) {
            r.add("Via", via);
        }
        for (String rr : request.all("record-route")) {
            r.add("Record-Route", rr);
        }
        r.add("From", request.header("from", 0));
        String to = request.header("to", 0);
        r.add("To", code > 100 && SipMessage.param(to, "tag") == null ? to + ";tag=" + localTag : to);
        r.add("Call-ID", request.callId());
        r.add("CSeq", request.header("cseq", 0));
        if (code >= 200 && code < 300 && ("INVITE".equals(request.method) || "SUBSCRIBE".equals(request.method))) {
            r.add("Contact", contact());
        }
        if (config != null) {
            copy(config.headers, r);
        }
        if (sdp != null) {
            r.add("Content-Type", "application/sdp");
            r.content = sdp;
        }
        return stack.send(r);
    }

    /** Resends the last request with credentials after 401/407; false when it can't. */
    boolean answerChallenge(SipMessage response) {
        boolean proxy = response.code == 407;
        // The whole value: a challenge's parameters are separated by commas.
        String challenge = response.getSipHeaderValue(proxy ? "proxy-authenticate" : "www-authenticate");
        if (challenge == null || lastRequest == null || authTries++ > 0 || !challenge.trim().startsWith("Digest")) {
            return false;
        }
        String realm = SipMessage.param(";" + challenge.trim().substring(6).replace(",", ";"), "realm");
        String nonce = SipMessage.param(";" + challenge.trim().substring(6).replace(",", ";"), "nonce");
        String qop = SipMessage.param(";" + challenge.trim().substring(6).replace(",", ";"), "qop");
        String uri = lastRequest.requestUri, cnonce = SipStack.token(), nc = "00000001";
        String ha1 = md5(stack.impi + ":" + realm + ":" + (stack.password == null ? "" : stack.password));
        String ha2 = md5(lastRequest.method + ":" + uri);
        boolean auth = qop != null && qop.contains("auth");
        String resp = md5(ha1 + ":" + nonce + ":" + (auth ? nc + ":" + cnonce + ":auth:" : "") + ha2);
        String value = "Digest username=\"" + stack.impi + "\",realm=\"" + realm + "\",nonce=\"" + nonce + "\",uri=\"" + uri
                + "\",response=\"" + resp + "\",algorithm=MD5" + (auth ? ",qop=auth,nc=" + nc + ",cnonce=\"" + cnonce + "\"" : "");
        SipMessage again = lastRequest;
        again.set(proxy ? "Proxy-Authorization" : "Authorization", value);
        again.set("CSeq", (cseq++) + " " + again.method);
        again.set("Via", "SIP/2.0/" + stack.transport() + " " + hostPort() + ";branch=z9hG4bK" + SipStack.token() + ";rport");
        int tries = authTries;
        boolean sent = sendRequest(again);
        authTries = tries;
        return sent;
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Learns the remote tag, target and route set from a response that makes a dialog. */
    void learnDialog(SipMessage response) {
        remoteTag = response.getSipTagValue("to");
        String contact = response.getContactHeader();
        if (contact != null) {
            remoteTarget = SipMessage.uriOf(contact);
        }
        routeSet.clear();
        List<String> rr = response.all("record-route");
        for (int i = rr.size() - 1; i >= 0; i--) {
            routeSet.add(0, rr.get(i));
        }
    }

    void schedule(TimerTask task, long delayMs) {
        stopTimers();
        refresh = task;
        stack.timer.schedule(task, Math.max(delayMs, 1000));
    }

    void stopTimers() {
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
    }

    void release() {
        stopTimers();
        stack.sessionsByCallId.remove(callId, this);
    }

    void dialogEvent(int code, String phrase, SipMessage m) {
        stack.report(new DialogEvent(code, phrase, this, m));
    }

    // ---- what subclasses handle ----

    void onResponse(SipMessage response) {
        if ((response.code == 401 || response.code == 407) && answerChallenge(response)) {
            return;
        }
        handleResponse(response);
    }

    void handleResponse(SipMessage response) {
    }

    void onRequest(SipMessage request) {
        sendResponse(request, 405, "Method Not Allowed", null, null);
    }
}
