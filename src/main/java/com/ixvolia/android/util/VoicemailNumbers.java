/*
 * Tells whether a number is the device's voicemail number: the number is first reduced to dialable
 * characters, then compared with the voicemail number from TelephonyManager. If reading the
 * voicemail number throws SecurityException, the check is skipped and the answer is false.
 */
package com.ixvolia.android.util;

import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Encapsulation of voicemail number details.
 */
public final class VoicemailNumbers {

    public static boolean isVoicemailNumber(
            String peerNumber, TelephonyManager telephonyManager) {
        boolean result = false;
        String vms = null;
        boolean cont = true;
        try {
            vms = telephonyManager.getVoiceMailNumber();
        }
        catch (SecurityException e){
            cont = false;
        }
        if (cont) {
            String chars = peerNumber;
            if (chars != null) {
                int pos = 0;
                int len = chars.length();
                // buffer is initialized with exact size needed.
                StringBuilder buf = new StringBuilder(len);
                boolean plusFound = false;
                boolean stop = false;
                // Keeps digits, '*', '#', 'N' and the first '+', drops any other character, and
                // stops at the first ',' or ';'; for example "+1 (555) 123,4" becomes "+1555123".
                while (!stop && pos < len) {
                    char ch = chars.charAt(pos++);
                    // skip second and later '+' signs
                    if (ch == '+') {
                        if (plusFound) {
                            continue;
                        }
                        plusFound = true;
                    }
                    if (ch >= '0' && ch <= '9' || ch == '*' || ch == '#' || ch == '+' || ch == 'N') {
                        buf.append(ch);
                    }
                    else if (ch == ',' || ch == ';') {
                        stop = true;
                    }
                }
                chars = buf.toString();
            }
            // A null number, or one with no dialable characters left, never matches.
            result = !TextUtils.isEmpty(chars) && PhoneNumberUtils.compare(chars, vms);
        }
        return result;
    }
}
