/*
 * Click listener on a row's photo that logs the item's isVisible flag and then opens the same
 * contact details as a row click.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;

final class MultiContactClickListener implements View.OnClickListener {
    final ContactItem contact;
    final AddGroupAdapter adapter;
    
    MultiContactClickListener(AddGroupAdapter adapter, ContactItem contact) {
        this.adapter = adapter;
        this.contact = contact;
    }
    @Override
    public void onClick(View view) {
        
        DebugLog.logDebug("SmartChat:AddGroupAdapter", "conversationItem.isMultiContact : "
                + contact.isVisible);
        
        // Goes through the same showContactDetails path as ContactInfoClickListener, so the two
        // click targets behave alike.
        adapter.showContactDetails(contact);
    }
}
