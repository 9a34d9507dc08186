/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): stack state changes (codes 950 and up).
 */
package org.doubango.tinyWRAP;

public class StackEvent extends SipEvent {
    StackEvent(int code, String phrase) {
        super(code, phrase, null, null);
    }
}
