package com.selnevan.ello.ngn.model;

import java.util.LinkedHashSet;

/** One conversation row of the message search: the thread, its last message and its party. */
public final class Conversation {
    public int threadId;
    public int contactId;
    public int groupFlag;
    public int messageType;
    public int attachmentType;
    public int nativeContactId;
    public long date;
    public boolean isRegistered;
    public String snippet;
    public String displaySnippet;
    public String displayName;
    public String firstName;
    public String lastName;
    public String phoneNumber;
    public String formattedAddress;
    public String email;
    public String lookupKey;
    public String photoUri;
    public LinkedHashSet<NgnPhoneNumber> members;
}
