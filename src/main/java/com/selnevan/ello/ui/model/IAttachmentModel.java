/*
 * Contract every attachment model meets: a Uri, a thumbnail and a MIME type, plus parcelling.
 */
package com.selnevan.ello.ui.model;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;

public interface IAttachmentModel extends Parcelable
{
    public Uri getUri();

    public Bitmap getThumbnail();

    public String getContentType();
}
