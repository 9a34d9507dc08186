/*
 * Handles a choice in the contact options list for one recipient entry. Position 0 selects the
 * entry in bubbleControl. Position 1 opens the contact when the entry has a positive contact id,
 * and otherwise starts an insert-or-edit screen with the number filled in. After either choice the
 * dialog is dismissed; other positions do nothing.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;

import com.ixvolia.ello.ui.bubble.recipient.RecipientEntry;
import com.selnevan.ello.debug.DebugLog;

final class ContactActionListener implements AdapterView.OnItemClickListener {
    final AdHocMessageFragment fragment;
    /**
     * Typed as Object, but position 1 casts it to RecipientEntry whenever it is non-null, so it
     * must hold one for that choice.
     */
    final Object entry;
    
    ContactActionListener(AdHocMessageFragment fragment, Object entry) {
        this.fragment = fragment;
        this.entry = entry;
    }
    
    @Override
    public final void onItemClick(AdapterView<?> arg0, View arg1, int which, long id) {
        // which is the position of the tapped list row, not a dialog button constant.
        switch (which) {
            case 0:
                fragment.bubbleControl.selectEntry(entry);
                fragment.contactOptionsDialog.dismiss();
                break;
            case 1:
                if (entry != null) {
                    RecipientEntry mContactEntryTemp = (RecipientEntry)entry;
                    String numberDialed = mContactEntryTemp.getNumber();
                    int sendTocontactId = mContactEntryTemp.getContactId();
                    
                    DebugLog.logDebug("SmartChat:AdHocMessageFragment", "ACTION_INSERT_OR_EDIT numberDialed : " + 
                                numberDialed + " toString : " + numberDialed);
                    DebugLog.logDebug("SmartChat:AdHocMessageFragment", "ACTION_INSERT_OR_EDIT sendTocontactId:" + sendTocontactId);
                    
                    // A contact id of zero or less counts as no stored contact. For example, id 0
                    // leads to the insert-or-edit screen, while id 57 opens the existing contact
                    // through its content URI.
                    if (sendTocontactId <= 0) {
                        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
                        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                        // Only the phone number is passed as an extra, so the contact editor opens
                        // with just that field filled.
                        intent.putExtra(ContactsContract.Intents.Insert.PHONE, numberDialed);
                        fragment.startActivity(intent);
                    } else {
                        try {
                            // The view intent is wrapped in a try so that a device with no contact
                            // viewer only logs the failure and the dialog is still dismissed
                            // below.
                            Uri sendToUri1_1 = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sendTocontactId);
                            Intent intentDirect = new Intent(Intent.ACTION_VIEW, sendToUri1_1);
                            fragment.startActivity(intentDirect);
                        } catch (ActivityNotFoundException e) {
                            DebugLog.logError("SmartChat:AdHocMessageFragment", "showAddContactActivity: " + e.toString());
                        }
                    }
                    
                    fragment.contactOptionsDialog.dismiss();
                }
                
                // Position 1 closes the dialog even when entry is null and nothing is opened.
                fragment.contactOptionsDialog.dismiss();
                break;
            default:
                break;
        }
    }
}
