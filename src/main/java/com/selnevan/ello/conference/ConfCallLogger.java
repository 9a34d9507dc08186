package com.selnevan.ello.conference;

import android.content.ContentValues;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.provider.SmartChatContract;

/**
 * Writes the legs of a conference call into the conference tracker table, one row per call
 * event id (AvSession.hasConfCallEntry looks them up by that id).
 */
public final class ConfCallLogger {
    private static final String TAG = "SmartChat:ConfCallLogger";

    private ConfCallLogger() {
    }

    public static void logLeg(ConfCallEvent.Direction direction, long callEventId, long startTime,
            String confId, String number, Boolean onCellular, int connectionType, int networkType) {
        ContentValues values = new ContentValues();
        values.put("_id", callEventId);
        values.put("start_tm", startTime);
        values.put("conf_id", confId);
        values.put("callType", direction.name());
        values.put("number", number);
        values.put("connection_type", connectionType);
        values.put("info", (Boolean.TRUE.equals(onCellular) ? "cellular:" : "wifi:") + networkType);
        NgnAppInfo.getContext().getContentResolver().insert(SmartChatContract.ConfCallTrackerContract.uri, values);
        DebugLog.logDebug(TAG, "conference leg " + direction + " " + callEventId + " of " + confId);
    }
}
