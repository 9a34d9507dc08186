/*
 * On a long press of the attached thumbnail, switches its background to the selected attachment
 * icon and opens the fragment's attachment options.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class AttachmentLongClickListener implements View.OnLongClickListener {
    final AdHocMessageFragment fragment;
    
    AttachmentLongClickListener(AdHocMessageFragment fragment) {
        this.fragment = fragment;
    }
    
    @Override
    public final boolean onLongClick(View v) {
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", "attachedThumbnail onLongClick");
        fragment.attachedThumbnail.setBackgroundResource(R.drawable.ic_menu_attachments_selected);
        fragment.showAttachmentOptions();
        // Returns false, so the long click is reported as not consumed.
        return false;
    }
}
