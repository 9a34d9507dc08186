/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP). It keeps the settings the app gives it, talks
 * SIP over UDP or TCP to the P-CSCF host and port set with setProxyCSCF, matches what comes back
 * to its sessions and reports through SipCallback. IPsec, TLS, SigComp, DSCP, STUN and DNS are
 * only kept as set: no tunnel, no compression, no marking and no lookup is done.
 */
package org.doubango.tinyWRAP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

public class SipStack {
    static int codecs;
    static final Map<Integer, Integer> codecPriorities = new HashMap<Integer, Integer>();
    static int debugLevel;
    static final Random random = new Random();

    final SipCallback callback;
    String realm, impi, impu, password;
    private String proxyHost, transport = "UDP", localIp, stunHost;
    private int proxyPort, localPort, stunPort;
    final List<String[]> headers = new ArrayList<String[]>();
    private final List<String> dnsServers = new ArrayList<String>();
    private final List<String> sigCompCompartments = new ArrayList<String>();
    final Map<String, Object> options = new HashMap<String, Object>();
    final Map<String, SipSession> sessionsByCallId = new ConcurrentHashMap<String, SipSession>();
    final Timer timer = new Timer("sip-stack-timer", true);
    int callCount;

    private volatile boolean running;
    private DatagramSocket udp;
    private Socket tcp;
    private OutputStream tcpOut;
    private DDebugCallback debugCallback;

    public SipStack(SipCallback callback, String realm, String impi, String impu) {
        this.callback = callback;
        this.realm = realm;
        this.impi = impi;
        this.impu = impu;
    }

    // ---- static settings ----

    public static boolean initialize(String ipVersion) {
        return true;
    }

    public static void setCodecs(tdav_codec_id_t codec) {
        codecs = codec.swigValue();
    }

    public static void setCodecs_2(int codecFlags) {
        codecs = codecFlags;
    }

    public static void setCodecs_2(String codecFlags) {
        try {
            codecs = Integer.decode(codecFlags.trim());
        } catch (RuntimeException e) {
            codecs = 0;
        }
    }

    public static boolean setCodecPriority_2(int codec, int priority) {
        codecPriorities.put(codec, priority);
        return true;
    }

    public static void setMMFRDebuglevel(int level) {
        debugLevel = level;
    }

    // ---- identity and settings ----

    public boolean setRealm(String realm) {
        this.realm = realm;
        return realm != null;
    }

    public boolean setIMPI(String impi) {
        this.impi = impi;
        return impi != null;
    }

    public boolean setIMPU(String impu) {
        this.impu = impu;
        return impu != null && SipUri.isValid(impu);
    }

    public boolean setPassword(String password) {
        this.password = password;
        return true;
    }

    private boolean keep(String key, Object value) {
        options.put(key, value);
        return true;
    }

    public boolean setAMF(String amf) {
        return keep("amf", amf);
    }

    public boolean setOperatorId(String operatorId) {
        return keep("opid", operatorId);
    }

    public boolean setTLSSecAgree(boolean enabled) {
        return keep("tls-sec-agree", enabled);
    }

    public boolean setTlsPort(int port) {
        return keep("tls-port", port);
    }

    public boolean setProxyCSCF(String host, int port, String transport, String ipVersion) {
        if (host == null || host.isEmpty() || port <= 0) {
            return false;
        }
        this.proxyHost = host;
        this.proxyPort = port;
        this.transport = transport == null ? "UDP" : transport.toUpperCase();
        return true;
    }

    /** The P-CSCF host, with its port written to port[0]. */
    public String getPCSCFIPnPort(int[] port) {
        if (port != null && port.length > 0) {
            port[0] = proxyPort;
        }
        return proxyHost;
    }

    public boolean setLocalIP(String ip) {
        this.localIp = ip;
        return ip != null && !ip.isEmpty();
    }

    public boolean setLocalPort(int port) {
        this.localPort = port;
        return port >= 0 && port < 65536;
    }

    public boolean setSTUNServer(String host, int port) {
        stunHost = host;
        stunPort = port;
        return true;
    }

    /** No DNS lookup is made: the SRV query finds nothing. */
    public String dnsSrv(String service, int[] port) {
        return null;
    }

