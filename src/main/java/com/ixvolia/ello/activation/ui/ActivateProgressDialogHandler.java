package com.ixvolia.ello.activation.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

/**
 * Shows and dismisses the activation progress dialog.
 */
final class ActivateProgressDialogHandler extends Handler {
    /**
     * The activity containing this handler.
     */
    final ServiceActivationActivate activity;

    /**
     * Construct the message handler.
     *
     * @param activation The activity that contains this handler.
     * @param looper The looper whose queue this handler uses.
     */
    ActivateProgressDialogHandler(final ServiceActivationActivate activation, final Looper looper) {
        // Every message is handled on the thread of the given looper, so the dialog calls below
        // run on that thread.
        super(looper);
        activity = activation;
    }

    /**
     * Process a message.
     *
     * @param msg The message to process.
     */
    @Override
    public final void handleMessage(final Message msg) {
        DebugLog.logDebug("SmartChat:ServiceActivationActivate", "progressDialogHandler called : msg.what : " + msg.what);
        switch (msg.what) {

            // Code 1 shows the progress dialog and code 2 dismisses it. These are the only codes
            // handled here.
            case 1:
                DebugLog.logInfo("SmartChat:ServiceActivationActivate", "handleMessage : SHOW_PROGRESS_DIALOG");
                activity.showProgressDialog();
                break;

            case 2:
                DebugLog.logInfo("SmartChat:ServiceActivationActivate", "handleMessage : DISMISS_PROGRESS_DIALOG");
                // A dismiss can arrive before any dialog was created. In that case progressDialog
                // is still null and nothing happens.
                if (activity.progressDialog != null) {
                    activity.progressDialog.dismiss();
                }
                break;

            default:
                // Other codes go to the base Handler and are not acted on here.
                super.handleMessage(msg);
                break;
        }
    }
}
