package com.ixvolia.custom.samui;

import android.content.Intent;
import android.view.View;

import android.provider.ContactsContract;

/**
 * Adds the ended call's number to a contact the user picks.
 */
final class AddToContactClickListener implements View.OnClickListener {
    final SS_CallButtonFragment fragment;
    final String number;

    AddToContactClickListener(SS_CallButtonFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
        fragment.startActivity(intent);
    }
}
