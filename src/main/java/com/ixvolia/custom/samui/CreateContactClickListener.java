package com.ixvolia.custom.samui;

import android.content.Intent;
import android.view.View;

import android.provider.ContactsContract;

/**
 * Opens a new contact with the ended call's number filled in.
 */
final class CreateContactClickListener implements View.OnClickListener {
    final SS_CallButtonFragment fragment;
    final String number;

    CreateContactClickListener(SS_CallButtonFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        fragment.startActivity(intent);
    }
}
