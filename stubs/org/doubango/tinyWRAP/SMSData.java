/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): a decoded RP message and, for RP-DATA, its SMS TPDU.
 */
package org.doubango.tinyWRAP;

import java.nio.ByteBuffer;

public class SMSData {
    twrap_sms_type_t type = twrap_sms_type_t.twrap_sms_type_none;
    int mr, cause = -1, pid, dcs, msgClass = -1, port = -1, partId = -1, numParts = -1, refId = -1;
    boolean mwi, submit;
    String oa, da, smsc, contentType;
    byte[] payload = new byte[0];
    String text;

    public twrap_sms_type_t getType() {
        return type;
    }

    public int getMR() {
        return mr;
    }

    /** The RP-Cause of an RP-ERROR. */
    public int getCause() {
        return cause;
    }

    /** The TP originating address of an SMS-DELIVER (or the destination of an SMS-SUBMIT), "+" for international. */
    public String getOA() {
        return oa;
    }

    public String getDA() {
        return da;
    }

    public int getPid() {
        return pid;
    }

    /** The alphabet: 0 GSM 7-bit (payload is the text), 1 8-bit data, 2 UCS-2 (payload UTF-16BE); for a message waiting indication, its sense (0 clear, 1 set). */
    public int getDcs() {
        return dcs;
    }

    /** The message class 0 to 3, or -1. */
    public int getMsgClass() {
        return msgClass;
    }

    public boolean getMwiMsg() {
        return mwi;
    }

    /** The destination port of the application port addressing header, or -1. */
    public int getPortNumber() {
        return port;
    }

    public int getPartId() {
        return partId;
    }

    public int getNumParts() {
        return numParts;
    }

    public int getRefId() {
        return refId;
    }

    public String getContentType() {
        return contentType;
    }

    /** The decoded text, whatever the alphabet (null for 8-bit data). */
    public String getText() {
        return text;
    }

    public long getPayloadLength() {
        return payload.length;
    }

    public long getPayload(ByteBuffer out, long size) {
        return new RPMessage(payload).getPayload(out, size);
    }

    public void delete() {
    }
}
