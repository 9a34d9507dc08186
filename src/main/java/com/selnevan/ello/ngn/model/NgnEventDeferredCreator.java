/*
 * Parcelable creator that rebuilds an NgnEventDeferred through its Parcel constructor and
 * allocates NgnEventDeferred arrays of the requested size.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventDeferredCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnEventDeferred(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnEventDeferred[size];
    }
}
