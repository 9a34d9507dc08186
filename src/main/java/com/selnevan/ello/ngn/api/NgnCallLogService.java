/*
 * Call log service: it takes call, voice chat, SMS and MMS events, mostly held in int-keyed maps,
 * and returns ContactDetails and ConversationEvent lookups by index, number, time, session id, key
 * or tag. The interface fixes only signatures, so the meaning of index, flags and type depends on
 * the implementing class.
 */
package com.selnevan.ello.ngn.api;

import android.content.Context;

import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnEventCall;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnEventVoiceChat;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;

public interface NgnCallLogService extends Availability {
    int countCalls(int index, NgnPhoneNumber number, int flags);
    int countNumbers(Context context, LinkedHashSet<NgnPhoneNumber> filter);
    int indexOf(ContactEntry item);

    ContactDetails getCall(int index);
    ContactDetails getCallFor(int index, NgnPhoneNumber number);

    ConversationEvent getSession(String time);

    void addCall(NgnEventCall call);
    void addVoiceChat(NgnEventVoiceChat chat);

    void updateSmsEvents(HashMap<Integer, NgnEventSMS> sessions);

    /**
     * Incoming and outgoing calls come as separate int-keyed maps, and the remaining calls as a
     * plain list.
     */
    void loadCalls(HashMap<Integer, NgnEventCall> incoming, HashMap<Integer, NgnEventCall> outgoing, ArrayList<NgnEventCall> other);

    void processNumbers(HashSet<NgnPhoneNumber> numbers, int type);

    ConversationEvent getSessionById(String sessionId);

    void updateSmsReadStatus(HashMap<Integer, NgnEventSMS> sessions);
    void updateCalls(HashMap<Integer, NgnEventCall> incoming, HashMap<Integer, NgnEventCall> outgoing, ArrayList<NgnEventCall> all);

    ConversationEvent getSessionByKey(String key);

    void addSmsEvents(HashMap<Integer, NgnEventSMS> sessions);
    ConversationEvent getSessionByTag(String tag);
    void deleteSmsEvents(HashMap<Integer, NgnEventSMS> sessions);

    /**
     * The MMS methods that take nested maps group events first by an int key and then by phone
     * number, unlike the flat int-keyed maps used for SMS.
     */
    void updateMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> resend);
    void updateMmsReadStatus(HashMap<Integer, NgnEventMms> events);
    void addMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> in);
    void deleteMmsEvents(HashMap<Integer, HashMap<NgnPhoneNumber, NgnEventMms>> sessions);
}
