/*
 * Opens a video attachment in another app on long press. It builds an ACTION_VIEW intent from the
 * stored URI and the model's content type, then starts it from the fragment. If no installed
 * activity can handle that type, the failure is logged and a short toast tells the user the item
 * cannot be opened.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

final class GroupDetailVideoLongClickListener implements View.OnLongClickListener {

    final GroupConversationDetailFragment fragment;
    final Uri uri;
    final VideoAttachmentModel aVideoModel;

    GroupDetailVideoLongClickListener(GroupConversationDetailFragment c, Uri u,
                                      VideoAttachmentModel v) {
        super();
        fragment = c;
        uri = u;
        aVideoModel = v;
    }

    @Override
    public final boolean onLongClick(View view) {
        Intent openItemIntent = new Intent(Intent.ACTION_VIEW);
        openItemIntent.setDataAndType(uri, aVideoModel.getContentType());

        try {
            fragment.startActivity(openItemIntent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:GroupConversationDetailFragment",
                    "Could not play video : " + e.toString());
            Toast.makeText(fragment, fragment.getText(R.string.no_way_to_open_item),
                    Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
