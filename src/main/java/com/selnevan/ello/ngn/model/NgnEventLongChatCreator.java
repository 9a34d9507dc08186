/*
 * Parcelable creator that rebuilds an NgnEventLongChat through its Parcel constructor and
 * allocates NgnEventLongChat arrays of the requested size.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventLongChatCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnEventLongChat(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnEventLongChat[size];
    }
}
