/*
 * Stand-in for the native SIP/IMS stack (tinyWRAP): SMS over IP encoding. Writes and reads
 * 3GPP TS 24.011 RP-DATA, RP-ACK and RP-ERROR carrying TS 23.040 SMS-SUBMIT and SMS-DELIVER
 * TPDUs, in the GSM 7-bit default alphabet (with its extension table) or UCS-2.
 */
package org.doubango.tinyWRAP;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.TimeZone;

public class SMSEncoder {
    static final String GSM = "@\u00a3$\u00a5\u00e8\u00e9\u00f9\u00ec\u00f2\u00c7\n\u00d8\u00f8\r\u00c5\u00e5\u0394_\u03a6\u0393\u039b\u03a9\u03a0\u03a8\u03a3\u0398\u039e\u001b\u00c6\u00e6\u00df\u00c9"
            + " !\"#\u00a4%&'()*+,-./0123456789:;<=>?\u00a1ABCDEFGHIJKLMNOPQRSTUVWXYZ\u00c4\u00d6\u00d1\u00dc\u00a7"
            + "\u00bfabcdefghijklmnopqrstuvwxyz\u00e4\u00f6\u00f1\u00fc\u00e0";
    static final String GSM_EXT_CODES = "\n\u0014()/<=>@e";
    static final String GSM_EXT_CHARS = "\f^{}\\[~]|\u20ac";

    private static final int RP_DATA_MS = 0, RP_DATA_N = 1, RP_ACK_MS = 2, RP_ACK_N = 3, RP_ERROR_MS = 4, RP_ERROR_N = 5;

    /**
     * RP-DATA (MS to network) with an SMS-SUBMIT. smsInfo holds the message reference, then 3 when
     * the text must go as UCS-2 (the UTF-16BE bytes are given too); text that the GSM alphabet
     * can't hold goes as UCS-2 anyway.
     */
    public static RPMessage encodeSubmit(ByteBuffer smsInfo, long infoLen, String smsc, String destination, String text,
            ByteBuffer ucs2, long ucs2Len) {
        byte[] info = SipSession.bytes(smsInfo, infoLen);
        int mr = info.length > 0 ? info[0] & 0xFF : 0;
        boolean wide = (info.length > 1 && info[1] == 3) || !isGsm(text);
        ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
        tpdu.write(0x01);                       // SMS-SUBMIT, no validity period
        tpdu.write(mr);
        writeTpAddress(tpdu, destination);
        tpdu.write(0x00);                       // TP-PID
        writeUserData(tpdu, text, wide, ucs2 != null && wide ? SipSession.bytes(ucs2, ucs2Len) : null);
        return new RPMessage(rpData(RP_DATA_MS, mr, null, smsc, tpdu.toByteArray()));
    }

    /** RP-DATA (network to MS) with an SMS-DELIVER from the originator, stamped now. */
    public static RPMessage encodeDeliver(int mr, String smsc, String originator, String text) {
        ByteArrayOutputStream tpdu = new ByteArrayOutputStream();
        tpdu.write(0x04);                       // SMS-DELIVER, no more messages waiting
        writeTpAddress(tpdu, originator);
        tpdu.write(0x00);
        boolean wide = !isGsm(text);
        tpdu.write(wide ? 0x08 : 0x00);
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        int[] ts = { c.get(Calendar.YEAR) % 100, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
                c.get(Calendar.MINUTE), c.get(Calendar.SECOND), 0 };
        for (int v : ts) {
            tpdu.write(((v % 10) << 4) | (v / 10));
        }
        writeUserDataBody(tpdu, text, wide, null);
        return new RPMessage(rpData(RP_DATA_N, mr, smsc, null, tpdu.toByteArray()));
    }

    /** RP-ACK for the message reference; networkToMs picks the direction (false: sent by the phone). */
    public static RPMessage encodeACK(int mr, String smsc, String destination, boolean networkToMs) {
        return new RPMessage(new byte[] { (byte) (networkToMs ? RP_ACK_N : RP_ACK_MS), (byte) mr });
    }

    /** RP-ERROR with the RP-Cause; networkToMs picks the direction (false: sent by the phone). */
    public static RPMessage encodeError(int mr, String smsc, String destination, boolean networkToMs, int cause) {
        return new RPMessage(new byte[] { (byte) (networkToMs ? RP_ERROR_N : RP_ERROR_MS), (byte) mr, 1, (byte) (cause & 0x7F) });
    }

