/*
 * Recreates AudioAttachmentModel instances from a Parcel through the model's Parcel constructor,
 * and supplies correctly typed arrays when Android unparcels several at once.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

final class AudioAttachmentModelCreator implements Parcelable.Creator {
    AudioAttachmentModelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return new AudioAttachmentModel(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new AudioAttachmentModel[size];
    }
}
