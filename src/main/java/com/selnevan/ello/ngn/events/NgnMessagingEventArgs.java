package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A SIP MESSAGE event: the session, its outcome, the SIP phrase, the body and its content type.
 */
public class NgnMessagingEventArgs extends NgnEventArgs {

    public static final String ACTION_MESSAGING_EVENT = "SmartChat:NgnMessagingEventArgs.ACTION_MESSAGING_EVENT";

    private final long sessionId;
    private final MessageStatus eventType;
    private final String phrase;
    private final byte[] payload;
    private final String contentType;

    public NgnMessagingEventArgs(long sessionId, MessageStatus eventType, String phrase, byte[] payload,
            String contentType) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.phrase = phrase;
        this.payload = payload;
        this.contentType = contentType;
    }

    protected NgnMessagingEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = MessageStatus.valueOf(in.readString());
        phrase = in.readString();
        payload = in.createByteArray();
        contentType = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeString(phrase);
        dest.writeByteArray(payload);
        dest.writeString(contentType);
    }

    public static final Parcelable.Creator<NgnMessagingEventArgs> CREATOR =
            new Parcelable.Creator<NgnMessagingEventArgs>() {
        @Override
        public NgnMessagingEventArgs createFromParcel(Parcel in) {
            return new NgnMessagingEventArgs(in);
        }

        @Override
        public NgnMessagingEventArgs[] newArray(int size) {
            return new NgnMessagingEventArgs[size];
        }
    };
}
