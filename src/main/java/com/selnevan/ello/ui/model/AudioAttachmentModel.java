package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.debug.DebugLog;

public class AudioAttachmentModel implements IAttachmentModel
{
    private Uri uri = null;

    /**
     * Null unless it is set by the part-id constructor, by queryAudioName on a non-MMS Uri, or by
     * the Parcel constructor.
     */
    private String contentType;

    /**
     * Default display name, replaced only when a query yields one.
     */
    private String name = "Audio";

    /**
     * Leaves contentType null and the name at its default.
     */
    public AudioAttachmentModel(Uri uri)
    {
        this.uri = uri;
    }

    /**
     * The default name is kept when queryAudioName returns null, which happens when the query
     * throws or finds no row.
     */
    public AudioAttachmentModel(Context context, Uri uri)
    {
        this.uri = uri;
        // Besides returning the name, queryAudioName may set contentType, so this call also
        // decides the MIME type.
        String audioName = this.queryAudioName(context, uri);
        if (audioName != null)
        {
            this.name = audioName;
        }
    }

    public AudioAttachmentModel(Context context, String partId,
            String contentType)
    {
        DebugLog.logInfo("SmartChat:AudioAttachmentModel",
                "Enter getMmsAudio");
        Uri partURI = Uri
                .parse("content://mms/part/" + partId);

        this.uri = partURI;
        ContentResolver cr = context.getContentResolver();
        
        Cursor cursor = null;
        try {
            cursor = cr.query(partURI, null, null, null, null);
            if (cursor != null) {
                // Only the first row is read, and a null "name" value replaces the default with
                // null.
                if (cursor.getCount() > 0)
                {
                    cursor.moveToNext();
                    this.name = cursor.getString(cursor.getColumnIndex("name"));
                    DebugLog.logDebug("SmartChat:AudioAttachmentModel",
                            "audio name : " + name);
                    DebugLog.logDebug("SmartChat:AudioAttachmentModel",
                            "_data : "
                                    + cursor.getString(cursor
                                            .getColumnIndex("_data")));
                }
            }   
        } catch (Exception e) {
            // Any exception from the query or the reads is logged and swallowed, and name keeps
            // the default or the value already read.
            DebugLog.logError("SmartChat:AudioAttachmentModel", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        DebugLog.logInfo("SmartChat:AudioAttachmentModel",
                "Exit getMmsAudio");

        // Set after the query, so the caller's type is used whatever the query found.
        this.contentType = contentType;
    }

    /**
     * Returns the name, or null when the cursor is null or empty or any step throws; for a non-MMS
     * Uri it also stores the provider's mime_type in contentType.
     */
    private String queryAudioName(Context context, Uri uri)
    {
        DebugLog
                .logDebug("SmartChat:AudioAttachmentModel",
                        "Enter getAudioName uri : " + uri);
        
        String audioName = null;
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        
        try {
            cursor = cr.query(uri, null, null, null, null);
            if ((cursor != null) && cursor.moveToFirst())
            {
                // MMS part URIs carry the name in the content-location column

                boolean isSavedAudio = uri != null
                        && uri.getAuthority().startsWith("mms");

                // A Uri without an authority makes getAuthority return null and startsWith throw,
                // and the catch turns that into a null result.
                if (isSavedAudio)
                {
                    // getColumnIndexOrThrow throws when the column is absent, which also ends in a
                    // null result.
                    audioName = cursor.getString(cursor
                            .getColumnIndexOrThrow("cl"));
                }
                else
                {
                    // Otherwise take the file name from the data path
                    String absoluteFile = cursor.getString(cursor
                            .getColumnIndexOrThrow("_data"));
                    String contentType = cursor.getString(cursor
                            .getColumnIndexOrThrow("mime_type"));
                    // For _data "/storage/music/song.mp3", lastIndexOf('/') + 1 picks "song.mp3";
                    // a path without '/' gives index 0 and keeps the whole string.
                    audioName = absoluteFile.substring(absoluteFile
                            .lastIndexOf('/') + 1);
                    DebugLog.logDebug("SmartChat:AudioAttachmentModel", "mSrc : "
                            + audioName);
                    DebugLog.logDebug("SmartChat:AudioAttachmentModel",
                            "New AudioModel created : "
                                    + "mSrc : " + audioName + " mContentType : "
                                    + contentType + " mUri : " + uri);

                    // Only this branch sets contentType; the MMS branch leaves it unchanged.
                    this.contentType = contentType;
                }
            }
        } catch (Exception e) {
            DebugLog.logError("SmartChat:AudioAttachmentModel", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        DebugLog.logInfo("SmartChat:AudioAttachmentModel",
                "Exit getAudioName");
        
        return audioName;
    }

    public static boolean isAudioType(String contentType)
    {
        if (contentType == null)
        {
            return false;
        }
        return contentType.equals("audio/*")
                || contentType.equals("audio/3gpp")
                || contentType.equals("audio/*")
                || contentType.equals("audio/3gpp")
                || contentType.equals("audio/aac")
                || contentType.equals("audio/amr")
                || contentType.equals("audio/imelody")
                || contentType.equals("audio/mid") || contentType.equals("audio/midi")
                || contentType.equals("audio/mp3") || contentType.equals("audio/mp4")
                || contentType.equals("audio/mpeg") || contentType.equals("audio/mpeg3")
                || contentType.equals("audio/mpg") || contentType.equals("application/ogg")
                || contentType.equals("audio/*") || contentType.equals("audio/x-mid")
                || contentType.equals("audio/x-midi") || contentType.equals("audio/x-mp3")
                || contentType.equals("audio/x-mpeg") || contentType.equals("audio/x-mpeg3")
                || contentType.equals("audio/x-mpg");
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the Uri and MIME type are written, and the Parcel constructor reads them back in
        // this order.
        dest.writeParcelable( uri ,  0 );
        dest.writeString( contentType );
    }

    public static final Parcelable.Creator<AudioAttachmentModel> CREATOR = new AudioAttachmentModelCreator();
    public AudioAttachmentModel(Parcel in)
    {
        ClassLoader classLoader = getClass().getClassLoader();
        uri =  in.readParcelable(classLoader);
        contentType = in.readString();
    }

    @Override
    public final Uri getUri()
    {
        return uri;
    }

    public final String getName()
    {
        return name;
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
}
