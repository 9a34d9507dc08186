/*
 * Media scanner callback for GroupConversationDetailAdapter that only logs the scanned file path
 * and the URI the scanner returned; it changes no adapter state.
 */
package com.ixvolia.ello.ui;

import android.media.MediaScannerConnection;
import android.net.Uri;

import com.selnevan.ello.debug.DebugLog;

final class GroupMediaScanListener implements MediaScannerConnection.OnScanCompletedListener {

    final GroupConversationDetailAdapter adapter;

    GroupMediaScanListener(GroupConversationDetailAdapter parent) {
        adapter = parent;
    }

    @Override
    public final void onScanCompleted(String path, Uri uri) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter",
                "Scanned:: " + path + " uri:: " + uri);
    }
}
