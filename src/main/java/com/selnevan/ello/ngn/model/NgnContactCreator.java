/*
 * Parcelable creator that rebuilds an NgnContact through its Parcel constructor and allocates
 * NgnContact arrays for typed reads.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnContactCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnContact(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnContact[size];
    }
}