    /** No DNS lookup is made: the ENUM (NAPTR) query finds nothing. */
    public String dnsENUM(String service, String e164num, String domain) {
        return null;
    }

    public boolean setDnsDiscovery(boolean enabled) {
        return keep("dns-discovery", enabled);
    }

    public boolean setMaxDnsEntries(int count) {
        return keep("dns-max", count);
    }

    public boolean setConnectionTimeout(int seconds) {
        return keep("conn-timeout", seconds);
    }

    public boolean setDnsQtype(int qtype) {
        return keep("dns-qtype", qtype);
    }

    public boolean addDnsServer(String ip) {
        return dnsServers.add(ip);
    }

    public boolean deleteDnsServers() {
        dnsServers.clear();
        return true;
    }

    public boolean setResRouting(int mode) {
        return keep("res-routing", mode);
    }

    public boolean setUseOfSecurityHeaders(int use) {
        return keep("sec-headers", use);
    }

    public boolean setDscp(int signalling, int realTime) {
        return keep("dscp", signalling + "/" + realTime);
    }

    public boolean setKeepfeature(boolean enabled) {
        return keep("keep", enabled);
    }

    public boolean setQoS(boolean enabled) {
        return keep("precondition", enabled);
    }

    public boolean setEarlyIMS(boolean enabled) {
        return keep("early-ims", enabled);
    }

    public boolean setSSLCertificates(String privateKey, String publicKey, String caCert, boolean verify) {
        return keep("tls-certs", caCert);
    }

    public boolean addSigCompCompartment(String id) {
        return sigCompCompartments.add(id);
    }

    public boolean removeSigCompCompartment(String id) {
        return sigCompCompartments.remove(id);
    }

    public String getSigCompId() {
        return sigCompCompartments.isEmpty() ? null : sigCompCompartments.get(0);
    }

    public boolean setDebugCallback(DDebugCallback callback) {
        debugCallback = callback;
        return true;
    }

    public boolean setDebuglevel(int level) {
        debugLevel = level;
        return true;
    }

    public boolean setDebugPathAndFileSize(String path, int size) {
        return keep("debug-path", path);
    }

    public boolean addHeader(String name, String value) {
        synchronized (headers) {
            removeHeader(name);
            headers.add(new String[] { name, value });
        }
        return true;
    }

    public boolean removeHeader(String name) {
        synchronized (headers) {
            for (int i = headers.size() - 1; i >= 0; i--) {
                if (headers.get(i)[0].equalsIgnoreCase(name)) {
                    headers.remove(i);
                }
            }
        }
        return true;
    }

    // IPsec: the tunnel is the device's; the stand-in sends in the clear and only answers.
    public boolean ipsecAddCertificate(String path) {
        return keep("ipsec-cert", path);
    }

    public boolean ipsecSetTLSCertificates(String cert, String key, String ca, String cert2, String key2) {
        return keep("ipsec-tls", ca);
    }

    public boolean setXpressIPSecParametersForPh1(String a, String b, String c, int d, int e) {
        return keep("ipsec-ph1", a);
    }

    public boolean setXpressIPSecParametersForPh2(String a, String b, int c, int d) {
        return keep("ipsec-ph2", a);
    }

    public boolean ipsecOpenTunnel(String identity, String transport, String profile, String segwHost, String segwProxy,
            String localIp, boolean ipv6) {
        return false;
    }

    public boolean ipsecCloseTunnel() {
        return true;
    }

    public boolean ipsecAlarmExpiry() {
        return true;
    }

    /** A CRLF keep-alive (RFC 5626) on the connection to the P-CSCF. */
    public synchronized boolean sendkeepAlive() {
        try {
            if (tcpOut != null && tcp != null) {
                tcpOut.write("\r\n\r\n".getBytes("US-ASCII"));
                return true;
            }
            if (udp != null) {
                udp.send(new DatagramPacket(new byte[] { 13, 10, 13, 10 }, 4));
                return true;
            }
        } catch (IOException e) {
            log("keep-alive failed: " + e);
        }
        return false;
    }

