package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A publication event: the session, what happened, the SIP response code and phrase.
 */
public class NgnPublicationEventArgs extends NgnEventArgs {

    public static final String ACTION_PUBLICATION_EVENT = "SmartChat:NgnPublicationEventArgs.ACTION_PUBLICATION_EVENT";

    private final long sessionId;
    private final PublicationEventType eventType;
    private final short code;
    private final String phrase;

    public NgnPublicationEventArgs(long sessionId, PublicationEventType eventType, short code, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.code = code;
        this.phrase = phrase;
    }

    protected NgnPublicationEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = PublicationEventType.valueOf(in.readString());
        code = (short) in.readInt();
        phrase = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeInt(code);
        dest.writeString(phrase);
    }

    public static final Parcelable.Creator<NgnPublicationEventArgs> CREATOR =
            new Parcelable.Creator<NgnPublicationEventArgs>() {
        @Override
        public NgnPublicationEventArgs createFromParcel(Parcel in) {
            return new NgnPublicationEventArgs(in);
        }

        @Override
        public NgnPublicationEventArgs[] newArray(int size) {
            return new NgnPublicationEventArgs[size];
        }
    };
}
