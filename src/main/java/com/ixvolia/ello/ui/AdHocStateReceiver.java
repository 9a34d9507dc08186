/*
 * Listens for the native service's state event. When it arrives and AppUtils.isDefaultSmsApp2
 * holds, it passes the intent captured at construction to the fragment's handleIntent.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.NativeService;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

final class AdHocStateReceiver extends BroadcastReceiver {
    final Intent intent;
    final AdHocMessageFragment fragment;

    AdHocStateReceiver(AdHocMessageFragment adhocmessagefragment, Intent intent1)
    {
        this.fragment = adhocmessagefragment;
        // The stored intent, not the broadcast received, is what gets handled, so the fragment
        // processes the intent given when this receiver was made.
        intent = intent1;
    }

	@Override
	public final void onReceive(Context context, Intent intentreceived) 
	{
        String s = intentreceived.getAction();
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "onReceive()");
        if(NativeService.stateEventAction.equals(s))
        {
            DebugLog.logInfo("SmartChat:AdHocMessageFragment", "ACTION_STATE_EVENT");
            // If the default-SMS-app check fails, the state event is only logged and the intent is
            // not handled.
            if(AppUtils.isDefaultSmsApp2())
                fragment.handleIntent(intent);
        }
	}
}
