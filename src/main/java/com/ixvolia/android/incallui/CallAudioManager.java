package com.ixvolia.android.incallui;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.ixvolia.android.services.telephony.common.Call;

import java.util.HashMap;

/**
 * Caches, per call id, what the contacts provider knows of the call's number: the contact's name
 * (info, null for an unknown number) and photo.
 */
public final class CallAudioManager {
    private static CallAudioManager instance;
    private final Context context;
    private final HashMap<String, Entry> entries = new HashMap<String, Entry>();

    public static class ContactEntry {
        public String callId;
        public String number;
        /** The contact's display name; null when the number belongs to no contact. */
        public String info;
        public Drawable photo;
        public boolean photoIsPicture;
    }

    public static final class Entry extends ContactEntry {
    }

    private CallAudioManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized CallAudioManager getInstance(Context context) {
        if (instance == null) {
            instance = new CallAudioManager(context);
        }
        return instance;
    }

    public synchronized Entry getEntry(String callId) {
        Call call = CallList.getInstance().getCallById(callId);
        Entry entry = entries.get(callId);
        if (call != null && (entry == null || !TextUtils.equals(call.getNumber(), entry.number))) {
            entry = lookup(callId, call.getNumber());
            entries.put(callId, entry);
        }
        return entry;
    }

    public ContactEntry getContactEntry(String callId) {
        return getEntry(callId);
    }

    public synchronized void release() {
        entries.clear();
    }

    private Entry lookup(String callId, String number) {
        Entry entry = new Entry();
        entry.callId = callId;
        entry.number = number;
        if (number == null || number.isEmpty()) {
            return entry;
        }
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(number));
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri,
                    new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                entry.info = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            InCallLogger.getInstance().warn("InCallUI:CallAudioManager", "contact lookup failed: " + e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return entry;
    }
}
