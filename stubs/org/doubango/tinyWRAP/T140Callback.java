/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): receiver of real-time text (T.140) of a call.
 */
package org.doubango.tinyWRAP;

public class T140Callback {
    public int ondata(T140CallbackData data) {
        return 0;
    }
}
