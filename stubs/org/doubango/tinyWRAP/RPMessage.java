/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): an encoded 3GPP TS 24.011 RP message ready to be sent as application/vnd.3gpp.sms.
 */
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class RPMessage {
    final byte[] payload;

    RPMessage(byte[] payload) {
        this.payload = payload;
    }

    public long getPayloadLength() {
        return payload.length;
    }

    /** Copies the bytes to the start of the buffer (its position is left as is); returns how many. */
    public long getPayload(ByteBuffer out, long size) {
        int n = (int) Math.min(Math.min(size, out.capacity()), payload.length);
        ByteBuffer b = out.duplicate();
        b.clear();
        b.put(payload, 0, n);
        return n;
    }

    public void delete() {
    }
}
