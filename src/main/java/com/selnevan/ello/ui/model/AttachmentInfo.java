/*
 * Holds one message attachment as a part id, a parcelable attachment model and a MIME type, and
 * maps a MIME type to a numeric attachment kind. getAttachmentType asks each model class's static
 * type test in a fixed order, so the first test that accepts the type decides the result. The
 * object is written to a Parcel field by field and rebuilt from one in the same order.
 */
package com.selnevan.ello.ui.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.debug.DebugLog;

public class AttachmentInfo implements Parcelable
{
    public static final String TAG = "SmartChat:AttachmentInfo";

    public String partId;

    public IAttachmentModel attachmentModel;

    public String contentType;

    public AttachmentInfo()
    {
    }

    /**
     * A null type returns 8 before any test runs, and a non-null type that no test accepts falls
     * through to 6.
     */
    public static int getAttachmentType(String contentType)
    {
        DebugLog.logDebug(TAG, "Enter getAttachmentType: contentType : "
                + contentType);
        if (contentType != null)
        {
            if (ImageAttachmentModel.isImageContentType(contentType))
            {
                return 1; // image
            }
            if (VideoAttachmentModel.isVideoMimeType(contentType))
            {
                return 2; // video
            }
            if (AudioAttachmentModel.isAudioType(contentType))
            {
                return 3; // audio
            }
            if (ContactAttachmentModel.isContactType(contentType))
            {
                return 4; // contact
            }
            if (LocationAttachmentModel.isLocationType(contentType))
            {
                return 5; // location
            }
            if (TextAttachmentModel.isTextType(contentType))
            {
                return 7; // text
            }
            return 6; // any other content type
        }
        return 8; // no content type
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order of partId, model and contentType must match the reads in the Parcel
        // constructor.
        dest.writeString(this.partId);
        dest.writeParcelable(this.attachmentModel, 0);
        dest.writeString(this.contentType);
    }

    public static final Parcelable.Creator<AttachmentInfo> CREATOR = new AttachmentInfoCreator();

    public AttachmentInfo(Parcel in)
    {
        // The app's class loader lets readParcelable resolve the concrete model class that
        // writeParcelable recorded.
        ClassLoader classLoader = getClass().getClassLoader();
        this.partId = in.readString();
        this.attachmentModel = in.readParcelable(classLoader);
        this.contentType = in.readString();
    }
}
