/*
 * Reacts to contact-update broadcasts for the ad-hoc message screen. On each update it reloads the
 * fragment's contact list on a new thread and meanwhile checks whether the current recipient is
 * still valid. With no contact id, the recipient is resolved again. With an id, the contact is
 * looked up and kept only if it still holds the send-to number, in which case the display name is
 * refreshed. A deleted contact or a removed number also leads to resolveRecipient.
 */
package com.ixvolia.ello.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

final class AdHocContactEventReceiver extends BroadcastReceiver {
    final AdHocMessageFragment fragment;
    AdHocContactEventReceiver(AdHocMessageFragment adhocmessagefragment)
    {
        super();
        this.fragment = adhocmessagefragment;
    }

	@Override
	public final void onReceive(Context context, Intent intent) 
	{
        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "mEventReceiver : onReceive Enter");
        String s = intent.getAction();
        DebugLog.logDebug("SmartChat:AdHocMessageFragment", (new StringBuilder("mEventReceiver onReceive : action : ")).append(s).toString());
       
        // Any other action falls through and does nothing.
        if(s.equals("com.selnevan.ello.ACTION_CONTACT_UPDATE"))
        {
            DebugLog.logDebug("SmartChat:AdHocMessageFragment", "ACTION_CONTACT_UPDATE sendTocontactId : " + fragment.sendToContactId +"  sendToNumber:" + fragment.sendToNumber );
            // The reload runs on its own thread, so the contact list may still be refreshing while
            // the recipient checks below run on the receiver's thread.
            Thread thread1 = new Thread(new ContactListReloadTask(this));
            thread1.start();
            // A contact id of zero or less is treated as having no saved contact, and the
            // recipient goes straight to resolveRecipient.
            if(fragment.sendToContactId <= 0)
            {
                fragment.resolveRecipient();
            } else
            {
                NgnContact contact = Engine.initMediaStack().getCallService().getContactById(fragment.sendToContactId);
                if(contact != null)
                {
                    // Wraps the send-to number so that each of the contact's numbers can be
                    // compared through NgnPhoneNumber.equals. For example, a contact with three
                    // numbers where the second matches ends with the flag true.
                    NgnPhoneNumber ngnphonenumber1 = new NgnPhoneNumber(fragment.sendToNumber);
                    boolean flag = false;
                    // Once a matching number is found the flag stays set
                    for(NgnPhoneNumber ngnphonenumber : contact.getPhoneNumbers())
                        flag = ngnphonenumber1.equals(ngnphonenumber) ? true : flag;

                    // No stored number matched, so the recipient is resolved anew from scratch.
                    if(!flag)
                    {
                        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "User has removed the number from contact");
                        fragment.resolveRecipient();
                    } else
                    {
                        DebugLog.logInfo("SmartChat:AdHocMessageFragment", "User has not been removed the number from contact");
                        // The number still belongs to the contact, so only the shown name is
                        // re-read, in the contact's display order.
                        fragment.sendToDisplayName = contact.getDisplayNameByOrder();
                    }
                } else
                {
                    DebugLog.logInfo("SmartChat:AdHocMessageFragment", "Contcat has been deleted");
                    // getContactById returned null, so the recipient is resolved anew.
                    fragment.resolveRecipient();
                }
            }
        }
	}
}
