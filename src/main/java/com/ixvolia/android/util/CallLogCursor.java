package com.ixvolia.android.util;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.CallLog;

/**
 * The newest call log row, with named getters for its columns.
 */
final class CallLogCursor extends CursorWrapper {
    private static final String[] PROJECTION = {
            CallLog.Calls._ID, CallLog.Calls.NUMBER, CallLog.Calls.TYPE, CallLog.Calls.DURATION,
            CallLog.Calls.CACHED_NAME, CallLog.Calls.CACHED_NUMBER_TYPE,
            CallLog.Calls.CACHED_NUMBER_LABEL, CallLog.Calls.DATE};

    private CallLogCursor(Cursor cursor) {
        super(cursor);
    }

    /** The newest row, or null when the call log can't be read. */
    static CallLogCursor query(Context context) {
        Cursor cursor;
        try {
            cursor = context.getContentResolver().query(
                    CallLog.Calls.CONTENT_URI.buildUpon()
                            .appendQueryParameter(CallLog.Calls.LIMIT_PARAM_KEY, "1").build(),
                    PROJECTION, null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
        } catch (RuntimeException e) {
            return null;
        }
        return cursor == null ? null : new CallLogCursor(cursor);
    }

    long getId() {
        return getLong(0);
    }

    String getNumber() {
        return getString(1);
    }

    int getCallType() {
        return getInt(2);
    }

    long getDuration() {
        return getLong(3);
    }

    String getCachedName() {
        return getString(4);
    }

    int getCachedNumberType() {
        return getInt(5);
    }

    String getCachedNumberLabel() {
        return getString(6);
    }

    long getDate() {
        return getLong(7);
    }
}
