/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): a presence publication (the app only holds one).
 */
package org.doubango.tinyWRAP;

public class PublicationSession extends SipSession {
    public PublicationSession(SipStack stack) {
        super(stack);
    }
}
