/*
 * Orders NgnEventSMS objects by ascending timestamp, using Long.compare to avoid the overflow that
 * subtracting two longs can cause. As a raw Comparator it casts both arguments, so any other type
 * throws ClassCastException.
 */
package com.selnevan.ello.ngn.cache;

import com.selnevan.ello.ngn.model.NgnEventSMS;

import java.util.Comparator;

final class SmsTimestampComparator implements Comparator {
    final NgnMessagingService owner;
    SmsTimestampComparator(final NgnMessagingService messagingService) {
        owner = messagingService;
    }
    @Override
    public int compare(final Object arg0, final Object arg1) {
        final NgnEventSMS arg0timestamp = (NgnEventSMS) arg0;
        final NgnEventSMS arg1timestamp = (NgnEventSMS) arg1;
        return Long.compare(arg0timestamp.timestamp, arg1timestamp.timestamp);
    }
}
