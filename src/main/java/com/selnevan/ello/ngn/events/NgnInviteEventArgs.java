package com.selnevan.ello.ngn.events;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.media.MediaType;

/**
 * A call event: the session, what happened, its media and the SIP phrase.
 */
public class NgnInviteEventArgs extends NgnEventArgs {

    public static final String ACTION_INVITE_EVENT = "SmartChat:NgnInviteEventArgs.ACTION_INVITE_EVENT";
    public static final String EXTRA_INVITE_ARGS = EXTRA_EMBEDDED;

    private final long sessionId;
    private final InviteEventType eventType;
    private final MediaType mediaType;
    private final String phrase;

    public NgnInviteEventArgs(long sessionId, InviteEventType eventType, MediaType mediaType, String phrase) {
        this.sessionId = sessionId;
        this.eventType = eventType;
        this.mediaType = mediaType;
        this.phrase = phrase;
    }

    protected NgnInviteEventArgs(Parcel in) {
        sessionId = in.readLong();
        eventType = InviteEventType.valueOf(in.readString());
        mediaType = MediaType.valueOf(in.readString());
        phrase = in.readString();
    }

    public long getSessionId() {
        return sessionId;
    }

    public InviteEventType getEventType() {
        return eventType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    public String getPhrase() {
        return phrase;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(sessionId);
        dest.writeString(eventType.name());
        dest.writeString((mediaType != null ? mediaType : MediaType.None).name());
        dest.writeString(phrase);
    }

    public static final Parcelable.Creator<NgnInviteEventArgs> CREATOR = new Parcelable.Creator<NgnInviteEventArgs>() {
        @Override
        public NgnInviteEventArgs createFromParcel(Parcel in) {
            return new NgnInviteEventArgs(in);
        }

        @Override
        public NgnInviteEventArgs[] newArray(int size) {
            return new NgnInviteEventArgs[size];
        }
    };
}
