/*
 * Carries the fields of one draft across process and intent boundaries as a Parcelable.
 * DraftsMessageHelper reads it after it is unpacked from the service's extras. contactId and
 * groupId start at -1, and the helper treats that value as "unknown".
 */
package com.ixvolia.ello.message;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.ngn.model.NgnPhoneNumber;

import java.util.ArrayList;

public class DraftsMessageModel implements Parcelable{

    private ArrayList<NgnPhoneNumber> recipients;
    private Uri attachmentUri;
    /**
     * Unlike the other fields this is public, so it can also be changed without going through
     * setAttachmentType.
     */
    public String attachmentType;
    private String message;

    private int contactId = -1;
    private NgnPhoneNumber contactNumber;

    private int groupId = -1;

    public DraftsMessageModel() {
        super();
    }

    protected DraftsMessageModel(Parcel in) {
        // The leading byte tells a null list apart from an empty one. Every read here must follow
        // the exact order and kind of the writes in writeToParcel, or later fields are read from
        // the wrong offsets.
        if (in.readByte() == 0x01) {
            recipients = new ArrayList<NgnPhoneNumber> ();
            in.readList(recipients, NgnPhoneNumber.class.getClassLoader());
        } else {
            recipients = null;
        }

        // readValue and writeValue carry their own type tag, so a null Uri or NgnPhoneNumber
        // survives the round trip.
        attachmentUri = (Uri) in.readValue(Uri.class.getClassLoader());
        attachmentType = in.readString();
        message = in.readString();

        contactId = in.readInt();
        contactNumber = (NgnPhoneNumber) in.readValue(NgnPhoneNumber.class.getClassLoader());
        groupId = in.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The null flag written here is what lets the Parcel constructor restore null instead of
        // an empty list.
        if (recipients == null) {
            dest.writeByte((byte) 0x00);
        } else {
            dest.writeByte((byte) 0x01);
            dest.writeList(recipients);
        }

        dest.writeValue(attachmentUri);
        dest.writeString(attachmentType);
        dest.writeString(message);

        dest.writeInt(contactId);
        dest.writeValue(contactNumber);
        dest.writeInt(groupId);
    }

    /**
     * Android looks up this static field by name to rebuild instances on the receiving side.
     */
    public static final Creator<DraftsMessageModel> CREATOR = new DraftsMessageCreator();

    /**
     * The stored list itself is returned, so changes made through it change this model.
     */
    public final ArrayList<NgnPhoneNumber> getRecipients() {
        return recipients;
    }

    public final void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public final void setAttachmentUri(Uri attachmentUri) {
        this.attachmentUri = attachmentUri;
    }

    public final void setContactNumber(NgnPhoneNumber contactNumber) {
        this.contactNumber = contactNumber;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public final void setRecipients(ArrayList<NgnPhoneNumber> recipients) {
        this.recipients = recipients;
    }

    public final Uri getAttachmentUri() {
        return attachmentUri;
    }

    public final void setAttachmentType(String attachmentType) {
        this.attachmentType = attachmentType;
    }

    public final String getMessage() {
        return message;
    }

    public final int getContactId() {
        return contactId;
    }

    public final NgnPhoneNumber getContactNumber() {
        return contactNumber;
    }

    public final int getGroupId() {
        return groupId;
    }

    public final String getAttachmentType() {
        return attachmentType;
    }
}
