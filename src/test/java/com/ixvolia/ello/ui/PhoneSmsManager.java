package com.ixvolia.ello.ui;

import android.app.PendingIntent;
import android.telephony.SmsManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Robolectric's phone has no SMS service, so SmsManager.divideMessage throws "Sms is not
 * supported"; a phone splits a long text into 153-character parts of a concatenated SMS.
 * Robolectric keeps only the last text handed over; a phone sends each one, so each is kept in
 * {@link #sent} for the phone's SMS service (AppRun) to carry.
 */
@Implements(SmsManager.class)
public class PhoneSmsManager extends ShadowSmsManager {
    public static final List<Object> sent = Collections.synchronizedList(new ArrayList<Object>());

    @Implementation
    protected void sendTextMessage(String to, String sc, String text, PendingIntent sentIntent, PendingIntent delivered) {
        super.sendTextMessage(to, sc, text, sentIntent, delivered);
        sent.add(getLastSentTextMessageParams());
    }

    @Implementation
    protected void sendMultipartTextMessage(String to, String sc, ArrayList<String> parts,
            ArrayList<PendingIntent> sentIntents, ArrayList<PendingIntent> delivered) {
        super.sendMultipartTextMessage(to, sc, parts, sentIntents, delivered);
        sent.add(getLastSentMultipartTextMessageParams());
    }
    @Implementation
    protected ArrayList<String> divideMessage(String text) {
        ArrayList<String> parts = new ArrayList<String>();
        if (text.length() <= 160) {
            parts.add(text);
            return parts;
        }
        for (int i = 0; i < text.length(); i += 153) {
            parts.add(text.substring(i, Math.min(text.length(), i + 153)));
        }
        return parts;
    }
}
