package com.ixvolia.ello.ui.bubble.recipient;

import com.ixvolia.ello.ui.bubble.model.ContactToken;

/** A recipient picked from the suggestions; selecting it adds it as a bubble. */
public class RecipientEntry extends ContactToken {
    public RecipientEntry(String name, String number, int contactId) {
        super(name, number, contactId);
    }
}
