/*
 * Contact lookup service: it finds contacts by int id, name, string id or phone number, and
 * reports loading through load, isLoading and isLoaded.
 */
package com.selnevan.ello.ngn.api;

import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.ContactObservable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public interface NgnContactService extends Availability {
    NgnContact getContactById(int id);
    NgnContact getContactByName(String name);
    ArrayList<Integer> getContactIds(NgnPhoneNumber number);

    NgnContact findContact(String id);
    ArrayList<NgnContact> getContacts(NgnPhoneNumber number);

    List<NgnPhoneNumber> getNumbers(int contactId);

    boolean load();
    boolean isLoading();
    boolean isLoaded();

    ContactObservable<NgnContact> getContactCache();
    /**
     * Each phone number maps to a list of contact ids, so one number can belong to several
     * contacts.
     */
    HashMap<NgnPhoneNumber, List<Integer>> getNumberMap();

    List<NgnContact> getAllContacts();
}
