/*
 * MediaListener for CallModeler that starts the shared AudioPlayer once media reports ready; error
 * and completion callbacks are only logged.
 */
package com.ixvolia.ello.incallui;

import com.selnevan.ello.debug.DebugLog;

final class MediaCallbackListener implements MediaListener {
    private static final String TAG = "SmartChat:CallModeler";

    final CallModeler callModeler;

    MediaCallbackListener(CallModeler callModeler) {
        this.callModeler = callModeler;
    }

    @Override
    public final void onMediaReady() {
        // Playback starts here, so AudioPlayer.getInstance().start() is reached only after the
        // media signals that it is ready.
        DebugLog.logDebug(TAG, "onMediaReady called");
        AudioPlayer.getInstance().start();
    }

    @Override
    public final void onMediaError() {
        DebugLog.logDebug(TAG, "onMediaError called");
    }

    @Override
    public final void onMediaCompleted() {
        DebugLog.logDebug(TAG, "onMediaCompleted called");
    }
}
