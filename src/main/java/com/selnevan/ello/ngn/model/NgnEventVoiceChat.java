package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A voice chat (call) event for the message store. Parcelled field by field in declaration order.
 */
public final class NgnEventVoiceChat implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NgnEventVoiceChatCreator();

    public int callCategory;
    public int callDuration;
    public long callStartTimestamp;
    public int callType;
    public long duration;
    public int mediaType;
    public String msisdn;
    public String number;
    public int read;
    public long startTime;
    public int status;

    public NgnEventVoiceChat() {
    }

    NgnEventVoiceChat(Parcel in) {
        callCategory = in.readInt();
        callDuration = in.readInt();
        callStartTimestamp = in.readLong();
        callType = in.readInt();
        duration = in.readLong();
        mediaType = in.readInt();
        msisdn = in.readString();
        number = in.readString();
        read = in.readInt();
        startTime = in.readLong();
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callCategory);
        dest.writeInt(callDuration);
        dest.writeLong(callStartTimestamp);
        dest.writeInt(callType);
        dest.writeLong(duration);
        dest.writeInt(mediaType);
        dest.writeString(msisdn);
        dest.writeString(number);
        dest.writeInt(read);
        dest.writeLong(startTime);
        dest.writeInt(status);
    }
}
