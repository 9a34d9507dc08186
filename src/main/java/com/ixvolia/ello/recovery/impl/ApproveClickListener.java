/*
 * Handles the approve tap on the recovery screen. It clears both static recovery flags, closes the
 * screen, then runs doAllRecovery, which ends by exiting the process.
 */
package com.ixvolia.ello.recovery.impl;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;

final class ApproveClickListener implements View.OnClickListener {
    final RecoveryOptionUI activity;

    ApproveClickListener(RecoveryOptionUI activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        DebugLog.logInfo(RecoveryOptionUI.TAG ,"click approve");
        RecoveryOptionUI.isRecoveryPending = false;
        RecoveryOptionUI.isRecoveryUIBackPress = false;
        activity.finish();
        RecoveryUtilities.doAllRecovery();
    }
}
