/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): OPTIONS received or answered.
 */
package org.doubango.tinyWRAP;

public class OptionsEvent extends SipEvent {
    private final tsip_options_event_type_t type;
    private final OptionsSession incoming;

    OptionsEvent(tsip_options_event_type_t type, int code, String phrase, SipSession session, SipMessage message,
            OptionsSession incoming) {
        super(code, phrase, session, message);
        this.type = type;
        this.incoming = incoming;
    }

    public tsip_options_event_type_t getType() {
        return type;
    }

    public OptionsSession getSession() {
        return (OptionsSession) session;
    }

    /** The new session of an incoming OPTIONS, which the app then accepts or rejects. */
    public OptionsSession takeSessionOwnership() {
        return incoming;
    }
}
