/*
 * Stand-in for the carrier's IMS core (P-CSCF, registrar, SMS over IP and call routing), for
 * trying the app's own SIP jobs on one machine. It listens on 127.0.0.1 only, over UDP and TCP on
 * the same port: java -cp <classes> com.ixvolia.stubs.ims.ImsCore [port]   (default 5060, or
 * -Dims.port). Console commands: "sms <to-number> <from-number> <text>" sends a registered user
 * an SMS (RP-DATA with SMS-DELIVER), "call <to-number> <from-number>" calls one, "bye" ends the
 * calls the core itself is party to (a call of the core's that still rings is cancelled: CANCEL,
 * and the callee's 487 is acknowledged), "video" offers video on those calls (a re-INVITE with audio
 * and video), "ussd <text>" sets the text its USSD service answers with, "users" lists
 * registrations, "quit" stops. An INVITE to a URI that is not a number (a conference factory) is
 * answered by the core as the conference focus: it takes the conference event SUBSCRIBE in that
 * dialog and NOTIFYs who has joined (conference-info); a REFER there (Refer-To a participant's
 * call, with Replaces naming its Call-ID and tags) is accepted (202, then a NOTIFY with the
 * participant's 200, or 481 when no such call is the core's), the replaced
 * call ends, as the participant moves into the conference, and the focus NOTIFYs the new member.
 * A USSD request (an INVITE to a dialstring) is answered and then ended with a BYE that carries the
 * USSD reply. On a call that may be handed out to the cellular network (its INVITE to the user, or
 * its 200 to a user's INVITE whose Contact advertised +g.3gpp.dynamic-stn) the core names the
 * session transfer number of ims.properties (stn) in Feature-Caps, as a carrier's SCC AS does
 * (3GPP TS 24.237). Tests may use start(port), stop(), sendSms(...), call(...), hangupAll() and
 * offerVideo().
 */
package com.ixvolia.stubs.ims;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.doubango.tinyWRAP.RPMessage;
import org.doubango.tinyWRAP.SMSData;
import org.doubango.tinyWRAP.SMSEncoder;
import org.doubango.tinyWRAP.twrap_sms_type_t;

public final class ImsCore {
    static final String SMSC = "+15550000000";
    private static final Random random = new Random();

    private DatagramSocket udp;
    private ServerSocket tcp;
    private int port;
    private volatile boolean running;
    private int smsReference;
    /** number -> where that user registered from */
    final Map<String, Binding> users = new ConcurrentHashMap<String, Binding>();
    /** Call-ID -> dialog the core is itself a party to */
    final Map<String, Dialog> dialogs = new ConcurrentHashMap<String, Dialog>();
    /** Call-ID -> the two legs of a call the core routes between users */
    final Map<String, Peer[]> routed = new ConcurrentHashMap<String, Peer[]>();
    /** what the core received, for tests and the console */
    final List<String> log = new ArrayList<String>();
    /** the text the USSD service answers with; by default it reports the code it was sent */
    volatile String ussdReply;
    /** the stand-in's settings (ims.properties) */
    public final Properties settings = new Properties();

    public ImsCore() {
        try (InputStream in = ImsCore.class.getResourceAsStream("ims.properties")) {
            if (in != null) {
                settings.load(in);
            }
        } catch (IOException e) {
            note("no settings: " + e);
        }
    }

    /** The Feature-Caps naming the session transfer number, or null when the settings give none. */
    String featureCaps() {
        String stn = settings.getProperty("stn", "").trim();
        return stn.isEmpty() ? null : "*;+g.3gpp.dynamic-stn=\"<tel:" + stn + ">\"";
    }

    /** A place to send to: a UDP address or a TCP connection. */
    static final class Peer {
        final SocketAddress address;
        final OutputStream out;

        Peer(SocketAddress address, OutputStream out) {
            this.address = address;
            this.out = out;
        }

        boolean same(Peer o) {
            return o != null && (out != null ? out == o.out : address.equals(o.address));
        }
    }

    static final class Binding {
        final String aor, contact;
        final Peer peer;

        Binding(String aor, String contact, Peer peer) {
            this.aor = aor;
            this.contact = contact;
            this.peer = peer;
        }
    }

    static final class Dialog {
        final Peer peer;
        String callId, localTag, remoteTag, localUri, remoteUri, target;
        int cseq = 1;
        boolean confirmed;
        /** set when the core is a conference focus in this dialog: who has joined the conference */
        List<String> members;
        /** the core's INVITE (its call) while no final answer has come: a CANCEL ends it */
        Msg invite;

        Dialog(Peer peer) {
            this.peer = peer;
        }
    }

