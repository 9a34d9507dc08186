/*
 * Performs the same reload as AdHocContactReloadTask, but reaches the fragment through the contact
 * event receiver that starts it. It fetches every contact and replaces the fragment's list with
 * them.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.NgnContact;

import java.util.List;

final class ContactListReloadTask implements Runnable {

    final AdHocContactEventReceiver parent;

    ContactListReloadTask(AdHocContactEventReceiver adhoccontacteventreceiver)
    {
        parent = adhoccontacteventreceiver;
    }

	@Override
	public final void run() 
	{
        List<NgnContact> contactList = Engine.initMediaStack().getCallService().getAllContacts();
        parent.fragment.contacts.clear();
        parent.fragment.contacts.addAll(contactList);
	}
}
