package com.selnevan.ello.ngn.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import com.selnevan.ello.ui.model.AttachmentInfo;

/**
 * An MMS event as the engine, the message store and the screens hand it on. Parcelled field by field in declaration order.
 */
public final class NgnEventMms implements Parcelable {
    public static final Parcelable.Creator CREATOR = new NgnEventMmsCreator();

    public AttachmentInfo attachment;
    public AttachmentInfo attachmentInfo;
    public String attachmentPath;
    public String attachmentType;
    public Uri attachmentUri;
    public String body;
    public int contactId;
    public String contentLocation;
    public String contentUrl;
    public int count;
    public long date;
    public int eventType;
    public long expiryTime;
    public int groupId;
    public int isGroup;
    public int locked;
    public String message;
    public long messageId;
    public int messageType;
    public int mmsType;
    public String number;
    public int pduId;
    public int read;
    public int readState;
    public int simSlot;
    public int size;
    public int state;
    public int status;
    public String subject;
    public String text;
    public int threadId;
    public long timestamp;
    public int unreadCount;

    public NgnEventMms() {
    }

    NgnEventMms(Parcel in) {
        attachment = (AttachmentInfo) in.readParcelable(AttachmentInfo.class.getClassLoader());
        attachmentInfo = (AttachmentInfo) in.readParcelable(AttachmentInfo.class.getClassLoader());
        attachmentPath = in.readString();
        attachmentType = in.readString();
        attachmentUri = (Uri) in.readParcelable(Uri.class.getClassLoader());
        body = in.readString();
        contactId = in.readInt();
        contentLocation = in.readString();
        contentUrl = in.readString();
        count = in.readInt();
        date = in.readLong();
        eventType = in.readInt();
        expiryTime = in.readLong();
        groupId = in.readInt();
        isGroup = in.readInt();
        locked = in.readInt();
        message = in.readString();
        messageId = in.readLong();
        messageType = in.readInt();
        mmsType = in.readInt();
        number = in.readString();
        pduId = in.readInt();
        read = in.readInt();
        readState = in.readInt();
        simSlot = in.readInt();
        size = in.readInt();
        state = in.readInt();
        status = in.readInt();
        subject = in.readString();
        text = in.readString();
        threadId = in.readInt();
        timestamp = in.readLong();
        unreadCount = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(attachment, flags);
        dest.writeParcelable(attachmentInfo, flags);
        dest.writeString(attachmentPath);
        dest.writeString(attachmentType);
        dest.writeParcelable(attachmentUri, flags);
        dest.writeString(body);
        dest.writeInt(contactId);
        dest.writeString(contentLocation);
        dest.writeString(contentUrl);
        dest.writeInt(count);
        dest.writeLong(date);
        dest.writeInt(eventType);
        dest.writeLong(expiryTime);
        dest.writeInt(groupId);
        dest.writeInt(isGroup);
        dest.writeInt(locked);
        dest.writeString(message);
        dest.writeLong(messageId);
        dest.writeInt(messageType);
        dest.writeInt(mmsType);
        dest.writeString(number);
        dest.writeInt(pduId);
        dest.writeInt(read);
        dest.writeInt(readState);
        dest.writeInt(simSlot);
        dest.writeInt(size);
        dest.writeInt(state);
        dest.writeInt(status);
        dest.writeString(subject);
        dest.writeString(text);
        dest.writeInt(threadId);
        dest.writeLong(timestamp);
        dest.writeInt(unreadCount);
    }
}
