/*
 * Parcelable creator that rebuilds an NgnEventCall through its Parcel constructor and allocates
 * NgnEventCall arrays of the requested size.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventCallCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnEventCall(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnEventCall[size];
    }
}
