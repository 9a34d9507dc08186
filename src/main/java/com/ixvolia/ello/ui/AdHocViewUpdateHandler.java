/*
 * Receives the registration outcome codes posted by the SIP receiver and refreshes the fragment's
 * view on the looper this handler was created on.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class AdHocViewUpdateHandler extends Handler
{
    final AdHocMessageFragment fragment;
    
    AdHocViewUpdateHandler(AdHocMessageFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message message)
    {
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("myViewUpdateHandler handleMessage : ")).append(message.what).toString());
        // Codes 0 (registered) and 1 (not registered or unregistered) lead to the same refreshView
        // call; any other code is ignored.
        switch (message.what)
        {
        case 0:
        	fragment.refreshView();
        	break;
        case 1:
        	fragment.refreshView();
        	break;
        default:
        	break;
        }
    }
}
