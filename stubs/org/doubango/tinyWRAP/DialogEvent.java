/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): dialog state changes (codes 702, 900 to 903).
 */
package org.doubango.tinyWRAP;

public class DialogEvent extends SipEvent {
    DialogEvent(int code, String phrase, SipSession session, SipMessage message) {
        super(code, phrase, session, message);
    }
}
