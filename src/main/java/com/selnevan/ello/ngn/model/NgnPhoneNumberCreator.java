/*
 * Parcelable creator for NgnPhoneNumber, used by readTypedList in NgnContact; it calls the Parcel
 * constructor and allocates NgnPhoneNumber arrays.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnPhoneNumberCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new NgnPhoneNumber(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new NgnPhoneNumber[size];
    }
}