    /** Reads an RP message; its direction comes from the RP message type, so mobOrig is not needed. */
    public static SMSData decode(ByteBuffer data, long size, boolean mobOrig) {
        byte[] b = SipSession.bytes(data, size);
        if (b == null || b.length < 2) {
            return null;
        }
        SMSData d = new SMSData();
        int mti = b[0] & 0x07;
        d.mr = b[1] & 0xFF;
        try {
            switch (mti) {
            case RP_DATA_MS:
            case RP_DATA_N: {
                int p = 2;
                int oaLen = b[p] & 0xFF;
                String rpOa = readBcd(b, p + 1, oaLen);
                p += 1 + oaLen;
                int daLen = b[p] & 0xFF;
                String rpDa = readBcd(b, p + 1, daLen);
                p += 1 + daLen;
                int udLen = b[p++] & 0xFF;
                d.smsc = mti == RP_DATA_MS ? rpDa : rpOa;
                d.type = twrap_sms_type_t.twrap_sms_type_rpdata;
                readTpdu(d, b, p, udLen, mti == RP_DATA_MS);
                return d;
            }
            case RP_ACK_MS:
            case RP_ACK_N:
                d.type = twrap_sms_type_t.twrap_sms_type_ack;
                return d;
            case RP_ERROR_MS:
            case RP_ERROR_N:
                d.type = twrap_sms_type_t.twrap_sms_type_error;
                d.cause = b.length > 3 ? b[3] & 0x7F : -1;
                return d;
            default:
                return null;
            }
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    // ---- RP and TP writing ----

    private static byte[] rpData(int mti, int mr, String originator, String destination, byte[] tpdu) {
        ByteArrayOutputStream rp = new ByteArrayOutputStream();
        rp.write(mti);
        rp.write(mr);
        writeRpAddress(rp, originator);
        writeRpAddress(rp, destination);
        rp.write(tpdu.length);
        rp.write(tpdu, 0, tpdu.length);
        return rp.toByteArray();
    }

    /** "sip:+331000@smsc;user=phone", "tel:+331000" and "+331000" all give "+331000". */
    static String number(String address) {
        if (address == null) {
            return "";
        }
        String n = address.trim();
        if (n.startsWith("<")) {
            n = n.substring(1, n.indexOf('>'));
        }
        if (n.contains(":")) {
            n = n.substring(n.indexOf(':') + 1);
        }
        n = n.split("[@;]")[0];
        return n.replaceAll("[^0-9+*#]", "");
    }

    private static byte[] bcd(String digits) {
        byte[] out = new byte[(digits.length() + 1) / 2];
        for (int i = 0; i < digits.length(); i++) {
            int v = "0123456789*#abc".indexOf(digits.charAt(i));
            out[i / 2] |= (i % 2 == 0) ? v : v << 4;
        }
        if (digits.length() % 2 == 1) {
            out[out.length - 1] |= (byte) 0xF0;
        }
        return out;
    }

    private static void writeRpAddress(ByteArrayOutputStream out, String address) {
        String n = number(address);
        if (n.isEmpty()) {
            out.write(0);
            return;
        }
        byte[] digits = bcd(n.replace("+", ""));
        out.write(digits.length + 1);
        out.write(n.startsWith("+") ? 0x91 : 0x81);
        out.write(digits, 0, digits.length);
    }

    private static void writeTpAddress(ByteArrayOutputStream out, String address) {
        String n = number(address).replace("+", "");
        byte[] digits = bcd(n);
        out.write(n.length());
        out.write(number(address).startsWith("+") ? 0x91 : 0x81);
        out.write(digits, 0, digits.length);
    }

    private static void writeUserData(ByteArrayOutputStream out, String text, boolean wide, byte[] utf16) {
        out.write(wide ? 0x08 : 0x00);         // TP-DCS
        writeUserDataBody(out, text, wide, utf16);
    }

    private static void writeUserDataBody(ByteArrayOutputStream out, String text, boolean wide, byte[] utf16) {
        if (wide) {
            byte[] ud = utf16 != null ? utf16 : text.getBytes(StandardCharsets.UTF_16BE);
            out.write(ud.length);
            out.write(ud, 0, ud.length);
            return;
        }
        int[] septets = septets(text);
        byte[] packed = pack(septets);
        out.write(septets.length);
        out.write(packed, 0, packed.length);
    }

    static boolean isGsm(String text) {
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if ((GSM.indexOf(ch) < 0 || ch == '\u001b') && GSM_EXT_CHARS.indexOf(ch) < 0) {
                return false;
            }
        }
        return true;
    }

    private static int[] septets(String text) {
        int[] out = new int[text.length() * 2];
        int n = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int ext = GSM_EXT_CHARS.indexOf(ch);
            if (ext >= 0) {
                out[n++] = 0x1B;
                out[n++] = GSM_EXT_CODES.charAt(ext);
            } else {
                out[n++] = GSM.indexOf(ch);
            }
        }
        int[] exact = new int[n];
        System.arraycopy(out, 0, exact, 0, n);
        return exact;
    }

    private static byte[] pack(int[] septets) {
        byte[] out = new byte[(septets.length * 7 + 7) / 8];
        for (int i = 0; i < septets.length; i++) {
            for (int bit = 0; bit < 7; bit++) {
                if ((septets[i] >> bit & 1) != 0) {
                    int p = i * 7 + bit;
                    out[p / 8] |= 1 << (p % 8);
                }
            }
        }
        return out;
    }

