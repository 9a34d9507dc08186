/*
 * Index-addressed store of ContactEntry items with their numbers, labels and conversations, which
 * also records chat, long chat, MMS and SMS events under a tag or group string.
 */
package com.selnevan.ello.ngn.api;

import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;

public interface NgnDataService extends Availability {
    ContactEntry getItem(int index);
    /**
     * Takes the group id whose history is erased, together with a ConversationEvent passed as the
     * updated conversation.
     */
    void eraseGroupHistory(int groupId, ConversationEvent updatedConversation);
    void setLabel(int index, String label);

    void recordChat(NgnEventChat event, String tag);
    void recordLongChat(NgnEventLongChat event, String group);
    void recordMms(NgnEventMms event, String tag);
    void recordSms(NgnEventSMS event, String tag);

    void addNumber(NgnPhoneNumber number);
    void addItem(ContactEntry item);
    void loadNumbers(HashMap<NgnPhoneNumber, Integer> frequencyMap);

    /**
     * Returns the numbers for the entry at the given index as a LinkedHashSet, which keeps
     * insertion order.
     */
    LinkedHashSet<NgnPhoneNumber> getNumbers(int index);

    void updateItem(int index, ConversationEvent conversation);
    void removeItem(ContactEntry item);
    List<NgnContact> getContacts();
}
