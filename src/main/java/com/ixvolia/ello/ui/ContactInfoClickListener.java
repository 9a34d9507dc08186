/*
 * Row click listener that keeps the adapter and the ContactItem bound when the row was last bound,
 * and opens that item's contact details on a tap.
 */
package com.ixvolia.ello.ui;

import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;

final class ContactInfoClickListener implements View.OnClickListener {
    final AddGroupAdapter adapter;
    /**
     * Captured at bind time; getView makes a new listener each time it binds a row, so a recycled
     * row points at its current item.
     */
    final ContactItem contact;
    
    ContactInfoClickListener(AddGroupAdapter adapter, ContactItem contact) {
        this.adapter = adapter;
        this.contact = contact;
    }
    
    @Override
    public final void onClick(View view) {
        DebugLog.logInfo("SmartChat:AddGroupAdapter","Click on ContactInfo ");
        adapter.showContactDetails(contact);
    }
}
