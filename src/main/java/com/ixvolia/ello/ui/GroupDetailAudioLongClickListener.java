/*
 * Opens an audio attachment in another app on long press. It builds an ACTION_VIEW intent from the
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
import com.selnevan.ello.ui.model.AudioAttachmentModel;

final class GroupDetailAudioLongClickListener implements View.OnLongClickListener {
    final GroupConversationDetailFragment fragment;
    final Uri uri;
    final AudioAttachmentModel aAudioModel;

    GroupDetailAudioLongClickListener(GroupConversationDetailFragment c, Uri u,
                                      AudioAttachmentModel audio) {
        super();
        fragment = c;
        uri = u;
        aAudioModel = audio;
    }

    @Override
    public final boolean onLongClick(View view) {
        Intent openItemIntent = new Intent(Intent.ACTION_VIEW);
        openItemIntent.setDataAndType(uri, aAudioModel.getContentType());
        try {
            fragment.startActivity(openItemIntent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:GroupConversationDetailFragment",
                    "Could not play audio : " + e.toString());
            Toast.makeText(fragment, fragment.getText(R.string.no_way_to_open_item),
                    Toast.LENGTH_SHORT).show();
        }
        // Returning true consumes the long press, so no ordinary click is delivered after it.
        return true;
    }
}
