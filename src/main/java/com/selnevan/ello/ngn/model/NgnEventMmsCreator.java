/*
 * Parcelable creator that rebuilds an NgnEventMms through its Parcel constructor and allocates
 * NgnEventMms arrays for typed reads.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventMmsCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnEventMms(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnEventMms[size];
    }
}
