/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): PUBLISH results.
 */
package org.doubango.tinyWRAP;

public class PublicationEvent extends SipEvent {
    PublicationEvent(int code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
    }
}
