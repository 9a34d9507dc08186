package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An SMS event as the engine, the message store and the screens hand it on. Parcelled field by field in declaration order.
 */
public final class NgnEventSMS implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NgnEventSmsCreator();

    public String address;
    public String body;
    public int contactId;
    public String content;
    public int count;
    public long date;
    public int direction;
    public int eventId;
    public int eventType;
    public String failedUri;
    public int groupId;
    public int id;
    public int isGroup;
    public int locked;
    public int mMsgId;
    public String message;
    public int messageId;
    public int messageType;
    public int msgId;
    public String number;
    public int path;
    public int read;
    public int readState;
    public String remoteParty;
    public int retryCount;
    public int smsPath;
    public int smsType;
    public int state;
    public int status;
    public String text;
    public int threadId;
    public long timestamp;
    public int type;
    public int unreadCount;

    public NgnEventSMS() {
    }

    NgnEventSMS(Parcel in) {
        address = in.readString();
        body = in.readString();
        contactId = in.readInt();
        content = in.readString();
        count = in.readInt();
        date = in.readLong();
        direction = in.readInt();
        eventId = in.readInt();
        eventType = in.readInt();
        failedUri = in.readString();
        groupId = in.readInt();
        id = in.readInt();
        isGroup = in.readInt();
        locked = in.readInt();
        mMsgId = in.readInt();
        message = in.readString();
        messageId = in.readInt();
        messageType = in.readInt();
        msgId = in.readInt();
        number = in.readString();
        path = in.readInt();
        read = in.readInt();
        readState = in.readInt();
        remoteParty = in.readString();
        retryCount = in.readInt();
        smsPath = in.readInt();
        smsType = in.readInt();
        state = in.readInt();
        status = in.readInt();
        text = in.readString();
        threadId = in.readInt();
        timestamp = in.readLong();
        type = in.readInt();
        unreadCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeString(body);
        dest.writeInt(contactId);
        dest.writeString(content);
        dest.writeInt(count);
        dest.writeLong(date);
        dest.writeInt(direction);
        dest.writeInt(eventId);
        dest.writeInt(eventType);
        dest.writeString(failedUri);
        dest.writeInt(groupId);
        dest.writeInt(id);
        dest.writeInt(isGroup);
        dest.writeInt(locked);
        dest.writeInt(mMsgId);
        dest.writeString(message);
        dest.writeInt(messageId);
        dest.writeInt(messageType);
        dest.writeInt(msgId);
        dest.writeString(number);
        dest.writeInt(path);
        dest.writeInt(read);
        dest.writeInt(readState);
        dest.writeString(remoteParty);
        dest.writeInt(retryCount);
        dest.writeInt(smsPath);
        dest.writeInt(smsType);
        dest.writeInt(state);
        dest.writeInt(status);
        dest.writeString(text);
        dest.writeInt(threadId);
        dest.writeLong(timestamp);
        dest.writeInt(type);
        dest.writeInt(unreadCount);
    }
}
