/*
 * Runs when the keyboard is closed with back from typeMessage and restores its layout based on two
 * flags. The tag flag is set on a text selection, and the touched flag is set on a tap.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class ImeBackListener implements SimpleCallback {
    final AdHocMessageFragment fragment;
    
    ImeBackListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onComplete() {
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "typeMessage onImeBack");
        // The tag must be a Boolean or null. A null or false tag falls through to the touched
        // check.
        if (fragment.typeMessage.getTag() != null && (Boolean) fragment.typeMessage.getTag()) {
            DebugLog.logInfo("SmartChat:AdHocMessageFragment", "typeMessage has been long pressed");
            // The tag is cleared before updating, so the next back press is judged by the touched
            // flag instead.
            fragment.typeMessage.setTag(false);
            fragment.updateTypeMessage(fragment.typeMessage, true);
        } else if (fragment.typeMessageTouched) {
            fragment.updateTypeMessage(fragment.typeMessage, false);
            // The touched flag is reset after the update, so a second back press without a new tap
            // does nothing.
            fragment.typeMessageTouched = false;
        }
    }
}
