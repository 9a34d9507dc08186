/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): an audio or audio/video call: INVITE out, DTMF by INFO, transfer by REFER; statistics and QoS are kept values.
 */
package org.doubango.tinyWRAP;

import java.nio.charset.StandardCharsets;

public class CallSession extends InviteSession {
    private T140Callback t140Callback;
    private String sessionTimerRefresher;
    private int sessionTimer;
    private tmedia_qos_stype_t qosType;
    private tmedia_qos_strength_t qosStrength;
    private int rssi, cameraResolution;

    public CallSession(SipStack stack) {
        super(stack);
    }

    CallSession(SipStack stack, SipMessage invite) {
        super(stack, invite);
        stack.sessionsByCallId.put(callId, this);
    }

    public boolean callAudio(String uri) {
        return callAudio(uri, null);
    }

    public boolean callAudio(String uri, ActionConfig config) {
        return invite(uri, twrap_media_type_t.twrap_media_audio, config);
    }

    public boolean callAudioVideo(String uri, ActionConfig config) {
        return invite(uri, twrap_media_type_t.twrap_media_audio_video, config);
    }

    /** INVITE from the given identity; a preferred identity (a user name) goes in P-Preferred-Identity. */
    public boolean call(String uri, String fromId, twrap_media_type_t type, ActionConfig config, String preferredUser) {
        if (fromId != null) {
            setFromUri(fromId);
        }
        if (preferredUser != null && !preferredUser.isEmpty()) {
            addHeader("P-Preferred-Identity", "<sip:" + preferredUser + "@" + SipUri.host(stack.realm) + ">");
        }
        return invite(uri, type, config);
    }

    /** Sends the digit (0-9, 10 for '*', 11 for '#') as an INFO with application/dtmf-relay. */
    public boolean sendDTMF(int digit) {
        if (digit < 0 || digit > 15 || state != State.CONNECTED) {
            return false;
        }
        String signal = digit < 10 ? String.valueOf(digit) : digit == 10 ? "*" : digit == 11 ? "#" : String.valueOf((char) ('A' + digit - 12));
        byte[] body = ("Signal=" + signal + "\r\nDuration=160\r\n").getBytes(StandardCharsets.UTF_8);
        return sendRequest(newRequest("INFO", null, body, "application/dtmf-relay"));
    }

    public boolean transfer(String uri) {
        if (state != State.CONNECTED) {
            return false;
        }
        SipMessage m = newRequest("REFER", null, null, null);
        m.set("Refer-To", uri.startsWith("<") ? uri : "<" + uri + ">");
        m.set("Referred-By", "<" + stack.impu + ">");
        return sendRequest(m);
    }

    public boolean set100rel(boolean enabled) {
        if (enabled) {
            addHeader("Supported", "100rel, timer");
        }
        return true;
    }

    /** The Wi-Fi signal level and camera resolution go to the native media engine; kept here. */
    public boolean sendRSSIChanged(int rssi) {
        this.rssi = rssi;
        return true;
    }

    public boolean sendCameraResolution(int resolution) {
        cameraResolution = resolution;
        return true;
    }

    public boolean setSessionTimer(int timeout, String refresher) {
        sessionTimer = timeout;
        sessionTimerRefresher = refresher;
        if (timeout > 0) {
            addHeader("Session-Expires", timeout + (refresher == null ? "" : ";refresher=" + refresher.toLowerCase()));
        }
        return true;
    }

    public boolean setQoS(tmedia_qos_stype_t type, tmedia_qos_strength_t strength) {
        qosType = type;
        qosStrength = strength;
        return true;
    }

    public boolean setT140Callback(T140Callback callback) {
        t140Callback = callback;
        return true;
    }

    public boolean sendRTPThreshold(int packetLoss, double jitter) {
        return true;
    }

    /** No RTP flows through the stand-in: no loss, no jitter. */
    public int getAvgPacketLoss() {
        return 0;
    }

    public double getAvgJitter() {
        return 0.0;
    }

    public int getCallStats() {
        return 0;
    }
}
