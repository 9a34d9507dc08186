package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat message event. Parcelled field by field in declaration order.
 */
public final class NgnEventChat implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NgnEventChatCreator();

    public String address;
    public int chatType;
    public int deliveryRequired;
    public int deliverySent;
    public int displayedRequired;
    public int displayedSent;
    public int groupId;
    public String messageId;
    public long networkTimestamp;
    public String number;
    public int read;
    public int readState;
    public int retryCount;
    public String snippet;
    public int status;
    public String text;
    public long timestamp;
    public int unreadCount;

    public NgnEventChat() {
    }

    NgnEventChat(Parcel in) {
        address = in.readString();
        chatType = in.readInt();
        deliveryRequired = in.readInt();
        deliverySent = in.readInt();
        displayedRequired = in.readInt();
        displayedSent = in.readInt();
        groupId = in.readInt();
        messageId = in.readString();
        networkTimestamp = in.readLong();
        number = in.readString();
        read = in.readInt();
        readState = in.readInt();
        retryCount = in.readInt();
        snippet = in.readString();
        status = in.readInt();
        text = in.readString();
        timestamp = in.readLong();
        unreadCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(address);
        dest.writeInt(chatType);
        dest.writeInt(deliveryRequired);
        dest.writeInt(deliverySent);
        dest.writeInt(displayedRequired);
        dest.writeInt(displayedSent);
        dest.writeInt(groupId);
        dest.writeString(messageId);
        dest.writeLong(networkTimestamp);
        dest.writeString(number);
        dest.writeInt(read);
        dest.writeInt(readState);
        dest.writeInt(retryCount);
        dest.writeString(snippet);
        dest.writeInt(status);
        dest.writeString(text);
        dest.writeLong(timestamp);
        dest.writeInt(unreadCount);
    }
}