    public boolean isValid() {
        return callback != null && realm != null && impi != null && impu != null;
    }

    // ---- start, stop and transport ----

    /** Opens the transport to the P-CSCF on a worker thread, then reports 951 or 954. */
    public boolean start() {
        if (running) {
            return true;
        }
        new Thread(new Runnable() {
            public void run() {
                try {
                    open();
                    running = true;
                    report(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_started, "Stack started"));
                } catch (IOException e) {
                    closeSockets();
                    report(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_failed_to_start, String.valueOf(e.getMessage())));
                }
            }
        }, "sip-stack-start").start();
        return true;
    }

    /** Ends the calls (BYE, CANCEL or a final response), then the registrations, then closes the transport. */
    public boolean stop() {
        for (SipSession s : sessionsByCallId.values()) {
            if (s instanceof InviteSession) {
                ((InviteSession) s).shutdown();
            }
        }
        for (SipSession s : sessionsByCallId.values()) {
            if (s instanceof RegistrationSession) {
                ((RegistrationSession) s).shutdown();
            }
        }
        final boolean wasRunning = running;
        running = false;
        closeSockets();
        for (SipSession s : sessionsByCallId.values()) {
            s.stopTimers();
        }
        sessionsByCallId.clear();
        new Thread(new Runnable() {
            public void run() {
                report(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_stopped, wasRunning ? "Stack stopped" : "Stack not running"));
            }
        }, "sip-stack-stop").start();
        return true;
    }

    /** The process that held the stack died: the transport closes, the sessions and timers go, nothing is sent or reported. */
    public void abandon() {
        running = false;
        closeSockets();
        for (SipSession s : sessionsByCallId.values()) {
            s.stopTimers();
        }
        sessionsByCallId.clear();
        timer.cancel();
    }

    private void open() throws IOException {
        if (proxyHost == null) {
            throw new IOException("No P-CSCF set");
        }
        InetAddress local = localIp == null || localIp.isEmpty() ? null : InetAddress.getByName(localIp);
        InetSocketAddress pcscf = new InetSocketAddress(proxyHost, proxyPort);
        if (transport.startsWith("TCP") || transport.startsWith("TLS")) {
            tcp = new Socket();
            // A restart binds the port of the last connection again, which may still be closing.
            tcp.setReuseAddress(true);
            tcp.bind(new InetSocketAddress(local, localPort));
            tcp.connect(pcscf, 5000);
            tcpOut = tcp.getOutputStream();
            localIp = tcp.getLocalAddress().getHostAddress();
            localPort = tcp.getLocalPort();
            final InputStream in = tcp.getInputStream();
            final Socket socket = tcp;
            new Thread(new Runnable() {
                public void run() {
                    readStream(socket, in);
                }
            }, "sip-stack-tcp").start();
        } else {
            udp = new DatagramSocket(new InetSocketAddress(local, localPort));
            udp.connect(pcscf);
            localIp = udp.getLocalAddress().getHostAddress();
            localPort = udp.getLocalPort();
            final DatagramSocket socket = udp;
            new Thread(new Runnable() {
                public void run() {
                    readDatagrams(socket);
                }
            }, "sip-stack-udp").start();
        }
    }

    private void closeSockets() {
        try {
            if (udp != null) {
                udp.close();
            }
            if (tcp != null) {
                tcp.close();
            }
        } catch (IOException ignored) {
        }
        udp = null;
        tcp = null;
    }

    private void readDatagrams(DatagramSocket socket) {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                socket.receive(p);
                SipMessage m = SipMessage.parse(p.getData(), 0, p.getLength());
                if (m != null) {
                    received(m);
                }
            } catch (IOException e) {
                break;
            } catch (RuntimeException e) {
                log("bad datagram: " + e);
            }
        }
    }

    private void readStream(Socket socket, InputStream in) {
        byte[] buf = new byte[65536];
        int used = 0;
        try {
            int n;
            while ((n = in.read(buf, used, buf.length - used)) > 0) {
                used += n;
                int skip = 0;
                while (skip < used && (buf[skip] == '\r' || buf[skip] == '\n')) {
                    skip++;
                }
                System.arraycopy(buf, skip, buf, 0, used - skip);
                used -= skip;
                SipMessage m;
                while (used > 0 && (m = SipMessage.parse(buf, 0, used)) != null) {
                    System.arraycopy(buf, m.wireLength, buf, 0, used - m.wireLength);
                    used -= m.wireLength;
                    received(m);
                }
                if (used == buf.length) {
                    used = 0;
                }
            }
        } catch (IOException | RuntimeException e) {
            log("connection read ended: " + e);
        }
        if (running && socket == tcp) {
            running = false;
            report(new StackEvent(tinyWRAPConstants.tsip_event_code_stack_disconnected, "Disconnected from the P-CSCF"));
        }
    }

    synchronized boolean send(SipMessage m) {
        byte[] data = m.toBytes();
        log("send:\n" + m);
        try {
            if (tcpOut != null && tcp != null) {
                tcpOut.write(data);
                tcpOut.flush();
                return true;
            }
            if (udp != null) {
                udp.send(new DatagramPacket(data, data.length));
                return true;
            }
        } catch (IOException e) {
            log("send failed: " + e);
        }
        return false;
    }

    private void received(SipMessage m) {
        log("recv:\n" + m);
        SipSession session = sessionsByCallId.get(String.valueOf(m.callId()));
        if (m.isResponse()) {
            if (session != null) {
                session.onResponse(m);
            }
            return;
        }
        if ("ACK".equals(m.method)) {
            if (session != null) {
                session.onRequest(m);
            }
            return;
        }
        if (session != null) {
            session.onRequest(m);
        } else if ("INVITE".equals(m.method)) {
            CallSession call = new CallSession(this, m);
            call.sendResponse(m, 100, "Trying", null, null);
            call.sendResponse(m, 180, "Ringing", null, null);
            report(new InviteEvent(tsip_invite_event_type_t.tsip_i_newcall, m.code, "Incoming call", null, m, call));
        } else if ("MESSAGE".equals(m.method)) {
            MessagingSession ms = new MessagingSession(this, m);
            report(new MessagingEvent(tsip_message_event_type_t.tsip_i_message, 0, "Incoming message", null, m, ms));
        } else if ("OPTIONS".equals(m.method)) {
            OptionsSession os = new OptionsSession(this, m);
            report(new OptionsEvent(tsip_options_event_type_t.tsip_i_options, 0, "Incoming options", null, m, os));
        } else if ("CANCEL".equals(m.method) || "BYE".equals(m.method) || "NOTIFY".equals(m.method)) {
            new SipSession(this, m).sendResponse(m, 481, "Call/Transaction Does Not Exist", null, null);
        } else {
            new SipSession(this, m).sendResponse(m, 501, "Not Implemented", null, null);
        }
    }

    void report(SipEvent e) {
        try {
            if (e instanceof DialogEvent) {
                callback.OnDialogEvent((DialogEvent) e);
            } else if (e instanceof StackEvent) {
                callback.OnStackEvent((StackEvent) e);
            } else if (e instanceof InviteEvent) {
                callback.OnInviteEvent((InviteEvent) e);
            } else if (e instanceof MessagingEvent) {
                callback.OnMessagingEvent((MessagingEvent) e);
            } else if (e instanceof OptionsEvent) {
                callback.OnOptionsEvent((OptionsEvent) e);
            } else if (e instanceof RegistrationEvent) {
                callback.OnRegistrationEvent((RegistrationEvent) e);
            } else if (e instanceof SubscriptionEvent) {
                callback.OnSubscriptionEvent((SubscriptionEvent) e);
            }
        } catch (RuntimeException ex) {
            log("callback failed: " + ex);
        }
    }

    void log(String text) {
        if (debugCallback != null && debugLevel > 0) {
            debugCallback.OnDebugInfo(text);
        }
    }

    // ---- what sessions need ----

    String localIp() {
        return localIp;
    }

    int localPort() {
        return localPort;
    }

    String transport() {
        return transport.startsWith("TCP") || transport.startsWith("TLS") ? "TCP" : "UDP";
    }

    boolean isRunning() {
        return running;
    }

    static String token() {
        return Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    public void delete() {
    }
}
