package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A registration event: the session, what happened, the SIP response code and phrase.
 */
public class NgnRegistrationEventArgs extends NgnEventArgs {

    public static final String ACTION_REGISTRATION_CHANGED =
            "SmartChat:NgnRegistrationEventArgs.ACTION_REGISTRATION_CHANGED";

    private final long sessionId;
    private final RegistrationEventType eventType;
    private final short responseCode;
    private final String phrase;

    public NgnRegistrationEventArgs(long sessionId, RegistrationEventType eventType, short responseCode,
            String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.responseCode = responseCode;
        this.phrase = phrase;
    }

    protected NgnRegistrationEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = RegistrationEventType.valueOf(in.readString());
        responseCode = (short) in.readInt();
        phrase = in.readString();
    }

    public long getSessionId() {
        return sessionId;
    }

    public RegistrationEventType getEventType() {
        return eventType;
    }

    public short getResponseCode() {
        return responseCode;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeInt(responseCode);
        dest.writeString(phrase);
    }

    public static final Parcelable.Creator<NgnRegistrationEventArgs> CREATOR =
            new Parcelable.Creator<NgnRegistrationEventArgs>() {
        @Override
        public NgnRegistrationEventArgs createFromParcel(Parcel in) {
            return new NgnRegistrationEventArgs(in);
        }

        @Override
        public NgnRegistrationEventArgs[] newArray(int size) {
            return new NgnRegistrationEventArgs[size];
        }
    };
}
