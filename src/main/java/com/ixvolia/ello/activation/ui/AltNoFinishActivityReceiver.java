/*
 * Closes the ServiceActivationAltNo activity it holds whenever a broadcast it is registered for
 * arrives.
 */
package com.ixvolia.ello.activation.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;

/**
 * Finishes the activity when the broadcast arrives.
 */
final class AltNoFinishActivityReceiver extends BroadcastReceiver{

    /**
     * The activity to close.
     */
    final ServiceActivationAltNo activity;

    AltNoFinishActivityReceiver(ServiceActivationAltNo altNoActivity) {
        this.activity = altNoActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DebugLog.logInfo("SmartChat:ServiceActivationAltNo", "Enter finishActivityReceiver");
        // finish() runs whatever the intent's action or extras, so registration alone decides
        // which broadcasts close the screen.
        this.activity.finish();
    }
}