    // ---- a small SIP message ----

    static final class Msg {
        String first;
        final List<String[]> headers = new ArrayList<String[]>();
        byte[] body = new byte[0];
        int length;

        static Msg parse(byte[] data, int len) {
            int end = -1;
            for (int i = 0; i + 3 < len; i++) {
                if (data[i] == '\r' && data[i + 1] == '\n' && data[i + 2] == '\r' && data[i + 3] == '\n') {
                    end = i;
                    break;
                }
            }
            if (end < 0) {
                return null;
            }
            Msg m = new Msg();
            String[] lines = new String(data, 0, end, StandardCharsets.UTF_8).split("\r\n");
            m.first = lines[0];
            for (int i = 1; i < lines.length; i++) {
                int c = lines[i].indexOf(':');
                if (c > 0) {
                    m.headers.add(new String[] { full(lines[i].substring(0, c).trim()), lines[i].substring(c + 1).trim() });
                }
            }
            String cl = m.get("Content-Length");
            int n = cl == null ? 0 : Integer.parseInt(cl.trim());
            if (end + 4 + n > len) {
                return null;
            }
            m.body = new byte[n];
            System.arraycopy(data, end + 4, m.body, 0, n);
            m.length = end + 4 + n;
            return m;
        }

        static String full(String name) {
            String[][] compact = { { "i", "Call-ID" }, { "m", "Contact" }, { "l", "Content-Length" }, { "c", "Content-Type" },
                    { "f", "From" }, { "t", "To" }, { "v", "Via" }, { "o", "Event" } };
            for (String[] c : compact) {
                if (c[0].equalsIgnoreCase(name)) {
                    return c[1];
                }
            }
            return name;
        }

        boolean isRequest() {
            return !first.startsWith("SIP/2.0");
        }

        String method() {
            return isRequest() ? first.substring(0, first.indexOf(' ')) : get("CSeq").split(" ")[1];
        }

        String uri() {
            return first.split(" ")[1];
        }

        int code() {
            return isRequest() ? 0 : Integer.parseInt(first.split(" ")[1]);
        }

