/*
 * Rebuilds GroupRcsMessageInfo objects from a Parcel and allocates typed arrays of them for
 * Android's Parcelable mechanism.
 */
package com.selnevan.ello.ui.util;

import android.os.Parcel;
import android.os.Parcelable;

final class GroupRcsMessageInfoCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        return new GroupRcsMessageInfo(parcel);
    }

    @Override
    public final Object[] newArray(int size) {
        return new GroupRcsMessageInfo[size];
    }
}
