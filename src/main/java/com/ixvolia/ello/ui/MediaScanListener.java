/*
 * Receives media scanner completion callbacks and only logs the scanned path with its resulting
 * URI; the stored adapter is not read by the callback.
 */
package com.ixvolia.ello.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selnevan.ello.debug.DebugLog;

/**
 * Media scan Listener
 */
 final class MediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final ConversationAdapter owner;

    MediaScanListener(ConversationAdapter owner2) {
        owner = owner2;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        DebugLog.logDebug("SmartChat:ConversationDetailAdapter",
                "Scanned:: " + path + " uri:: " + uri);
    }
}
