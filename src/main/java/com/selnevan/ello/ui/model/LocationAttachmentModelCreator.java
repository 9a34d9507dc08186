/*
 * Recreates LocationAttachmentModel instances from a Parcel through the model's Parcel
 * constructor, and supplies correctly typed arrays when Android unparcels several of them at once.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

final class LocationAttachmentModelCreator implements Parcelable.Creator {
    LocationAttachmentModelCreator() {
    }

    @Override
    public final Object createFromParcel(Parcel in) {
        return new LocationAttachmentModel(in);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LocationAttachmentModel[size];
    }
}
