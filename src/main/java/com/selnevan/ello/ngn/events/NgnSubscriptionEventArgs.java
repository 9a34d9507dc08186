package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.sip.ConferenceDialog;

/**
 * A subscription event: the session, what happened, the SIP response code and phrase, the NOTIFY
 * body and its content type, and which kind of subscription it is.
 */
public class NgnSubscriptionEventArgs extends NgnEventArgs {

    public static final String ACTION_SUBSCRIBTION_EVENT = "SmartChat:NgnSubscriptionEventArgs.ACTION_SUBSCRIBTION_EVENT";

    private final long sessionId;
    private final SubscriptionEventType eventType;
    private final short code;
    private final String phrase;
    private final byte[] content;
    private final String contentType;
    private final ConferenceDialog.ConferenceType conferenceType;

    public NgnSubscriptionEventArgs(long sessionId, SubscriptionEventType eventType, short code, String phrase,
            byte[] content, String contentType, ConferenceDialog.ConferenceType conferenceType) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.code = code;
        this.phrase = phrase;
        this.content = content;
        this.contentType = contentType;
        this.conferenceType = conferenceType;
    }

    protected NgnSubscriptionEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = SubscriptionEventType.valueOf(in.readString());
        code = (short) in.readInt();
        phrase = in.readString();
        content = in.createByteArray();
        contentType = in.readString();
        conferenceType = ConferenceDialog.ConferenceType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeInt(code);
        dest.writeString(phrase);
        dest.writeByteArray(content);
        dest.writeString(contentType);
        dest.writeString((conferenceType != null ? conferenceType : ConferenceDialog.ConferenceType.None).name());
    }

    public static final Parcelable.Creator<NgnSubscriptionEventArgs> CREATOR =
            new Parcelable.Creator<NgnSubscriptionEventArgs>() {
        @Override
        public NgnSubscriptionEventArgs createFromParcel(Parcel in) {
            return new NgnSubscriptionEventArgs(in);
        }

        @Override
        public NgnSubscriptionEventArgs[] newArray(int size) {
            return new NgnSubscriptionEventArgs[size];
        }
    };
}
