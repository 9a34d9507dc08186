package com.ixvolia.ello.ui.bubble.model;

/** One recipient shown as a bubble: its name, number and contact id (-1 for none). */
public class ContactToken {
    private final String name;
    private final String number;
    private final int contactId;

    public ContactToken(String name, String number, int contactId) {
        this.name = name;
        this.number = number;
        this.contactId = contactId;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public int getContactId() {
        return contactId;
    }

    /** Two bubbles are the same recipient when their numbers are equal. */
    @Override
    public boolean equals(Object other) {
        return other instanceof ContactToken && number != null && number.equals(((ContactToken) other).number);
    }

    @Override
    public int hashCode() {
        return number == null ? 0 : number.hashCode();
    }

    @Override
    public String toString() {
        return name != null && !name.isEmpty() ? name : number;
    }
}
