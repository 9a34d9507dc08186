package com.ixvolia.android.util;

import com.ixvolia.android.incallui.InCallLogger;

/**
 * Logs a call log row.
 */
final class CallLogReader {
    private CallLogReader() {}

    static void logEntry(String tag, CallLogCursor cursor) {
        InCallLogger.getInstance().debug(tag, "CallLog row id=" + cursor.getId()
                + " type=" + cursor.getCallType() + " duration=" + cursor.getDuration()
                + " name=" + cursor.getCachedName() + " numberType=" + cursor.getCachedNumberType()
                + " label=" + cursor.getCachedNumberLabel() + " date=" + cursor.getDate());
    }
}
