package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A deferred message: the stored file, its number and size. Parcelled field by field in declaration order.
 */
public final class NgnEventDeferred implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NgnEventDeferredCreator();

    public String filePath;
    public String number;
    public int size;

    public NgnEventDeferred() {
    }

    NgnEventDeferred(Parcel in) {
        filePath = in.readString();
        number = in.readString();
        size = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(filePath);
        dest.writeString(number);
        dest.writeInt(size);
    }
}
