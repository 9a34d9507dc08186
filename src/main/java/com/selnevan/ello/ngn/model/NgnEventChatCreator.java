/*
 * Parcelable creator that rebuilds an NgnEventChat through its Parcel constructor and allocates
 * NgnEventChat arrays of the requested size.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventChatCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnEventChat(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnEventChat[size];
    }
}
