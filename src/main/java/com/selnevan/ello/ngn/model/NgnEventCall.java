package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A call event, for the message store and the system call log. Parcelled field by field in declaration order.
 */
public final class NgnEventCall implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NgnEventCallCreator();

    public int callId;
    public int callPath;
    public int callStatus;
    public int callType;
    public int count;
    public long date;
    public int direction;
    public int duration;
    public int id;
    public int mediaType;
    public String msisdn;
    public int nativeId;
    public int nativeState;
    public String number;
    public int read;
    public String remoteParty;
    public long startTime;
    public int status;

    public NgnEventCall() {
    }

    NgnEventCall(Parcel in) {
        callId = in.readInt();
        callPath = in.readInt();
        callStatus = in.readInt();
        callType = in.readInt();
        count = in.readInt();
        date = in.readLong();
        direction = in.readInt();
        duration = in.readInt();
        id = in.readInt();
        mediaType = in.readInt();
        msisdn = in.readString();
        nativeId = in.readInt();
        nativeState = in.readInt();
        number = in.readString();
        read = in.readInt();
        remoteParty = in.readString();
        startTime = in.readLong();
        status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(callId);
        dest.writeInt(callPath);
        dest.writeInt(callStatus);
        dest.writeInt(callType);
        dest.writeInt(count);
        dest.writeLong(date);
        dest.writeInt(direction);
        dest.writeInt(duration);
        dest.writeInt(id);
        dest.writeInt(mediaType);
        dest.writeString(msisdn);
        dest.writeInt(nativeId);
        dest.writeInt(nativeState);
        dest.writeString(number);
        dest.writeInt(read);
        dest.writeString(remoteParty);
        dest.writeLong(startTime);
        dest.writeInt(status);
    }
}
