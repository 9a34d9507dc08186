package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.debug.DebugLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class TextAttachmentModel implements IAttachmentModel
{
    private static final String TEXT_PLAIN = "text/plain";

    /**
     * Assigned only by the Parcel constructor; getContentType ignores it and returns text/plain.
     */
    private String contentType;
    private String text;

    public TextAttachmentModel(Context context, String partId)
    {
        this.text = queryText(context, partId);
    }

    /**
     * Returns null when the cursor is null or empty or a read throws; an exception from query
     * itself is outside the try and reaches the caller.
     */
    private static String queryText(Context context, String partId)
    {
        DebugLog.logInfo("SmartChat:TextAttachmentModel",
                "Enter getText: partId : " + partId);

        Uri partURI = Uri
                .parse("content://mms/part/" + partId);
        
        String text = null;

        ContentResolver cr = context.getContentResolver();
        Cursor query = cr.query(partURI, null, null, null, null);
        
        try {
            if ((query != null) && (query.getCount() > 0))
            {
                query.moveToNext();
                // A non-null _data means the part body is stored as a file, so it is read as a
                // stream; otherwise the body is inline.
                String filePart = query.getString(query.getColumnIndex("_data"));
                if (filePart != null)
                {
                    // The stream is opened from the part Uri, not from the _data path.
                    text = readPartStream(partId, context);
                }
                else
                {
                    text = query.getString(query.getColumnIndex("text"));
                }
            }   
        } catch (Exception e) {
            DebugLog.logError("SmartChat:TextAttachmentModel",
                    e.toString());
        } finally {
            if (query != null) {
                query.close();
            }
        }

        DebugLog.logInfo("SmartChat:TextAttachmentModel",
                "Exit getText:");
        return text;
    }

    /**
     * Never returns null: a null stream or an IOException yields whatever was read so far,
     * possibly the empty string.
     */
    private static String readPartStream(String partId, Context context)
    {
        ContentResolver cr = context.getContentResolver();
        Uri partURI = Uri.parse("content://mms/part/"
                + partId);
        InputStream is = null;
        StringBuilder sb = new StringBuilder();
        try
        {
            is = cr.openInputStream(partURI);
            if (is != null)
            {
                // Bytes are always decoded as UTF-8.
                InputStreamReader isr = new InputStreamReader(is, "UTF-8");
                try
                {
                    BufferedReader reader = new BufferedReader(isr);
                    String temp = reader.readLine();
                    // readLine drops line terminators and nothing is appended between lines, so
                    // "hi\nthere" becomes "hithere".
                    while (temp != null)
                    {
                        sb.append(temp);
                        temp = reader.readLine();
                    }
                }
                finally
                {
                    try
                    {
                        isr.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }
        }
        catch (IOException e)
        {
        }
        finally
        {
            // Closes the raw stream as well, which covers the case where the reader was never
            // created.
            if (is != null)
            {
                try
                {
                    is.close();
                }
                catch (IOException e)
                {
                }
            }
        }
        return sb.toString();
    }

    /**
     * Exact and case-sensitive, so "text/plain; charset=utf-8" and "TEXT/PLAIN" give false.
     */
    public static boolean isTextType(String contentType)
    {
        return contentType != null
                && contentType.equals(TEXT_PLAIN);
    }

    @Override
    public final Uri getUri()
    {
        return null;
    }

    public final String getText()
    {
        return text;
    }

    @Override
    public final Bitmap getThumbnail()
    {
        return null;
    }

    @Override
    public final String getContentType()
    {
        return TEXT_PLAIN;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Parcel constructor reads contentType and then text in this same order.
        dest.writeString( contentType );
        dest.writeString( text );
    }

    public static final Parcelable.Creator<TextAttachmentModel> CREATOR = new TextAttachmentModelCreator();

    public TextAttachmentModel(Parcel in)
    {
        contentType = in.readString();
        text = in.readString();
    }
}
