/*
 * Rebuilds DraftsMessageModel objects from a Parcel by calling the model's Parcel constructor, and
 * sizes typed arrays for Android's Parcelable machinery.
 */
package com.ixvolia.ello.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class DraftsMessageCreator.
 */
final class DraftsMessageCreator implements Parcelable.Creator<DraftsMessageModel> {

    @Override
    public final DraftsMessageModel createFromParcel(Parcel in) {
        return new DraftsMessageModel(in);
    }

    @Override
    public final DraftsMessageModel[] newArray(int size) {
        return new DraftsMessageModel[size];
    }
}
