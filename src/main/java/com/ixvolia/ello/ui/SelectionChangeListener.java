/*
 * Selection listener for typeMessage that marks a long-press state whenever text is actually
 * selected. ImeBackListener later reads that mark.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;

final class SelectionChangeListener implements DimensionListener {
    final AdHocMessageFragment fragment;
    
    SelectionChangeListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final void onSizeChanged(int selStart, int selEnd) {
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", "Enter onTextSelectionChange : typeMessage " +
                "selectionStart: " + selStart +
                " selectionEnd: " + selEnd);
        // Only a range counts: selStart 3 and selEnd 7 set the tag, while a bare cursor at 5 and 5
        // leaves it as it was, so a cursor move never clears it.
        if (selStart != selEnd) {
            fragment.typeMessage.setTag(true);
        }
    }
}
