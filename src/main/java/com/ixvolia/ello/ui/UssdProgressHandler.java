/*
 * Runs USSD UI steps for SCTransparentActivity from queued messages. Code 1 shows the progress
 * bar, 2 dismisses it, and 3 hangs up the call for the activity's session id. Any other code goes
 * to the base Handler.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class UssdProgressHandler extends Handler
{
    final SCTransparentActivity activity;

    UssdProgressHandler(final SCTransparentActivity sctransparentactivity) {
        this.activity = sctransparentactivity;
    }

    @Override
    public void handleMessage(final Message msg) {
        DebugLog.logDebug("SmartChat:SCTransparentActivity","progressDialogHandler called : msg.what : "+msg.what);
        switch (msg.what) {
        case 1:
            SCTransparentActivity.displayUSSDProgressBar(activity);
            break;
        case 2:
            SCTransparentActivity.dismissUSSDProgressbar(activity);
            break;
        case 3:
            // ussdSessionId is read when the message is handled, not when it was sent, so the
            // hang-up uses whatever id the activity holds at that moment.
            SCTransparentActivity.hangUpUSSDCall(activity.ussdSessionId);
            break;
        default:
            super.handleMessage(msg);
            break;
        }
    }
}
