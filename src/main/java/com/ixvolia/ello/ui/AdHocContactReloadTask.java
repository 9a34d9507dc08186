/*
 * Fetches every contact from the call service and replaces the contents of the fragment's shared
 * contacts list with them.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.model.NgnContact;

import java.util.List;

final class AdHocContactReloadTask implements Runnable {
    final AdHocMessageFragment fragment;

    AdHocContactReloadTask(AdHocMessageFragment adhocmessagefragment)
    {
        this.fragment = adhocmessagefragment;
    }

    @Override
    public final void run()
    {
        List<NgnContact> contactList = Engine.initMediaStack().getCallService().getAllContacts();
        // The list is emptied before the new contacts are added, so between these two calls it
        // holds nothing.
        this.fragment.contacts.clear();
        this.fragment.contacts.addAll(contactList);
    }
}
