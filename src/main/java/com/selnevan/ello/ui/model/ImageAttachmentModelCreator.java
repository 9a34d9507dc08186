/*
 * Recreates ImageAttachmentModel instances from a Parcel through the model's Parcel constructor,
 * and supplies correctly typed arrays when Android unparcels several at once.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

final class ImageAttachmentModelCreator implements Parcelable.Creator {
    ImageAttachmentModelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return new ImageAttachmentModel(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new ImageAttachmentModel[size];
    }
}
