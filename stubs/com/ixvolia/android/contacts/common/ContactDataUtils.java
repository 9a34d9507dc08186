/*
 * Stand-in for the contacts library's data comparison, which is not served by any registry. Two
 * data items are the same when their MIME types match and their values match; phone numbers are
 * compared as the platform compares them, so formatting doesn't count.
 */
package com.ixvolia.android.contacts.common;

import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public final class ContactDataUtils {
    private static final String PHONE_MIME_TYPE = "vnd.android.cursor.item/phone_v2";

    private ContactDataUtils() {
    }

    public static boolean isSameData(String mimeType1, String data1, String mimeType2, String data2) {
        if (!TextUtils.equals(mimeType1, mimeType2)) {
            return false;
        }
        if (PHONE_MIME_TYPE.equals(mimeType1) && data1 != null && data2 != null) {
            return PhoneNumberUtils.compare(data1, data2);
        }
        return TextUtils.equals(data1, data2);
    }
}
