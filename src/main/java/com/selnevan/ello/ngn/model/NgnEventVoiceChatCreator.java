/*
 * Rebuilds NgnEventVoiceChat objects from a Parcel and allocates typed arrays of them, as
 * Android's Parcelable.Creator contract requires.
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

final class NgnEventVoiceChatCreator implements Parcelable.Creator
{
    @Override
    public final Object createFromParcel(final Parcel paramParcel)
    {
    	return new NgnEventVoiceChat(paramParcel);
    }

    @Override
    public final Object[] newArray(final int paramInt)
    {
        return new NgnEventVoiceChat[paramInt];
    }
}
