/*
 * Marks the message text view with a TRUE tag whenever the reported start and end differ. The log
 * names these values the selection start and end.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class AdHocTextSelectionListener implements DimensionListener {
    final AdHocMessageFragment fragment;

    AdHocTextSelectionListener(AdHocMessageFragment adhocmessagefragment)
    {
        this.fragment = adhocmessagefragment;
    }

    @Override
    public final void onSizeChanged(int i, int j)
    {
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", "Enter onTextSelectionChange : textMessageAttachment selectionStart: " + i +" selectionEnd: "+ j);

        // Equal values leave the tag untouched. This code never sets the tag back to false.
        if(i != j)
            this.fragment.textMessageAttachment.setTag(Boolean.valueOf(true));
    }
}
