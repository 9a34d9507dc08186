/*
 * Resolves the activity's static nonContactNumber to an address-book contact, fills the activity's
 * contact fields and rebinds both send buttons. The first contact id found for the number is used.
 * The contact comes from the SMS service and its numbers from the call service. If no contact
 * matches, the raw number becomes the name and the id is -1.
 */
package com.ixvolia.ello.ui;

import android.widget.Toast;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.List;

final class ContactNumberLoader implements Runnable
{
	final ConversationActivity fragment;
	
	ContactNumberLoader(ConversationActivity activity)
	{
		this.fragment = activity;
	}
	
	@Override
	public final void run()
	{
		int index = 0;
		List<Integer> contactIds = AppUtils.getNumberContactIds(new NgnPhoneNumber(ConversationActivity.nonContactNumber));
		if(contactIds != null && contactIds.size() > 0)
		{
			// When several contacts share the number, only the first id returned is used.
			this.fragment.contactId = ((Integer)contactIds.iterator().next()).intValue();
			this.fragment.contact = this.fragment.smsService.getContactById(this.fragment.contactId);
			this.fragment.contactNumbers = Engine.initMediaStack().getCallService().getContactById(this.fragment.contactId) != null ? Engine.initMediaStack().getCallService().getContactById(this.fragment.contactId).getPhoneNumbers() : null;
			if(this.fragment.contact != null)
			{
				// An empty number list from either service leaves nothing to send to, so a long
				// toast is shown and the activity closes. activityFinished is set first so that
				// queued receiver runnables skip their work.
				if(this.fragment.contactNumbers == null || this.fragment.contactNumbers.size() == 0 || this.fragment.contact.getPhoneNumbers() == null || this.fragment.contact.getPhoneNumbers().size() == 0)
				{
					DebugLog.logDebug("SmartChat:BaseFragment", "numberListnumberList in the contact is zero....displaying toast and exiting.");
					Toast.makeText(this.fragment, this.fragment.getString(2131559054), 1).show();
					this.fragment.activityFinished = true;
					this.fragment.finish();
					return;
				}
				
				this.fragment.contactName = this.fragment.contact.getDisplayName();
				if(Engine.initMediaStack().getCallService().getContactById(this.fragment.contactId) != null && this.fragment.contactNumbers != null && this.fragment.contactNumbers.size() > 1)
				{
					for(index = 0; index < this.fragment.contactNumbers.size(); ++index)
					{
						// Containment is tested both ways, so a stored "+15551234" replaces a
						// typed "5551234", and a typed "+15551234" becomes a stored "5551234". The
						// loop keeps comparing against the updated value, so a later matching
						// entry wins.
						if(this.fragment.contactNumbers.get(index).getNumber().contains(ConversationActivity.nonContactNumber))
							ConversationActivity.nonContactNumber = ((NgnPhoneNumber)Engine.initMediaStack().getCallService().getContactById(this.fragment.contactId).getPhoneNumbers().get(index)).getNumber();
						else if(ConversationActivity.nonContactNumber.contains(this.fragment.contactNumbers.get(index).getNumber()))
							ConversationActivity.nonContactNumber = ((NgnPhoneNumber)Engine.initMediaStack().getCallService().getContactById(this.fragment.contactId).getPhoneNumbers().get(index)).getNumber();
					}
				} else if(this.fragment.contactId > 0)
					ConversationActivity.nonContactNumber = ((NgnPhoneNumber)Engine.initMediaStack().getCallService().getContactById(this.fragment.contactId).getPhoneNumbers().get(0)).getNumber();
			}
		} else
		{
			this.fragment.contactId = -1;
			this.fragment.contactName = ConversationActivity.nonContactNumber;
		}
		
		// Every path except the early finish reaches this point, so the send listeners capture the
		// final number and id, which is -1 for a non-contact.
		this.fragment.setViewForContactOrNonContact();
		this.fragment.sendButton1.setOnClickListener(this.fragment.new SendButton1Listener(ConversationActivity.nonContactNumber, this.fragment.contactId));
		this.fragment.sendButton2.setOnClickListener(this.fragment.new SendButton2Listener(ConversationActivity.nonContactNumber, this.fragment.contactId));
		this.fragment.draftText = null;
	}
}
