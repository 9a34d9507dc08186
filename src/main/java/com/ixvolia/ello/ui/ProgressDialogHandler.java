/*
 * Handler that shows or hides the fragment's progress dialog when other code posts messages to it.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class ProgressDialogHandler extends Handler {
    final AdHocMessageFragment fragment;
    
    ProgressDialogHandler(AdHocMessageFragment fragment) {
        // The no-argument Handler constructor binds to the creating thread's Looper, so it must be
        // built on a thread that has one. Messages are then handled on that thread.
        super();
        this.fragment = fragment;
    }
    
    @Override
    public final void handleMessage(Message msg) {
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", "progressDialogHandler called : msg.what : " + msg.what);
        switch (msg.what) {
            // show dialog
            case 9:
                DebugLog.logInfo("SmartChat:AdHocMessageFragment", "handleMessage : SHOW_PROGRESS_DIALOG");
                fragment.showProgressDialog();
                break;
            // stop dialog
            case 10:
                DebugLog.logInfo("SmartChat:AdHocMessageFragment", "handleMessage : DISMISS_PROGRESS_DIALOG");
                // The null check lets a dismiss message arrive before any show without throwing.
                if (fragment.progressDialog != null)
                    fragment.progressDialog.dismiss();
                break;
            default:
                // Any other what value goes to the base Handler, whose default handleMessage does
                // nothing.
                super.handleMessage(msg);
        }
    }
}
