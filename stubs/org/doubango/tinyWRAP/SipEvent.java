/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): base of the events handed to SipCallback.
 */
package org.doubango.tinyWRAP;

public class SipEvent {
    final short code;
    final String phrase;
    final SipSession session;
    final SipMessage message;

    SipEvent(int code, String phrase, SipSession session, SipMessage message) {
        this.code = (short) code;
        this.phrase = phrase;
        this.session = session;
        this.message = message;
    }

    public short getCode() {
        return code;
    }

    public String getPhrase() {
        return phrase;
    }

    public SipSession getBaseSession() {
        return session;
    }

    public SipMessage getSipMessage() {
        return message;
    }

    /** Counts a call in progress on the stack (the stack keeps the count for the app). */
    public void incrCallCount() {
        if (session != null) {
            session.stack.callCount++;
        }
    }

    public void dcrCallCount() {
        if (session != null && session.stack.callCount > 0) {
            session.stack.callCount--;
        }
    }

    public SipStack getStack() {
        return session == null ? null : session.stack;
    }

    public void delete() {
    }
}
