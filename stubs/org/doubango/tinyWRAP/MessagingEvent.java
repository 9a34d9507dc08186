/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): MESSAGE received or answered.
 */
package org.doubango.tinyWRAP;

public class MessagingEvent extends SipEvent {
    private final tsip_message_event_type_t type;
    private final MessagingSession incoming;

    MessagingEvent(tsip_message_event_type_t type, int code, String phrase, SipSession session, SipMessage message,
            MessagingSession incoming) {
        super(code, phrase, session, message);
        this.type = type;
        this.incoming = incoming;
    }

    public tsip_message_event_type_t getType() {
        return type;
    }

    /** The session that sent the MESSAGE this answers; null for an incoming MESSAGE. */
    public MessagingSession getSession() {
        return (MessagingSession) session;
    }

    public MessagingSession takeSessionOwnership() {
        return incoming;
    }
}
