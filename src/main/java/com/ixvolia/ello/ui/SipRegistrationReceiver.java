/*
 * Receiver for registration broadcasts on the ConversationLists screen. While the static
 * suppressNotification flag is false, it reads the action; for a registration change, it pulls the
 * embedded NgnRegistrationEventArgs extra and logs a warning if that extra is absent. When the
 * flag is true, it only logs that the event was skipped. Neither path changes any activity state.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;

final class SipRegistrationReceiver extends BroadcastReceiver {

    final ConversationLists lists;

    SipRegistrationReceiver(ConversationLists parentActivity) {
        lists = parentActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        DebugLog.logDebug("SmartChat:ConversationLists",
                "mSipReceiver : onReceive Enter; isActivityFinished : "
                        + ConversationLists.suppressNotification);

        // suppressNotification is static, so its value is shared by all ConversationLists
        // instances and is read on every broadcast.
        if (!ConversationLists.suppressNotification) {
            final String action = intent.getAction();
            DebugLog.logDebug("SmartChat:ConversationLists",
                    "mSipReceiver onReceive : action : " + action);

            // Registration Event
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED".equals(action)) {
                final Parcelable parcelable = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                // A missing extra leaves eventArgs null, and that case is only logged.
                final NgnRegistrationEventArgs eventArgs = (NgnRegistrationEventArgs) parcelable;
                if (eventArgs == null) {
                    DebugLog.logWarn("SmartChat:ConversationLists", "Invalid event args");
                }
            }
        } else {
            DebugLog.logDebug("SmartChat:ConversationLists",
                    "mSipReceiver : out of loop :: isActivityFinished : "
                            + ConversationLists.suppressNotification);
        }
    }
}
