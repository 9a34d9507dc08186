/*
 * On click, sets the fragment's attachment source to 1 and starts the attachment flow. The camera
 * listener does the same with source 0.
 */
package com.ixvolia.ello.ui;

import android.view.View;

final class AdHocNewMessageClickListener implements android.view.View.OnClickListener {
    final AdHocMessageFragment fragment;

    AdHocNewMessageClickListener(AdHocMessageFragment adhocmessagefragment)
    {
        this.fragment = adhocmessagefragment;
    }

    @Override
    public final void onClick(View view)
    {
        this.fragment.setAttachmentSource(1);
        this.fragment.startAttachment();
    }
}