        String get(String name) {
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    return h[1];
                }
            }
            return null;
        }

        List<String> all(String name) {
            List<String> out = new ArrayList<String>();
            for (String[] h : headers) {
                if (h[0].equalsIgnoreCase(name)) {
                    out.add(h[1]);
                }
            }
            return out;
        }

        Msg set(String name, String value) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    headers.remove(i);
                }
            }
            return add(name, value);
        }

        Msg add(String name, String value) {
            if (value != null) {
                headers.add(new String[] { name, value });
            }
            return this;
        }

        byte[] bytes() {
            StringBuilder sb = new StringBuilder(first).append("\r\n");
            for (String[] h : headers) {
                if (!h[0].equalsIgnoreCase("Content-Length")) {
                    sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
                }
            }
            sb.append("Content-Length: ").append(body.length).append("\r\n\r\n");
            byte[] head = sb.toString().getBytes(StandardCharsets.UTF_8);
            byte[] all = new byte[head.length + body.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(body, 0, all, head.length, body.length);
            return all;
        }
    }

    static String uriOf(String value) {
        if (value == null) {
            return null;
        }
        int lt = value.indexOf('<');
        return lt >= 0 ? value.substring(lt + 1, value.indexOf('>', lt)) : value.split(";")[0].trim();
    }

    /** "sip:+1555@ims;user=phone" and "tel:+1555" give "+1555". */
    static String number(String uri) {
        if (uri == null) {
            return null;
        }
        String u = uriOf(uri);
        u = u.substring(u.indexOf(':') + 1);
        return u.split("[@;]")[0];
    }

    static String tag(String value) {
        for (String p : value.substring(Math.max(0, value.lastIndexOf('>'))).split(";")) {
            if (p.trim().startsWith("tag=")) {
                return p.trim().substring(4);
            }
        }
        return null;
    }

    static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    // ---- start and stop ----

    public synchronized void start(int port) throws IOException {
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        udp = new DatagramSocket(new InetSocketAddress(lo, port));
        this.port = udp.getLocalPort();
        try {
            tcp = new ServerSocket(this.port, 10, lo);
        } catch (java.net.BindException e) {
            // a free UDP port whose TCP port is taken (another program's connection): another port
            udp.close();
            if (port != 0) {
                throw e;
            }
            start(0);
            return;
        }
        running = true;
        thread("ims-udp", new Runnable() {
            public void run() {
                readUdp();
            }
        });
        thread("ims-tcp", new Runnable() {
            public void run() {
                acceptTcp();
            }
        });
    }

    public int getPort() {
        return port;
    }

    public synchronized void stop() {
        running = false;
        udp.close();
        try {
            tcp.close();
        } catch (IOException ignored) {
        }
    }

    private static void thread(String name, Runnable r) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        t.start();
    }

    private void readUdp() {
        byte[] buf = new byte[65536];
        while (running) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                Msg m = Msg.parse(p.getData(), p.getLength());
                if (m != null) {
                    received(m, new Peer(p.getSocketAddress(), null));
                }
            } catch (IOException e) {
                return;
            } catch (RuntimeException e) {
                note("bad message: " + e);
            }
        }
    }

    private void acceptTcp() {
        while (running) {
            try {
                final Socket s = tcp.accept();
                thread("ims-tcp-conn", new Runnable() {
                    public void run() {
                        readTcp(s);
                    }
                });
            } catch (IOException e) {
                return;
            }
        }
    }

    private void readTcp(Socket s) {
        byte[] buf = new byte[65536];
        int used = 0;
        try {
            InputStream in = s.getInputStream();
            Peer peer = new Peer(s.getRemoteSocketAddress(), s.getOutputStream());
            int n;
            while ((n = in.read(buf, used, buf.length - used)) > 0) {
                used += n;
                Msg m;
                while ((used = dropLineEnds(buf, used)) > 0 && (m = Msg.parse(buf, used)) != null) {
                    System.arraycopy(buf, m.length, buf, 0, used - m.length);
                    used -= m.length;
                    try {
                        received(m, peer);
                    } catch (RuntimeException e) {
                        note("bad message: " + e);
                    }
                }
            }
        } catch (IOException ignored) {
        }
    }

    /** Drops the CRLFs (keep-alives) before the next message in buf; gives the bytes left. */
    private static int dropLineEnds(byte[] buf, int used) {
        int skip = 0;
        while (skip < used && (buf[skip] == '\r' || buf[skip] == '\n')) {
            skip++;
        }
        System.arraycopy(buf, skip, buf, 0, used - skip);
        return used - skip;
    }

    void send(Peer to, Msg m) {
        byte[] data = m.bytes();
        try {
            if (to.out != null) {
                synchronized (to.out) {
                    to.out.write(data);
                    to.out.flush();
                }
            } else {
                udp.send(new DatagramPacket(data, data.length, to.address));
            }
        } catch (IOException e) {
            note("send failed: " + e);
        }
    }

    synchronized void note(String line) {
        log.add(line);
        System.out.println(line);
    }

    // ---- handling ----

    private Msg response(Msg req, int code, String phrase) {
        Msg r = new Msg();
        r.first = "SIP/2.0 " + code + " " + phrase;
        for (String v : req.all("Via")) {
            r.add("Via", v);
        }
        for (String rr : req.all("Record-Route")) {
            r.add("Record-Route", rr);
        }
        r.add("From", req.get("From"));
        String to = req.get("To");
        r.add("To", code > 100 && tag(to) == null ? to + ";tag=" + token() : to);
        r.add("Call-ID", req.get("Call-ID"));
        r.add("CSeq", req.get("CSeq"));
        return r;
    }

    void received(Msg m, Peer from) {
        String callId = m.get("Call-ID");
        note((m.isRequest() ? "<- " + m.method() + " " + m.uri() : "<- " + m.first) + " (" + callId + ")");
        Peer[] legs = routed.get(callId);
        if (legs != null && !"REGISTER".equals(m.method())) {
            relay(m, from, legs);
            return;
        }
        if (!m.isRequest()) {
            Dialog d = dialogs.get(callId);
            if (d != null) {
                dialogResponse(d, m);
            }
            return;
        }
        String method = m.method();
        if ("REGISTER".equals(method)) {
            register(m, from);
        } else if ("SUBSCRIBE".equals(method) && (!dialogs.containsKey(callId) || dialogs.get(callId).members == null)) {
            subscribe(m, from);
        } else if ("MESSAGE".equals(method)) {
            message(m, from);
        } else if ("INVITE".equals(method) && !dialogs.containsKey(callId)) {
            invite(m, from);
        } else if (dialogs.containsKey(callId)) {
            inDialog(dialogs.get(callId), m);
        } else if ("ACK".equals(method)) {
            return;
        } else if ("OPTIONS".equals(method) || "PUBLISH".equals(method) || "NOTIFY".equals(method)) {
            send(from, response(m, 200, "OK"));
        } else {
            send(from, response(m, 481, "Call/Transaction Does Not Exist"));
        }
    }

    /** nonces of the registrar's challenges not yet answered */
    private final java.util.Set<String> nonces = ConcurrentHashMap.newKeySet();

    /**
     * The subscriber's SIP password, as the carrier's subscriber database holds it for the private
     * identity; the provisioning server hands the same password out in the configuration.
     */
    public static String subscriberPassword(String impi) {
        return Long.toHexString(("subscriber:" + impi).hashCode() & 0xffffffffL);
    }

    /** Whether the REGISTER answers one of the registrar's nonces with the subscriber's digest. */
    private boolean authorized(Msg m) {
        String auth = m.get("Authorization");
        if (auth == null || !auth.trim().startsWith("Digest")) {
            return false;
        }
        Map<String, String> p = new ConcurrentHashMap<String, String>();
        for (String part : auth.trim().substring(6).split(",")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                p.put(part.substring(0, eq).trim(), part.substring(eq + 1).trim().replace("\"", ""));
            }
        }
        String user = p.get("username"), nonce = p.get("nonce"), qop = p.get("qop");
        if (user == null || nonce == null || p.get("response") == null || !nonces.remove(nonce)) {
            return false;
        }
        String ha1 = md5(user + ":" + p.get("realm") + ":" + subscriberPassword(user));
        String ha2 = md5("REGISTER:" + p.get("uri"));
        return p.get("response").equals(md5(ha1 + ":" + nonce + ":"
                + (qop != null ? p.get("nc") + ":" + p.get("cnonce") + ":" + qop + ":" : "") + ha2));
    }

    private static String md5(String s) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private void register(Msg m, Peer from) {
        String aor = uriOf(m.get("To"));
        if (!authorized(m)) {
            // Challenged first: the REGISTER again with the digest of the subscriber's password.
            String nonce = token();
            nonces.add(nonce);
            Msg r = response(m, 401, "Unauthorized");
            r.add("WWW-Authenticate", "Digest realm=\"" + aor.substring(aor.indexOf('@') + 1)
                    + "\",nonce=\"" + nonce + "\",algorithm=MD5,qop=\"auth\"");
            send(from, r);
            return;
        }
        String contact = m.get("Contact");
        String e = m.get("Expires");
        int expires = e != null ? Integer.parseInt(e.trim()) : 600;
        Msg r = response(m, 200, "OK");
        if (expires == 0 || contact == null) {
            users.remove(number(aor));
            r.add("Expires", "0");
        } else {
            users.put(number(aor), new Binding(aor, uriOf(contact), from));
            r.add("Contact", contact.replaceAll(";expires=[0-9]+", "") + ";expires=" + expires);
            r.add("Expires", String.valueOf(expires));
            r.add("P-Associated-URI", "<" + aor + ">");
            r.add("Service-Route", "<sip:orig@127.0.0.1:" + port + ";lr>");
        }
        send(from, r);
    }

    private void subscribe(Msg m, Peer from) {
        Msg r = response(m, 200, "OK");
        String e = m.get("Expires");
        int expires = e != null ? Integer.parseInt(e.trim()) : 600;
        r.add("Expires", String.valueOf(expires));
        r.add("Contact", "<sip:127.0.0.1:" + port + ">");
        send(from, r);
        Dialog d = new Dialog(from);
        d.callId = m.get("Call-ID");
        d.localTag = tag(r.get("To"));
        d.remoteTag = tag(m.get("From"));
        d.localUri = uriOf(m.get("To"));
        d.remoteUri = uriOf(m.get("From"));
        d.target = uriOf(m.get("Contact"));
        String aor = uriOf(m.get("To"));
        Binding b = users.get(number(aor));
        String state = b == null || expires == 0 ? "terminated" : "active";
        String xml = "<?xml version=\"1.0\"?>\n<reginfo xmlns=\"urn:ietf:params:xml:ns:reginfo\" version=\"0\" state=\"full\">\n"
                + " <registration aor=\"" + aor + "\" id=\"r1\" state=\"" + state + "\">\n"
                + "  <contact id=\"c1\" state=\"" + state + "\" event=\"" + (b == null ? "deactivated" : "registered")
                + "\" expires=\"" + expires + "\">\n   <uri>" + (b == null ? aor : b.contact) + "</uri>\n  </contact>\n"
                + " </registration>\n</reginfo>\n";
        Msg notify = request(d, "NOTIFY");
        notify.add("Event", "reg");
        notify.add("Subscription-State", expires == 0 ? "terminated" : "active;expires=" + expires);
        notify.add("Content-Type", "application/reginfo+xml");
        notify.body = xml.getBytes(StandardCharsets.UTF_8);
        send(from, notify);
    }

    private void message(Msg m, Peer from) {
        String type = m.get("Content-Type");
        if (type == null || !type.contains("application/vnd.3gpp.sms")) {
            Binding to = users.get(number(m.uri()));
            if (to != null) {
                Msg fwd = forward(m, to);
                send(to.peer, fwd);
            }
            send(from, response(m, 200, "OK"));
            return;
        }
        send(from, response(m, 202, "Accepted"));
        SMSData sms = SMSEncoder.decode(direct(m.body), m.body.length, true);
        if (sms == null || sms.getType() != twrap_sms_type_t.twrap_sms_type_rpdata) {
            note("   RP " + (sms == null ? "unreadable" : sms.getType() + " mr=" + sms.getMR()));
            return;
        }
        String sender = number(m.get("From"));
        note("   SMS from " + sender + " to " + sms.getDA() + ": " + sms.getText());
        Binding back = users.get(sender);
        RPMessage ack = SMSEncoder.encodeACK(sms.getMR(), SMSC, sender, true);
        sendSmsMessage(back != null ? back : new Binding(uriOf(m.get("From")), uriOf(m.get("From")), from), bytes(ack),
                m.get("Call-ID"));
        Binding to = users.get(sms.getDA());
        if (to != null) {
            sendSms(sms.getDA(), sender, sms.getText());
        }
    }

    /** Sends a registered user an SMS; false when the user is not registered. */
    public boolean sendSms(String toNumber, String fromNumber, String text) {
        Binding to = users.get(toNumber);
        if (to == null) {
            return false;
        }
        RPMessage rp = SMSEncoder.encodeDeliver(++smsReference & 0xFF, SMSC, fromNumber, text);
        sendSmsMessage(to, bytes(rp), null);
        return true;
    }

    private void sendSmsMessage(Binding to, byte[] rp, String inReplyTo) {
        Dialog d = new Dialog(to.peer);
        d.callId = token() + "@ims";
        d.localTag = token();
        d.localUri = "sip:" + SMSC + "@ims.stand-in";
        d.remoteUri = to.aor;
        d.target = to.contact;
        Msg msg = request(d, "MESSAGE");
        msg.add("P-Asserted-Identity", "<sip:" + SMSC + "@ims.stand-in>");
        msg.add("Content-Type", "application/vnd.3gpp.sms");
        msg.add("In-Reply-To", inReplyTo);
        msg.body = rp;
        send(to.peer, msg);
    }

    private static ByteBuffer direct(byte[] data) {
        ByteBuffer b = ByteBuffer.allocateDirect(data.length);
        b.put(data);
        return b;
    }

    private static byte[] bytes(RPMessage rp) {
        ByteBuffer b = ByteBuffer.allocateDirect((int) rp.getPayloadLength());
        rp.getPayload(b, b.capacity());
        byte[] out = new byte[b.capacity()];
        b.get(out);
        return out;
    }

    private Msg request(Dialog d, String method) {
        Msg m = new Msg();
        m.first = method + " " + d.target + " SIP/2.0";
        m.add("Via", "SIP/2.0/" + (d.peer.out != null ? "TCP" : "UDP") + " 127.0.0.1:" + port + ";branch=z9hG4bK" + token());
        m.add("Max-Forwards", "70");
        m.add("From", "<" + d.localUri + ">;tag=" + d.localTag);
        m.add("To", "<" + d.remoteUri + ">" + (d.remoteTag != null ? ";tag=" + d.remoteTag : ""));
        m.add("Call-ID", d.callId);
        m.add("CSeq", (d.cseq++) + " " + method);
        if ("INVITE".equals(method)) {
            m.add("Contact", "<sip:" + number(d.localUri) + "@127.0.0.1:" + port + ">");
        }
        if (!"ACK".equals(method) && !"BYE".equals(method) && !"NOTIFY".equals(method)) {
            dialogs.put(d.callId, d);
        }
        return m;
    }

    private Msg forward(Msg m, Binding to) {
        Msg f = new Msg();
        f.first = m.method() + " " + to.contact + " SIP/2.0";
        f.add("Via", "SIP/2.0/" + (to.peer.out != null ? "TCP" : "UDP") + " 127.0.0.1:" + port + ";branch=z9hG4bK" + token());
        for (String[] h : m.headers) {
            if (!h[0].equalsIgnoreCase("Route")) {
                f.headers.add(h);
            }
        }
        f.body = m.body;
        return f;
    }

    private static String sdp(String direction) {
        return "v=0\r\no=ims 1 1 IN IP4 127.0.0.1\r\ns=-\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
                + "m=audio 49170 RTP/AVP 0 8 116\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:8 PCMA/8000\r\n"
                + "a=rtpmap:116 telephone-event/8000\r\na=" + direction + "\r\n";
    }

    private void invite(Msg m, Peer from) {
        Binding callee = users.get(number(m.uri()));
        if (callee != null && !callee.peer.same(from)) {
            // route the call between two registered users; in-dialog requests come back through the core
            routed.put(m.get("Call-ID"), new Peer[] { from, callee.peer });
            Msg f = forward(m, callee);
            f.add("Record-Route", "<sip:127.0.0.1:" + port + ";lr>");
            send(callee.peer, f);
            return;
        }
        // answer as the called party
        Dialog d = new Dialog(from);
        d.callId = m.get("Call-ID");
        d.remoteTag = tag(m.get("From"));
        d.localUri = uriOf(m.get("To"));
        d.remoteUri = uriOf(m.get("From"));
        d.target = uriOf(m.get("Contact"));
        send(from, response(m, 100, "Trying"));
        Msg ringing = response(m, 180, "Ringing");
        d.localTag = tag(ringing.get("To"));
        send(from, ringing);
        Msg ok = response(m, 200, "OK");
        ok.set("To", m.get("To") + ";tag=" + d.localTag);
        // a URI that is not a number is a conference factory the core hosts: it answers as the focus
        boolean focus = !number(m.uri()).matches("[+0-9*#%A-F]+");
        if (focus) {
            d.members = new ArrayList<String>();
            d.members.add(d.remoteUri);
        }
        ok.add("Contact", "<sip:" + number(d.localUri) + "@127.0.0.1:" + port + ">" + (focus ? ";isfocus" : ""));
        if (!focus && !m.uri().contains("user=dialstring") && String.valueOf(m.get("Contact")).contains("+g.3gpp.dynamic-stn")) {
            ok.add("Feature-Caps", featureCaps());
        }
        ok.add("Content-Type", "application/sdp");
        ok.body = sdp("sendrecv").getBytes(StandardCharsets.UTF_8);
        dialogs.put(d.callId, d);
        send(from, ok);
        if (m.uri().contains("user=dialstring")) {
            // USSD: the service's reply ends the session (3GPP TS 24.390)
            String code = number(m.uri()).replace("%23", "#");
            String text = ussdReply != null ? ussdReply : "Code " + code + " received";
            d.remoteTag = tag(m.get("From"));
            dialogs.remove(d.callId);
            Msg bye = request(d, "BYE");
            bye.add("Content-Type", "application/vnd.3gpp.ussd+xml");
            bye.body = ("<?xml version=\"1.0\"?><ussd-data><language>en</language><ussd-string>" + text
                    + "</ussd-string></ussd-data>").getBytes(StandardCharsets.UTF_8);
            send(from, bye);
        }
    }

    /** Offers video on every confirmed call the core is party to (a re-INVITE with audio and video). */
    public void offerVideo() {
        for (Dialog d : dialogs.values()) {
            if (d.confirmed) {
                Msg inv = request(d, "INVITE");
                inv.add("Content-Type", "application/sdp");
                inv.body = (sdp("sendrecv") + "m=video 49172 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\na=sendrecv\r\n")
                        .getBytes(StandardCharsets.UTF_8);
                send(d.peer, inv);
            }
        }
    }

    /** Calls a registered user from the given number; false when the user is not registered. */
    public boolean call(String toNumber, String fromNumber) {
        Binding to = users.get(toNumber);
        if (to == null) {
            return false;
        }
        Dialog d = new Dialog(to.peer);
        d.callId = token() + "@ims";
        d.localTag = token();
        d.localUri = "sip:" + fromNumber + "@ims.stand-in";
        d.remoteUri = to.aor;
        d.target = to.contact;
        Msg inv = request(d, "INVITE");
        inv.add("P-Asserted-Identity", "<sip:" + fromNumber + "@ims.stand-in>");
        inv.add("Accept-Contact", "*;+g.3gpp.icsi-ref=\"urn%3Aurn-7%3A3gpp-service.ims.icsi.mmtel\"");
        inv.add("Feature-Caps", featureCaps());
        inv.add("Content-Type", "application/sdp");
        inv.body = sdp("sendrecv").getBytes(StandardCharsets.UTF_8);
        d.invite = inv;
        send(to.peer, inv);
        return true;
    }

    /**
     * Sends BYE on every confirmed call the core is party to, and CANCEL on each of the core's
     * calls that still rings (its caller gives up); the callee's 487 to the INVITE is acknowledged.
     */
    public void hangupAll() {
        for (Dialog d : dialogs.values()) {
            if (d.confirmed) {
                send(d.peer, request(d, "BYE"));
                dialogs.remove(d.callId);
            } else if (d.invite != null) {
                send(d.peer, cancel(d.invite));
            }
        }
    }

    /** The CANCEL of an INVITE the core sent (RFC 3261 9.1): its URI, Via, From, To, Call-ID and CSeq number. */
    private static Msg cancel(Msg invite) {
        Msg c = new Msg();
        c.first = "CANCEL " + invite.uri() + " SIP/2.0";
        c.add("Via", invite.get("Via"));
        c.add("Max-Forwards", "70");
        c.add("From", invite.get("From"));
        c.add("To", invite.get("To"));
        c.add("Call-ID", invite.get("Call-ID"));
        c.add("CSeq", invite.get("CSeq").split(" ")[0] + " CANCEL");
        return c;
    }

    private void dialogResponse(Dialog d, Msg r) {
        int code = r.code();
        if (!"INVITE".equals(r.method()) || code < 200) {
            // a conference's dialog outlives the answers to its NOTIFYs; a cancelled call's, the
            // 200 to its CANCEL (the 487 to the INVITE follows)
            if (code >= 200 && d.members == null && !"CANCEL".equals(r.method())) {
                dialogs.remove(d.callId, d);
            }
            return;
        }
        d.invite = null;
        d.remoteTag = tag(r.get("To"));
        if (r.get("Contact") != null) {
            d.target = uriOf(r.get("Contact"));
        }
        Msg ack = request(d, "ACK");
        ack.set("CSeq", r.get("CSeq").split(" ")[0] + " ACK");
        send(d.peer, ack);
        if (code < 300) {
            d.confirmed = true;
        } else {
            dialogs.remove(d.callId);
        }
    }

    private void inDialog(Dialog d, Msg m) {
        String method = m.method();
        if ("ACK".equals(method)) {
            d.confirmed = true;
        } else if ("BYE".equals(method)) {
            dialogs.remove(d.callId);
            send(d.peer, response(m, 200, "OK"));
        } else if ("CANCEL".equals(method)) {
            send(d.peer, response(m, 200, "OK"));
        } else if ("REFER".equals(method) && d.members != null) {
            refer(d, m);
        } else if ("SUBSCRIBE".equals(method) && d.members != null) {
            // the conference event package (RFC 4575), subscribed in the conference's dialog
            send(d.peer, response(m, 200, "OK"));
            notifyConference(d);
        } else if ("INVITE".equals(method)) {
            String body = new String(m.body, StandardCharsets.UTF_8);
            String dir = body.contains("a=sendonly") ? "recvonly" : body.contains("a=inactive") ? "inactive" : "sendrecv";
            Msg ok = response(m, 200, "OK");
            ok.set("To", m.get("To"));
            ok.add("Contact", "<sip:" + number(d.localUri) + "@127.0.0.1:" + port + ">");
            ok.add("Content-Type", "application/sdp");
            ok.body = sdp(dir).getBytes(StandardCharsets.UTF_8);
            send(d.peer, ok);
        } else {
            if ("INFO".equals(method)) {
                note("   INFO " + new String(m.body, StandardCharsets.UTF_8).trim().replace("\r\n", " "));
            }
            send(d.peer, response(m, 200, "OK"));
        }
    }

    /**
     * A REFER to the focus: the participant named in Refer-To is brought in. The core is the far
     * end of the participant's call named in Replaces, so that call ends once the participant has
     * answered the focus (the NOTIFY's sipfrag reports the 200).
     */
    private void refer(Dialog d, Msg m) {
        String referTo = m.get("Refer-To");
        if (referTo == null) {
            send(d.peer, response(m, 400, "Missing Refer-To"));
            return;
        }
        note("   Refer-To " + referTo);
        send(d.peer, response(m, 202, "Accepted"));
        Dialog replaced = null;
        int at = referTo.indexOf("Replaces=");
        if (at >= 0) {
            // call-id;to-tag=..;from-tag=.. (RFC 3891): the core's own tag in that call, then the
            // referrer's; the Refer-To URI names the core's party in it
            String[] replaces = java.net.URLDecoder.decode(referTo.substring(at + 9).split("[>&]")[0], StandardCharsets.UTF_8).split(";");
            replaced = dialogs.get(replaces[0]);
            if (replaced != null && !(replaces.length == 3 && replaces[1].equals("to-tag=" + replaced.localTag)
                    && replaces[2].equals("from-tag=" + replaced.remoteTag) && referTo.startsWith("<sip:")
                    && number(referTo).equals(number(replaced.localUri)))) {
                replaced = null;
            }
        }
        Msg notify = request(d, "NOTIFY");
        notify.add("Event", "refer");
        notify.add("Subscription-State", "terminated;reason=noresource");
        notify.add("Content-Type", "message/sipfrag;version=2.0");
        notify.body = (replaced != null || at < 0 ? "SIP/2.0 200 OK\r\n" : "SIP/2.0 481 Call/Transaction Does Not Exist\r\n")
                .getBytes(StandardCharsets.UTF_8);
        send(d.peer, notify);
        if (replaced != null && replaced != d) {
            dialogs.remove(replaced.callId);
            send(replaced.peer, request(replaced, "BYE"));
            d.members.add(uriOf(referTo).split("[;?]")[0]);
            notifyConference(d);
        }
    }

    /** Tells the conference's creator who is in it (conference-info, RFC 4575). */
    private void notifyConference(Dialog d) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<conference-info"
                + " xmlns=\"urn:ietf:params:xml:ns:conference-info\" entity=\"" + d.localUri + "\" state=\"full\""
                + " version=\"" + d.cseq + "\">\r\n<users>\r\n");
        for (String member : d.members) {
            xml.append("<user entity=\"").append(member).append("\">\r\n<endpoint entity=\"").append(member)
                    .append("\">\r\n<status>connected</status>\r\n</endpoint>\r\n</user>\r\n");
        }
        xml.append("</users>\r\n</conference-info>\r\n");
        Msg notify = request(d, "NOTIFY");
        notify.add("Event", "conference");
        notify.add("Subscription-State", "active;expires=3600");
        notify.add("Content-Type", "application/conference-info+xml");
        notify.body = xml.toString().getBytes(StandardCharsets.UTF_8);
        send(d.peer, notify);
    }

    /** Passes a message of a routed call to the other leg: requests get our Via, responses lose it. */
    private void relay(Msg m, Peer from, Peer[] legs) {
        Peer to = legs[0].same(from) ? legs[1] : legs[0];
        if (m.isRequest()) {
            String target = m.uri();
            Msg f = new Msg();
            f.first = m.first;
            f.add("Via", "SIP/2.0/" + (to.out != null ? "TCP" : "UDP") + " 127.0.0.1:" + port + ";branch=z9hG4bK" + token());
            boolean droppedRoute = false;
            for (String[] h : m.headers) {
                if (h[0].equalsIgnoreCase("Route") && !droppedRoute && h[1].contains("127.0.0.1:" + port)) {
                    droppedRoute = true;
                    continue;
                }
                f.headers.add(h);
            }
            f.first = m.method() + " " + target + " SIP/2.0";
            f.body = m.body;
            send(to, f);
            if ("BYE".equals(m.method())) {
                routed.remove(m.get("Call-ID"));
            }
        } else {
            Msg f = new Msg();
            f.first = m.first;
            boolean droppedVia = false;
            for (String[] h : m.headers) {
                if (h[0].equalsIgnoreCase("Via") && !droppedVia) {
                    droppedVia = true;
                    continue;
                }
                f.headers.add(h);
            }
            f.body = m.body;
            send(to, f);
            if ("INVITE".equals(m.method()) && m.code() >= 300) {
                routed.remove(m.get("Call-ID"));
            }
        }
    }

    /** Runs one console line (sms, call, bye, video, ussd, users) and returns what the console prints. */
    public String command(String line) {
        String[] w = line.trim().split(" ", 4);
        if (w[0].equals("sms") && w.length == 4) {
            return sendSms(w[1], w[2], w[3]) ? "sent" : "not registered: " + w[1];
        } else if (w[0].equals("call") && w.length >= 3) {
            return call(w[1], w[2]) ? "calling" : "not registered: " + w[1];
        } else if (w[0].equals("bye")) {
            hangupAll();
        } else if (w[0].equals("video")) {
            offerVideo();
        } else if (w[0].equals("ussd") && w.length > 1) {
            ussdReply = line.trim().substring(5);
        } else if (w[0].equals("users")) {
            StringBuilder out = new StringBuilder();
            for (Binding b : users.values()) {
                out.append(out.length() > 0 ? "\n" : "").append(b.aor).append(" -> ").append(b.contact);
            }
            return out.toString();
        } else if (!w[0].isEmpty()) {
            return "commands: sms <to> <from> <text> | call <to> <from> | bye (ends the calls, cancels the ringing ones) | video | ussd <text> | users | quit";
        }
        return "";
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("ims.port", 5060);
        ImsCore core = new ImsCore();
        core.start(port);
        System.out.println("IMS core stand-in on 127.0.0.1:" + core.getPort() + " (UDP and TCP)");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
            String answer = core.command(line);
            if (!answer.isEmpty()) {
                System.out.println(answer);
            }
        }
        core.stop();
    }
}
