/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): call events: new calls, responses, in-dialog requests and media changes.
 */
package org.doubango.tinyWRAP;

public class InviteEvent extends SipEvent {
    private final tsip_invite_event_type_t type;
    private final CallSession incoming;
    private final twrap_media_type_t mediaType;

    InviteEvent(tsip_invite_event_type_t type, int code, String phrase, SipSession session, SipMessage message,
            CallSession incoming) {
        super(code, phrase, session, message);
        this.type = type;
        this.incoming = incoming;
        SdpMessage sdp = message == null ? null : message.getSdpMessage();
        this.mediaType = sdp != null ? sdp.mediaType()
                : session instanceof InviteSession ? ((InviteSession) session).mediaType : twrap_media_type_t.twrap_media_none;
    }

    public tsip_invite_event_type_t getType() {
        return type;
    }

    /** The session the event belongs to; null for a new incoming call, see takeCallSessionOwnership. */
    public InviteSession getSession() {
        return (InviteSession) session;
    }

    public twrap_media_type_t getMediaType() {
        return mediaType;
    }

    public CallSession takeCallSessionOwnership() {
        return incoming;
    }

    /** The stack's error value for the event: 0, or the final status code of a failure. */
    public int getErrorVal() {
        return code >= 300 ? code : 0;
    }

    @Override
    public void incrCallCount() {
        if (incoming != null) {
            incoming.stack.callCount++;
        } else {
            super.incrCallCount();
        }
    }
}
