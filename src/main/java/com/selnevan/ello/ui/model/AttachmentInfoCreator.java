/*
 * Rebuilds AttachmentInfo objects from a Parcel by calling its Parcel constructor, and allocates
 * typed AttachmentInfo arrays for Android's parcel machinery.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AttachmentInfoCreator implements Parcelable.Creator {
    AttachmentInfoCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return new AttachmentInfo(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AttachmentInfo[size];
    }
}
