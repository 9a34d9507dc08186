package com.selnevan.ello.ngn.cache;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;

/**
 * Looper thread for the address book observer: each change (re)schedules the delayed delta
 * calculation of the contact cache.
 */
final class ContactLooperTask implements Runnable {
    final ContactService owner;

    ContactLooperTask(final ContactService contactService) {
        owner = contactService;
    }

    @Override
    public void run() {
        DebugLog.logInfo("SmartChat:NgnContactService", "Observer Looper enter()");
        Looper.prepare();
        owner.contactLooper = Looper.myLooper();
        owner.contactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                DebugLog.logInfo("SmartChat:NgnContactService", "Address book has changed");
                if (owner.changeHandler != null) {
                    ContactService.scheduleUpdate(owner);
                }
            }
        };
        NgnAppInfo.getContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, owner.contactObserver);
        Looper.loop();
        DebugLog.logInfo("SmartChat:NgnContactService", "Observer Looper exit()");
    }
}
