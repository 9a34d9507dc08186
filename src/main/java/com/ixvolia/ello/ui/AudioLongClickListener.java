/*
 * Opens an audio attachment in another app on long press by sending a VIEW intent with the
 * attachment's URI and content type, and shows a toast when no app can handle it.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.model.AudioAttachmentModel;

final class AudioLongClickListener
    implements android.view.View.OnLongClickListener
{

    /**
     * Supplies the MIME type so the system picks an activity that accepts this kind of audio.
     */
    final AudioAttachmentModel model;
    final Uri uri;
    final AdHocMessageFragment fragment;

    AudioLongClickListener(AdHocMessageFragment fragment, Uri uri, AudioAttachmentModel model)
    {
        super();
        this.fragment = fragment;
        this.uri = uri;
        this.model = model;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        // setDataAndType is needed because setData and setType each clear the other field when
        // called alone.
        intent.setDataAndType(uri, model.getContentType());
        try
        {
            fragment.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
            // With no matching activity, the exception is logged and a short toast from a string
            // resource is shown instead of letting it reach the view.
            DebugLog.logError("SmartChat:AdHocMessageFragment", (new StringBuilder("ActivityNotFoundException : ")).append(e.toString()).toString());
            Toast.makeText(fragment, fragment.getText(0x7f0d0276), 0).show();
        }
        // Returning true marks the long press as consumed.
        return true;
    }
}
