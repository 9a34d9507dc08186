/*
 * Describes a vCard contact attachment by Uri and MIME type. The part-id and marker constructors
 * set the type to text/x-vcard, while the Uri-only constructor leaves it null. The model has no
 * thumbnail and writes its Uri and type to a Parcel.
 */
package com.selnevan.ello.ui.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class ContactAttachmentModel implements IAttachmentModel
{
    private static final String TEXT_VCARD = "text/x-vcard";

    private Uri uri = null;

    @SuppressWarnings("unused")
    private final String label = "Contact";

    private String contentType;

    public ContactAttachmentModel(String partId)
    {
        this(Uri
                .parse("content://mms/part/" + partId), (byte) 0);
    }

    public ContactAttachmentModel(Uri uri)
    {
        this.uri = uri;
    }

    // The byte parameter only selects the constructor that also sets the vCard content type
    public ContactAttachmentModel(Uri uri, byte marker)
    {
        this.uri = uri;
        this.contentType = TEXT_VCARD;
    }

    /**
     * Case-insensitive, so "TEXT/X-VCARD" also matches; null gives false.
     */
    public static boolean isContactType(String contentType)
    {
        return contentType != null
                && contentType.equalsIgnoreCase(TEXT_VCARD);
    }

    public static String getLabel()
    {
        return "Contact";
    }

    @Override
    public final Uri getUri()
    {
        return uri;
    }

    @Override
    public final Bitmap getThumbnail()
    {
        return null;
    }

    @Override
    public final String getContentType()
    {
        return contentType;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Parcel constructor reads the Uri and type back in this order.
        dest.writeParcelable( uri ,  0 );
        dest.writeString( contentType );
    }

    /**
     * Parcelable Creator
     */
    public static final Parcelable.Creator<ContactAttachmentModel> CREATOR = new ContactAttachmentModelCreator();
    
    public ContactAttachmentModel(Parcel in)
    {
        ClassLoader classLoader = getClass().getClassLoader();
        uri =  in.readParcelable(classLoader);
        contentType = in.readString();
    }
}
