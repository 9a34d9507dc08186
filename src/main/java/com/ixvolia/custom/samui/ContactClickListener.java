/*
 * Click handler holding a contact entry; a click passes only the entry's call id to the call
 * button fragment's callContact.
 */
package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.android.incallui.CallAudioManager;

final class ContactClickListener implements View.OnClickListener {


    final SS_CallButtonFragment fragment;
    final CallAudioManager.ContactEntry entry;

    ContactClickListener(SS_CallButtonFragment fragment, CallAudioManager.ContactEntry entry) {
        this.fragment = fragment;
        this.entry = entry;
    }

    @Override
    public final void onClick(View v) {
        fragment.callContact(entry.callId);
    }
}
