/*
 * Turns registration broadcasts into messages on the fragment's uiHandler2, so the status update
 * runs on that handler's thread instead of inside onReceive. A successful registration posts
 * message 0, and a failed registration or completed unregistration posts message 1. Invite
 * broadcasts are parsed and logged but cause no action. All handling is skipped while
 * ConversationActivity.groupRefreshPending is set.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.events.NgnEventArgs;
import com.selnevan.ello.ngn.events.NgnInviteEventArgs;
import com.selnevan.ello.ngn.events.NgnRegistrationEventArgs;

final class GroupDetailEventReceiver extends BroadcastReceiver {
    final GroupConversationDetailFragment fragment;

    GroupDetailEventReceiver(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void onReceive(Context ctx, Intent intent) {
        DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                "mGCDVEventReceiver : onReceive Enter; isGroupActivityFinished : "
                        + ConversationActivity.groupRefreshPending);

        // While the shared static refresh flag is true, broadcasts are only logged.
        if (ConversationActivity.groupRefreshPending == false) {
            final String action = intent.getAction();
            DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                    "onReceive : action : " + action);

            // Putting the literal first means this comparison does not throw when the intent has
            // no action.
            if ("SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED"
                    .equals(action)) {
                // The event payload travels as a parcelable under NgnEventArgs.EXTRA_EMBEDDED; if
                // it is missing, handling ends with a warning.
                final NgnRegistrationEventArgs args = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    DebugLog.logWarn("SmartChat:GroupConversationDetailFragment",
                            "Invalid event args");
                    return;
                }

                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "Inside onReceive event type = " + args.getEventType());

                switch (args.getEventType()) {
                    case REGISTRATION_OK:
                        // obtainMessage takes a Message from the pool with its what set, and
                        // sendMessage queues it for uiHandler2's looper.
                        fragment.uiHandler2
                                .sendMessage(fragment.uiHandler2
                                        .obtainMessage(0));
                        break;
                    case REGISTRATION_NOK:
                    case UNREGISTRATION_OK:
                        fragment.uiHandler2
                                .sendMessage(fragment.uiHandler2
                                        .obtainMessage(1));

                        break; // NOK and UnRegOK shows same message
                    default:
                        break;
                }
            } else if (action.equals(NgnInviteEventArgs.ACTION_INVITE_EVENT)) {
                NgnInviteEventArgs args = intent
                        .getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
                if (args == null) {
                    DebugLog.logWarn("SmartChat:GroupConversationDetailFragment",
                            "Invalid event args");
                    return;
                }
                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "mediaType : " + args.getMediaType());

                DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                        "args.getEventType() : " + args.getEventType());
                // Every invite event type reaches the default branch, so invite broadcasts produce
                // only the two log lines above.
                switch (args.getEventType()) {
                    default:
                        break;
                }
            }
        } else {
            DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                    "mGCDVSipReceiver : out of loop :: isGroupActivityFinished : "
                            + ConversationActivity.groupRefreshPending);
        }
    }

}
