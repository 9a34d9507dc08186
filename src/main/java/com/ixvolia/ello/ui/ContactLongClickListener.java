/*
 * On long press, asks the system to display the contact at the given URI with a VIEW intent, and
 * falls back to a toast when no activity handles it.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;

final class ContactLongClickListener
    implements android.view.View.OnLongClickListener
{

    final Uri uri;
    final AdHocMessageFragment fragment;

    ContactLongClickListener(AdHocMessageFragment fragment, Uri uri)
    {
        super();
        this.fragment = fragment;
        this.uri = uri;
    }

    @Override
    public final boolean onLongClick(View view)
    {
        Intent intent = new Intent("android.intent.action.VIEW");
        // Only data is set and no type, so the system resolves the handler from the URI alone.
        intent.setData(uri);
        try
        {
        	fragment.startActivity(intent);
        }
        catch(ActivityNotFoundException e)
        {
        	// Catching the exception here means a missing handler only logs and shows a toast.
        	DebugLog.logError("SmartChat:AdHocMessageFragment", (new StringBuilder("Could not display contact : ")).append(e.toString()).toString());
        	Toast.makeText(fragment, fragment.getText(0x7f0d0276), 0).show();
        }
        // Returning true consumes the long press.
        return true;
    }
}
