/*
 * Listens for registration-change broadcasts and, while the owning fragment is still active, turns
 * each registration outcome into a message on the fragment's view update handler. The view work
 * then runs when that handler processes the message, not inside onReceive. The fragment's
 * isActivityFinished flag is read on every broadcast, so it must be set before teardown to stop
 * further posts.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;

final class AdHocSipRegistrationReceiver extends BroadcastReceiver
{
    /**
     * Owning fragment; its finished flag gates all work and its handler receives the outcome
     * codes.
     */
    final AdHocMessageFragment fragment;
    
    AdHocSipRegistrationReceiver(AdHocMessageFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", (new StringBuilder("mSipReceiver : onReceive Enter; isActivityFinished : ")).append(fragment.isActivityFinished).toString());
        // Once the fragment reports finished, a broadcast is only logged and dropped, so nothing
        // is posted to a view that is going away.
        if (!fragment.isActivityFinished)
        {
            String s = intent.getAction();
            DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("mSipReceiver onReceive : action : ")).append(s).toString());
            // Only this exact action string is handled; any other action falls through and does
            // nothing.
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(s))
            {
                NgnRegistrationEventArgs args = (NgnRegistrationEventArgs)intent.getParcelableExtra(NgnEventArgs.EXTRA_ARGS);
                // A missing parcelable extra is logged and ignored rather than dereferenced.
                if (args == null)
                {
                    DebugLog.logError("SmartChat:AdHocMessageFragment", "Invalid event args");
                } else
                {
                    DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("Inside onReceive event type = ")).append(args.getEventType()).toString());
                    switch (args.getEventType())
                    {
                    // Code 0 marks a successful registration, while REGISTRATION_NOK and
                    // UNREGISTRATION_OK both post code 1.
                    case REGISTRATION_OK:
                        fragment.viewUpdateHandler.sendMessage(fragment.viewUpdateHandler.obtainMessage(0));
                        return;

                    case REGISTRATION_NOK:
                        fragment.viewUpdateHandler.sendMessage(fragment.viewUpdateHandler.obtainMessage(1));
                        return;

                    case UNREGISTRATION_OK:
                        fragment.viewUpdateHandler.sendMessage(fragment.viewUpdateHandler.obtainMessage(1));
                        return;

                    // Any other event type posts nothing.
                    default:
                        break;
                    }
                }
            }
        } else
        {
            DebugLog.logInfo("SmartChat:AdHocMessageFragment", (new StringBuilder("mSipReceiver : out of loop :: isActivityFinished : ")).append(fragment.isActivityFinished).toString());
            return;
        }
    }
}
