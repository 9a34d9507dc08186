/*
 * Runnable that moves a CallModeler's audio from speaker to earpiece: it turns the speakerphone
 * off, records EARPIECE as the modeler's audio mode, applies that mode through the audio routing
 * manager, creating the manager first if it is null, and then notifies the modeler's update
 * listeners with the current call list.
 */
package com.ixvolia.ello.incallui;

import com.ixvolia.android.services.telephony.common.AudioMode;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AvCallManager;

final class VideoDemoteTask implements Runnable {
    private static final String TAG = "SmartChat:CallModeler";

    final CallModeler callModeler;
    final long waitTimeInMillis;

    VideoDemoteTask(CallModeler callModeler, long waitTimeInMillis) {
        this.callModeler = callModeler;
        this.waitTimeInMillis = waitTimeInMillis;
    }

    @Override
    public final void run() {
        DebugLog.logDebug(TAG, "demoteVideoCallReqAcceptEarpice mAudioMode : " + callModeler.audioMode);
        AvCallManager.setSpeakerPhoneOn2(false, waitTimeInMillis);
        // This must be set before either setAudioMode call below, since both read the mode from
        // this field.
        callModeler.audioMode = AudioMode.EARPIECE;
        if (callModeler.audioRoutingManager != null) {
            callModeler.audioRoutingManager.setAudioMode(callModeler.audioMode);
        } else {
            callModeler.initAudioRoutingManager();
            callModeler.audioRoutingManager.setAudioMode(callModeler.audioMode);
        }
        callModeler.notifyUpdateListeners(callModeler.getCallList());
    }
}