    // ---- TP reading ----

    private static String readBcd(byte[] b, int off, int len) {
        if (len == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder((b[off] & 0x70) == 0x10 ? "+" : "");
        appendDigits(sb, b, off + 1, (len - 1) * 2);
        return sb.toString();
    }

    private static void appendDigits(StringBuilder sb, byte[] b, int off, int count) {
        for (int i = 0; i < count; i++) {
            int v = (i % 2 == 0 ? b[off + i / 2] : b[off + i / 2] >> 4) & 0x0F;
            if (v == 0x0F) {
                break;
            }
            sb.append("0123456789*#abc".charAt(v));
        }
    }

    private static void readTpdu(SMSData d, byte[] b, int p, int len, boolean submit) {
        int first = b[p++] & 0xFF;
        boolean udhi = (first & 0x40) != 0;
        d.submit = submit;
        if (submit) {
            p++;                                 // TP-MR
        }
        int digits = b[p] & 0xFF;
        int ton = b[p + 1] & 0x70;
        StringBuilder addr = new StringBuilder(ton == 0x10 ? "+" : "");
        appendDigits(addr, b, p + 2, digits);
        p += 2 + (digits + 1) / 2;
        if (submit) {
            d.da = addr.toString();
        } else {
            d.oa = addr.toString();
        }
        d.pid = b[p++] & 0xFF;
        int dcs = b[p++] & 0xFF;
        if (submit) {
            int vpf = (first >> 3) & 0x03;
            p += vpf == 2 ? 1 : vpf == 0 ? 0 : 7;
        } else {
            p += 7;                              // TP-SCTS
        }
        int alphabet;
        int group = dcs >> 4;
        if (group <= 0x07) {
            alphabet = (dcs >> 2) & 0x03;
            d.msgClass = (dcs & 0x10) != 0 ? dcs & 0x03 : -1;
        } else if (group >= 0x0C && group <= 0x0E) {
            d.mwi = true;
            alphabet = group == 0x0E ? 2 : 0;
        } else if (group == 0x0F) {
            alphabet = (dcs & 0x04) != 0 ? 1 : 0;
            d.msgClass = dcs & 0x03;
        } else {
            alphabet = 1;
        }
        int udl = b[p++] & 0xFF;
        int udhBytes = 0;
        if (udhi) {
            int udhl = b[p] & 0xFF;
            readUdh(d, b, p + 1, udhl);
            udhBytes = udhl + 1;
        }
        if (alphabet == 0) {
            int skip = (udhBytes * 8 + 6) / 7;
            int count = udl - skip;
            StringBuilder sb = new StringBuilder();
            boolean escape = false;
            for (int i = 0; i < count; i++) {
                int bitPos = (skip + i) * 7;
                int v = 0;
                for (int bit = 0; bit < 7; bit++) {
                    int q = bitPos + bit;
                    if ((b[p + q / 8] >> (q % 8) & 1) != 0) {
                        v |= 1 << bit;
                    }
                }
                if (escape) {
                    int k = GSM_EXT_CODES.indexOf((char) v);
                    sb.append(k >= 0 ? GSM_EXT_CHARS.charAt(k) : ' ');
                    escape = false;
                } else if (v == 0x1B) {
                    escape = true;
                } else {
                    sb.append(GSM.charAt(v));
                }
            }
            d.text = sb.toString();
            d.payload = d.text.getBytes();
        } else {
            d.payload = new byte[udl - udhBytes];
            System.arraycopy(b, p + udhBytes, d.payload, 0, d.payload.length);
            if (alphabet == 2) {
                d.text = new String(d.payload, StandardCharsets.UTF_16BE);
            }
        }
        d.dcs = d.mwi ? (dcs >> 3) & 0x01 : Math.min(alphabet, 2);
        if (d.port == 2948) {
            d.contentType = "application/vnd.wap.mms-message";
        }
    }

    private static void readUdh(SMSData d, byte[] b, int p, int len) {
        int end = p + len;
        while (p + 1 < end) {
            int iei = b[p] & 0xFF, iel = b[p + 1] & 0xFF;
            int v = p + 2;
            if (iei == 0x00 && iel == 3) {
                d.refId = b[v] & 0xFF;
                d.numParts = b[v + 1] & 0xFF;
                d.partId = b[v + 2] & 0xFF;
            } else if (iei == 0x08 && iel == 4) {
                d.refId = ((b[v] & 0xFF) << 8) | (b[v + 1] & 0xFF);
                d.numParts = b[v + 2] & 0xFF;
                d.partId = b[v + 3] & 0xFF;
            } else if (iei == 0x05 && iel == 4) {
                d.port = ((b[v] & 0xFF) << 8) | (b[v + 1] & 0xFF);
            } else if (iei == 0x04 && iel == 2) {
                d.port = b[v] & 0xFF;
            } else if (iei == 0x01) {
                d.mwi = true;
            }
            p = v + iel;
        }
    }
}
