/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SUBSCRIBE results and incoming NOTIFY.
 */
package org.doubango.tinyWRAP;

public class SubscriptionEvent extends SipEvent {
    private final tsip_subscribe_event_type_t type;

    SubscriptionEvent(tsip_subscribe_event_type_t type, int code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
        this.type = type;
    }

    public tsip_subscribe_event_type_t getType() {
        return type;
    }

    public SubscriptionSession getSession() {
        return (SubscriptionSession) session;
    }
}
