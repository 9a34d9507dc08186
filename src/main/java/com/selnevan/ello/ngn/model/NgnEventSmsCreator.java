/*
 * Parcelable creator that rebuilds an NgnEventSMS through its Parcel constructor and allocates
 * NgnEventSMS arrays for typed reads.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventSmsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnEventSMS(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnEventSMS[size];
    }
}
