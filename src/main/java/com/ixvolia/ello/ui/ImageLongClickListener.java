/*
 * On a long press of an attached image, asks the system to open the image's URI with a viewer for
 * the model's content type. If no app can handle it, the failure is logged and a short toast tells
 * the user.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.model.ImageAttachmentModel;

final class ImageLongClickListener implements View.OnLongClickListener {
    final AdHocMessageFragment.AttachmentHolder attachmentHolder;
    final ImageAttachmentModel model;
    
    ImageLongClickListener(AdHocMessageFragment.AttachmentHolder attachmentHolder, ImageAttachmentModel model) {
        this.attachmentHolder = attachmentHolder;
        this.model = model;
    }

    @Override
    public boolean onLongClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Type and data are set together because setting them separately would clear the one set
        // first. The content type comes from the model, while the URI comes from the holder.
        intent.setDataAndType(attachmentHolder.imageUri, model.getContentType());
        try {
            attachmentHolder.fragment.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:AdHocMessageFragment", "Could not display image : " + e.toString());
            // The fragment serves as the Context for both the toast and its string resource.
            Toast.makeText(attachmentHolder.fragment,
                    attachmentHolder.fragment.getText(R.string.missing_app_to_open_file), Toast.LENGTH_SHORT)
                    .show();
        }
        // Returns true in both outcomes, so the long click is always consumed, even when no viewer
        // was found.
        return true;
    }  
}
