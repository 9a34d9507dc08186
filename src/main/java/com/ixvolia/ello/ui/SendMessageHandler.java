/*
 * Runs the send step when message 11 arrives. With more than one recipient, it sends a group
 * message if the fragment's isValidRecipient flag is set, or reports an invalid recipient
 * otherwise. With one or no recipients, it sends the edit box text to the stored single recipient
 * number. Any other message code goes to the base Handler.
 */
package com.ixvolia.ello.ui;

import android.os.Handler;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;

final class SendMessageHandler extends Handler
{
    final AdHocMessageFragment fragment;
    
    SendMessageHandler(AdHocMessageFragment fragment)
    {
        super();
        this.fragment = fragment;
    }

    @Override
    public final void handleMessage(Message message)
    {
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("sendMMSHandler called : msg.what : ")).append(message.what).toString());
        // The count is read when the message is handled, not when it was posted, so recipient
        // changes made in between are seen.
        int recipientsCount = fragment.recipientsView.getRecipientsCount();
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("recipientsCount : ")).append(recipientsCount).toString());
        switch (message.what)
        {
        // Every code other than 11 is passed to the base handler and returns before any send
        // logic.
        default:
            super.handleMessage(message);
            return;

        case 11:
            DebugLog.logInfo("SmartChat:AdHocMessageFragment", "handleMessage : SEND_MESSAGE");
            break;
        }
        // Two or more recipients take the group path; a count of 1 or 0 takes the single-recipient
        // path.
        if (recipientsCount > 1)
        {
            DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("isValidRecipient: ")).append(fragment.isValidRecipient).toString());
            if (fragment.isValidRecipient)
            {
                DebugLog.logDebug("SmartChat:AdHocMessageFragment", "Send_message to group");
                fragment.sendGroupMessage();
            } else
            {
                DebugLog.logDebug("SmartChat:AdHocMessageFragment", "Invalid recipient found while sending the message");
                fragment.onInvalidRecipient();
            }
        } else
        {
            DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("sendMMSHandler sendMessage to : ")).append(fragment.recipientNumber).toString());
            // The body is read from the edit text at this moment, not when the send was requested.
            fragment.sendMessage(fragment.recipientNumber, fragment.messageEditText.getText().toString());
            return;
        }
    }
}
