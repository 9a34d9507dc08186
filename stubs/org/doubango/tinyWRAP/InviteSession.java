/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): an INVITE dialog: answer, reject, hang up (BYE or CANCEL), hold and resume by re-INVITE, a video offer by re-INVITE (answered when the app accepts it), INFO and in-dialog requests. Media is only announced in SDP.
 */
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class InviteSession extends SipSession {
    enum State { NONE, CALLING, INCOMING, CONNECTED, TERMINATING, TERMINATED }

    State state = State.NONE;
    twrap_media_type_t mediaType = twrap_media_type_t.twrap_media_audio;
    private String reinvite;        // "hold" or "resume" while our re-INVITE is pending
    private String localDirection = "sendrecv", remoteDirection = "sendrecv";
    private int sdpVersion = 1;
    private final int rtpPort = 40000 + (int) (getId() % 5000) * 2;
    private MediaSessionMgr mediaMgr;
    private SipMessage pendingInvite; // an incoming INVITE or re-INVITE not yet answered
    private SipMessage firstInvite;
    private int hangupCode;

    public InviteSession(SipStack stack) {
        super(stack);
    }

    InviteSession(SipStack stack, SipMessage invite) {
        super(stack, invite);
        state = State.INCOMING;
        pendingInvite = invite;
        firstInvite = invite;
        SdpMessage sdp = invite.getSdpMessage();
        if (sdp != null) {
            mediaType = sdp.mediaType();
            remoteDirection = sdp.direction();
        }
    }

    boolean video() {
        return mediaType == twrap_media_type_t.twrap_media_video || mediaType == twrap_media_type_t.twrap_media_audio_video
                || mediaType == twrap_media_type_t.twrap_media_audiovideo;
    }

    byte[] sdp(String direction) {
        return SdpMessage.build(stack.localIp(), getId(), sdpVersion++, rtpPort, video(), direction).getBytes(StandardCharsets.UTF_8);
    }

    boolean invite(String uri, twrap_media_type_t type, ActionConfig config) {
        toUri = uri;
        mediaType = type;
        state = State.CALLING;
        SipMessage m;
        if (config != null && config.payload != null) {
            String extraType = null;
            for (String[] h : config.headers) {
                extraType = h[0].equalsIgnoreCase("Content-Type") ? h[1] : extraType;
            }
            String boundary = "boundary" + SipStack.token();
            String body = "--" + boundary + "\r\nContent-Type: application/sdp\r\n\r\n"
                    + new String(sdp("sendrecv"), StandardCharsets.UTF_8) + "\r\n--" + boundary + "\r\nContent-Type: "
                    + (extraType != null ? extraType : "application/vnd.3gpp.ussd+xml") + "\r\n\r\n"
                    + new String(config.payload, StandardCharsets.UTF_8) + "\r\n--" + boundary + "--\r\n";
            m = newRequest("INVITE", config, body.getBytes(StandardCharsets.UTF_8), null);
            m.set("Content-Type", "multipart/mixed;boundary=" + boundary);
        } else {
            m = newRequest("INVITE", config, sdp("sendrecv"), "application/sdp");
        }
        // connecting as the INVITE goes out, as the stack reports it before any answer to it,
        // which the reader thread reports as soon as it comes
        dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connecting, "Dialog connecting", null);
        boolean sent = sendRequest(m);
        if (!sent) {
            terminated("Transport error", null);
        }
        return sent;
    }

    public boolean accept() {
        return accept(null);
    }

    public boolean accept(ActionConfig config) {
        if (pendingInvite == null) {
            return false;
        }
        if (config != null && config.activeMedia != null) {
            mediaType = config.activeMedia;
        }
        SipMessage inv = pendingInvite;
        pendingInvite = null;
        return sendResponse(inv, 200, "OK", config, sdp(SdpMessage.answerDirection(remoteDirection)));
    }

    public boolean reject() {
        return reject(null);
    }

    public boolean reject(ActionConfig config) {
        if (pendingInvite == null) {
            return false;
        }
        int code = config != null && config.responseCode >= 300 ? config.responseCode : 603;
        String phrase = config != null && config.responsePhrase != null ? config.responsePhrase : "Decline";
        SipMessage inv = pendingInvite;
        pendingInvite = null;
        boolean incoming = state == State.INCOMING;
        if (incoming) {
            // left before the response goes out, so the caller's ACK to it can't connect the call
            state = State.TERMINATING;
        }
        boolean sent = sendResponse(inv, code, phrase, config, null);
        if (incoming) {
            terminated(phrase, null);
        }
        return sent;
    }

    public boolean hangup() {
        return hangup(null);
    }

    /** BYE when connected, CANCEL while calling, a final response to an unanswered incoming call. */
    public boolean hangup(ActionConfig config) {
        switch (state) {
        case INCOMING:
            return reject(config);
        case CALLING:
            state = State.TERMINATING;
            return lastRequest != null && stack.send(cancel());
        case CONNECTED:
            state = State.TERMINATING;
            boolean sent = sendRequest(newRequest("BYE", config, null, null));
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Dialog terminating", null);
            if (!sent) {
                terminated("Transport error", null);
            }
            return sent;
        default:
            return false;
        }
    }

    /** As the stack stops: hangs up, waits a while for the far end's answer, and reports the dialog terminated. */
    void shutdown() {
        hangup(null);
        try {
            for (int i = 0; state != State.TERMINATED && i < 100; i++) {
                Thread.sleep(20);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        terminated("Dialog terminated", null);
    }

    private SipMessage cancel() {
        SipMessage c = SipMessage.request("CANCEL", lastRequest.requestUri);
        c.add("Via", lastRequest.header("via", 0));
        c.add("Max-Forwards", "70");
        c.add("From", lastRequest.header("from", 0));
        c.add("To", lastRequest.header("to", 0));
        c.add("Call-ID", callId);
        c.add("CSeq", lastRequest.cseqNumber() + " CANCEL");
        return c;
    }

    public boolean hold() {
        return hold(null);
    }

    public boolean hold(ActionConfig config) {
        return reinvite("hold", "sendonly", config);
    }

    public boolean resume() {
        return resume(null);
    }

    public boolean resume(ActionConfig config) {
        return reinvite("resume", "sendrecv", config);
    }

    private boolean reinvite(String what, String direction, ActionConfig config) {
        if (state != State.CONNECTED || reinvite != null) {
            return false;
        }
        reinvite = what;
        localDirection = direction;
        return sendRequest(newRequest("INVITE", config, sdp(direction), "application/sdp"));
    }

    public boolean sendInfo(ByteBuffer payload, long len, ActionConfig config) {
        return state == State.CONNECTED && sendRequest(newRequest("INFO", config, bytes(payload, len), "application/octet-stream"));
    }

    /** SUBSCRIBE to the conference package of this dialog's remote party. */
    public boolean subscribe() {
        SipMessage m = newRequest("SUBSCRIBE", null, null, null);
        m.set("Event", "conference");
        m.set("Accept", "application/conference-info+xml");
        m.set("Expires", "600");
        return sendRequest(m);
    }

    public MediaSessionMgr getMediaMgr() {
        if (mediaMgr == null) {
            mediaMgr = new MediaSessionMgr();
        }
        return mediaMgr;
    }

    private void terminated(String phrase, SipMessage m) {
        if (state == State.TERMINATED) {
            return;
        }
        state = State.TERMINATED;
        release();
        dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminated, phrase, m);
    }

    @Override
    void handleResponse(SipMessage r) {
        String method = r.cseqMethod();
        if ("INVITE".equals(method)) {
            inviteResponse(r);
        } else if ("BYE".equals(method)) {
            if (r.code >= 200) {
                // the event carries the BYE that ended the dialog, as for the remote party's BYE
                terminated("Call terminated", lastRequest);
            }
        } else if ("CANCEL".equals(method)) {
            return;
        } else if ("REFER".equals(method) && r.code >= 200 && r.code < 300) {
            stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_o_ect_accepted, r.code, r.phrase, this, r, null));
        } else if (r.code >= 200 || r.code == 183) {
            stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, r.code, r.phrase, this, r, null));
        }
    }

    private void inviteResponse(SipMessage r) {
        if (r.code >= 200) {
            ack(r);
        }
        if (reinvite != null) {
            if (r.code < 200) {
                return;
            }
            boolean hold = "hold".equals(reinvite);
            boolean ok = r.code < 300;
            reinvite = null;
            if (!ok) {
                localDirection = hold ? "sendrecv" : "sendonly";
            }
            stack.report(new InviteEvent(hold ? (ok ? tsip_invite_event_type_t.tsip_m_local_hold_ok : tsip_invite_event_type_t.tsip_m_local_hold_nok)
                    : (ok ? tsip_invite_event_type_t.tsip_m_local_resume_ok : tsip_invite_event_type_t.tsip_m_local_resume_nok),
                    r.code, r.phrase, this, r, null));
            return;
        }
        if (r.code > 100 && r.getSipTagValue("to") != null && r.code < 300) {
            learnDialog(r);
        }
        stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_ao_request, r.code, r.phrase, this, r, null));
        if (r.code == 183 && r.getSdpMessage() != null) {
            stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_m_early_media, r.code, r.phrase, this, r, null));
        }
        if (r.code >= 200 && r.code < 300) {
            if (state == State.TERMINATING) {
                state = State.CONNECTED;
                hangup(null);
                return;
            }
            state = State.CONNECTED;
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", r);
        } else if (r.code >= 300) {
            terminated(r.phrase, r);
        }
    }

    private void ack(SipMessage r) {
        if (r.code < 300) {
            remoteTag = r.getSipTagValue("to");
            SipMessage ack = newRequest("ACK", null, null, null);
            ack.set("CSeq", r.cseqNumber() + " ACK");
            stack.send(ack);
        } else {
            SipMessage ack = SipMessage.request("ACK", lastRequest.requestUri);
            ack.add("Via", lastRequest.header("via", 0));
            ack.add("Max-Forwards", "70");
            ack.add("From", lastRequest.header("from", 0));
            ack.add("To", r.header("to", 0));
            ack.add("Call-ID", callId);
            ack.add("CSeq", r.cseqNumber() + " ACK");
            stack.send(ack);
        }
    }

    @Override
    void onRequest(SipMessage m) {
        String method = m.method;
        if ("ACK".equals(method)) {
            if (state == State.INCOMING) {
                state = State.CONNECTED;
                dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_connected, "Dialog connected", firstInvite);
                stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_i_request, 0, "Incoming ACK", this, m, null));
            }
        } else if ("BYE".equals(method)) {
            sendResponse(m, 200, "OK", null, null);
            state = State.TERMINATING;
            dialogEvent(tinyWRAPConstants.tsip_event_code_dialog_terminating, "Call terminated by remote party", m);
            terminated("Incoming BYE", m);
        } else if ("CANCEL".equals(method)) {
            sendResponse(m, 200, "OK", null, null);
            if (pendingInvite != null && state == State.INCOMING) {
                sendResponse(pendingInvite, 487, "Request Terminated", null, null);
                pendingInvite = null;
                terminated("Call cancelled", m);
            }
        } else if ("INVITE".equals(method)) {
            remoteReinvite(m);
        } else if ("NOTIFY".equals(method) && m.header("event", 0) != null && m.header("event", 0).startsWith("refer")) {
            sendResponse(m, 200, "OK", null, null);
            // the phrase is the sipfrag's status line: how the transferred call is going
            byte[] frag = m.getSipContent();
            String phrase = frag != null && frag.length > 0 ? new String(frag, java.nio.charset.StandardCharsets.UTF_8).split("\r\n")[0] : "NOTIFY";
            stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_o_ect_notify, 0, phrase, this, m, null));
        } else {
            sendResponse(m, 200, "OK", null, null);
            stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_i_request, 0, "Incoming request", this, m, null));
        }
    }

    private void remoteReinvite(SipMessage m) {
        SdpMessage sdp = m.getSdpMessage();
        String before = remoteDirection;
        if (sdp != null) {
            remoteDirection = sdp.direction();
        }
        if (sdp != null && !video() && sdp.mediaType() == twrap_media_type_t.twrap_media_audio_video) {
            // a video offer waits for the user: accept() answers it with the media taken (audio, or audio and video)
            pendingInvite = m;
            stack.report(new InviteEvent(tsip_invite_event_type_t.tsip_m_updated, 200, "Media updated", this, m, null));
            return;
        }
        sendResponse(m, 200, "OK", null, sdp(SdpMessage.answerDirection(remoteDirection)));
        boolean held = !"sendrecv".equals(remoteDirection), wasHeld = !"sendrecv".equals(before);
        tsip_invite_event_type_t type = held && !wasHeld ? tsip_invite_event_type_t.tsip_m_remote_hold
                : !held && wasHeld ? tsip_invite_event_type_t.tsip_m_remote_resume : tsip_invite_event_type_t.tsip_m_nochange;
        stack.report(new InviteEvent(type, 200, "OK", this, m, null));
    }
}
