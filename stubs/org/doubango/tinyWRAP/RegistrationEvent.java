/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): REGISTER results.
 */
package org.doubango.tinyWRAP;

public class RegistrationEvent extends SipEvent {
    private final tsip_register_event_type_t type;

    RegistrationEvent(tsip_register_event_type_t type, int code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
        this.type = type;
    }

    public tsip_register_event_type_t getType() {
        return type;
    }

    public RegistrationSession getSession() {
        return (RegistrationSession) session;
    }
}
