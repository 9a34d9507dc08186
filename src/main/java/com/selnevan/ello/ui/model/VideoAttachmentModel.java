/*
 * Wraps a video attachment as a parcelable model that exposes a URI, a MINI_KIND thumbnail and a
 * MIME type. Each constructor picks a source. A file path or an MMS part is first copied into a
 * timestamped temp file under the external-storage "smartchat" folder so ThumbnailUtils can read
 * it. A media content URI is instead resolved through the content resolver to its stored file path
 * and display name. The MIME type must be set before the temp file name is built, because the file
 * extension comes from it. Only the URI, thumbnail and type cross a Parcel; the source name, temp
 * file and soft cache stay local.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Telephony.Mms;
import android.text.TextUtils;

import com.selnevan.ello.debug.DebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class VideoAttachmentModel implements IAttachmentModel {
    private Uri mUri = null;
    private Bitmap mThumbnail;
    private String mContentType;
    /**
     * Display name. It stays "Video" unless the Context+Uri constructor replaces it with the
     * queried name, which can be null if that query fails.
     */
    private String mSrc = "Video";
    /**
     * Soft reference, so a built thumbnail can be reclaimed under memory pressure. It starts
     * empty, so when the extract methods run from a constructor their failure fallback is null.
     */
    private SoftReference<Bitmap> mCachedCompressedThumbnail = new SoftReference<Bitmap>(
            null);
    /**
     * Copy target for thumbnail extraction. It is set only by the two constructors that call
     * createTmpFile and is null otherwise.
     */
    File mTmpFile = null;

    private static final File TMP_DIR = new File(Environment
            .getExternalStorageDirectory(), "smartchat");

    /**
     * mContentType is assigned first because createTmpFile takes the extension from it. Only
     * uri.getPath() is read here, so getUri returns null for objects built this way.
     */
    public VideoAttachmentModel(Uri uri, String contentType) {
        mContentType = contentType;
        mTmpFile = createTmpFile();
        mThumbnail = extractThumbnail(uri);
    }

    /**
     * Same ordering as the constructor above. extractMmsThumbnail also sets mUri to the MMS part
     * URI.
     */
    public VideoAttachmentModel(Context context, String partId, String contentType) {
        mContentType = contentType;
        mTmpFile = createTmpFile();
        mThumbnail = extractMmsThumbnail(partId, context);
    }

    /**
     * Keeps only the URI. Thumbnail and content type stay null, and no temp file is made.
     */
    public VideoAttachmentModel(Uri uri) {
        mUri = uri;
    }

    /**
     * Takes the type and name from the media row and builds the thumbnail directly from the stored
     * file path, so no temp copy is needed.
     */
    public VideoAttachmentModel(Context context, Uri uri) {
        mUri = uri;
        mSrc = querySourceName(context, uri);
        mThumbnail = ThumbnailUtils.createVideoThumbnail(
                queryDataPath(uri, context), Images.Thumbnails.MINI_KIND);
    }

    /**
     * Reads the first row for uri and returns a display name. For an "mms" authority it is the
     * part's content-location; otherwise it is the last path segment of the DATA column, and the
     * row's MIME type is also stored in mContentType. Any exception is logged and fileName is
     * returned as it stood, so a null MIME type leaves the name set but mContentType null.
     */
    private String querySourceName(Context context, Uri uri) {
        String fileName = null;
        Cursor cursor = context.getContentResolver().query(uri, null, null,
                null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    boolean isMMSUri = false;
                    if (uri != null) {
                        // A URI with no authority makes getAuthority return null and throws here.
                        // The outer catch logs it and null is returned.
                        isMMSUri = uri.getAuthority().startsWith("mms");
                    }

                    if (isMMSUri) {
                        fileName = cursor.getString(cursor
                                .getColumnIndexOrThrow(Mms.Part.CONTENT_LOCATION));
                    } else {
                        String filePath = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
                        // For "/DCIM/clip.3GP" this yields "clip.3GP". A path with no slash comes
                        // back whole, since lastIndexOf gives -1 and the substring starts at 0.
                        fileName = filePath.substring(filePath.lastIndexOf('/') + 1);
                        String contentType = cursor.getString(cursor
                                .getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));
                        mContentType = contentType;
                        // Only rows typed video/mp4 are reclassified. The extension test ignores
                        // case, so "clip.3GP" gives extension "3GP" and mContentType becomes
                        // "video/3gpp".
                        if (contentType.equals("video/mp4")) {
                            if (!TextUtils.isEmpty(fileName)) {
                                // A name ending in a dot leaves an empty extension, which the
                                // isEmpty check rejects.
                                int dotIndex = fileName.lastIndexOf(".");
                                if (dotIndex != -1) {
                                    try {
                                        String extension = fileName
                                                .substring(dotIndex + 1);
                                        if (!TextUtils.isEmpty(extension)
                                                && (extension
                                                        .equalsIgnoreCase("3gp")
                                                        || extension
                                                                .equalsIgnoreCase("3gpp") || extension
                                                        .equalsIgnoreCase("3g2"))) {
                                            // both the logged type and the stored type take the corrected value
                                            contentType = "video/3gpp";
                                            mContentType = contentType;
                                        }
                                    } catch (IndexOutOfBoundsException e) {
                                        DebugLog.logError("SmartChat:VideoAttachmentModel",
                                                "IndexOutOfBoundsException : "
                                                        + e.toString());
                                    }
                                }
                            }
                        }

                        DebugLog.logDebug("SmartChat:VideoAttachmentModel",
                                "New VideoModel created :  mSrc : " + fileName
                                        + " mContentType : " + contentType
                                        + " mUri : " + uri);
                    }
                }
            } catch (Exception e) {
                DebugLog.logError("SmartChat:VideoAttachmentModel", e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        return fileName;
    }

    /**
     * Returns the DATA column of the first row, or null when there is no cursor or no such row or
     * column. The result of moveToFirst is not checked, so an empty result throws on the read and
     * lands in the catch.
     */
    private static String queryDataPath(Uri uri, Context context) {
        Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
        String result = null;
        if (cursor != null) {
            try {
                cursor.moveToFirst();
                result = cursor.getString(cursor.
                    getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            } catch (Exception e) {
                DebugLog.logError("SmartChat:VideoAttachmentModel", e.toString());
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against five strings. Null gives false, and so do values such as
     * "video/webm" or "VIDEO/MP4".
     */
    public static boolean isVideoMimeType(String contentType) {
        return contentType != null
                && (contentType.equals("video/*")
                        || contentType.equals("video/3gpp2")
                        || contentType.equals("video/3gpp")
                        || contentType.equals("video/h263") || contentType
                        .equals("video/mp4"));
    }

    /**
     * Copies the file at uri.getPath() into mTmpFile, builds a MINI_KIND thumbnail from the copy,
     * deletes the copy and caches the result softly. On IOException or OutOfMemoryError the copy
     * is deleted and the bitmap cached before the call is returned instead. A missing temp
     * directory also takes this path, as FileOutputStream reports it as FileNotFoundException.
     */
    private Bitmap extractThumbnail(Uri uri) {
        DebugLog.logInfo("SmartChat:VideoAttachmentModel",
                "Enter getMmsVideoThumbnail");
        Bitmap x = null;
        Bitmap cachedThumbnail = mCachedCompressedThumbnail.get();
        FileOutputStream fo = null;
        InputStream in = null;
        String path = uri.getPath();
        try {
            File f = new File(path);
            in = new FileInputStream(f);
            fo = new FileOutputStream(mTmpFile);
            // Copies in 4096-byte chunks. FileOutputStream writes through without buffering, so
            // the copy is complete on disk before extraction even though fo is closed only in
            // finally.
            byte[] b = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(b)) != -1) {
                fo.write(b, 0, bytesRead);
            }
            cachedThumbnail = ThumbnailUtils.createVideoThumbnail(mTmpFile
                    .getAbsolutePath(), Images.Thumbnails.MINI_KIND);
            // The copy is removed right after extraction, and each catch below removes it too.
            mTmpFile.delete();
            if (cachedThumbnail != null) {
                mCachedCompressedThumbnail = new SoftReference<Bitmap>(
                        cachedThumbnail);
                x = cachedThumbnail;
            }
        } catch (IOException e) {
            mTmpFile.delete();
            x = cachedThumbnail;
        } catch (OutOfMemoryError e2) {
            mTmpFile.delete();
            x = cachedThumbnail;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Ignore
            }

            try {
                if (fo != null) {
                  fo.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        DebugLog.logInfo("SmartChat:VideoAttachmentModel",
                "Exit getMmsVideoThumbnail");
        return x;
    }

    /**
     * Same copy, extract and delete flow as extractThumbnail, but it reads the MMS part through
     * the content resolver. mUri is assigned before any I/O, so it is set even when reading fails.
     */
    private Bitmap extractMmsThumbnail(String partId, Context context) {
        DebugLog.logInfo("SmartChat:VideoAttachmentModel",
                "Enter getMmsVideoThumbnail");
        Bitmap x = null;
        Bitmap cachedThumbnail = mCachedCompressedThumbnail.get();
        FileOutputStream fo = null;
        InputStream in = null;
        mUri = Uri.parse("content://mms/part/" + partId);
        ContentResolver cR = context.getContentResolver();
        try {
            in = cR.openInputStream(mUri);
            fo = new FileOutputStream(mTmpFile);
            byte[] b = new byte[4096];
            int bytesRead;
            while ((bytesRead = in.read(b)) != -1) {
                fo.write(b, 0, bytesRead);
            }
            cachedThumbnail = ThumbnailUtils.createVideoThumbnail(mTmpFile
                    .getAbsolutePath(), Images.Thumbnails.MINI_KIND);
            mTmpFile.delete();
            if (cachedThumbnail != null) {
                mCachedCompressedThumbnail = new SoftReference<Bitmap>(
                        cachedThumbnail);
                x = cachedThumbnail;
            }
        } catch (IOException e) {
            mTmpFile.delete();
            x = cachedThumbnail;
        } catch (OutOfMemoryError e2) {
            mTmpFile.delete();
            x = cachedThumbnail;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
                // Ignore
            }

            try {
                if (fo != null) {
                  fo.close();
                }
            } catch (IOException e) {
                // Ignore
            }
        }
        DebugLog.logInfo("SmartChat:VideoAttachmentModel",
                "Exit getMmsVideoThumbnail");
        return x;
    }

    /**
     * Builds a File object without creating it on disk. Its name is the current time to the second
     * plus the subtype of mContentType, so "video/mp4" gives "<yyyyMMdd-HHmmss>-video.mp4".
     * mContentType must be non-null. A type without '/' is used whole, because lastIndexOf gives
     * -1 and the substring starts at 0. Two calls in the same second with the same type produce
     * the same name.
     */
    private File createTmpFile() {
        Date d = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        DebugLog.logDebug("SmartChat:VideoAttachmentModel",
                "TMP_DIR file path : " + TMP_DIR.getAbsolutePath());
        File f = new File(TMP_DIR, sdf.format(d) + "-" + "video" + "." + mContentType
                .substring(mContentType.lastIndexOf('/') + 1));
        DebugLog.logDebug("SmartChat:VideoAttachmentModel",
                "tmpFile path : " + f.getAbsolutePath());
        return f;
    }

    @Override
    public final Uri getUri() {
        return mUri;
    }

    @Override
    public final Bitmap getThumbnail() {
        return mThumbnail;
    }

    @Override
    public final String getContentType() {
        return mContentType;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order URI, thumbnail, type. The Parcel constructor reads them back in
        // that same order, so the two must change together.
        dest.writeParcelable(mUri, 0);
        dest.writeParcelable(mThumbnail, 0);
        dest.writeString(mContentType);
    }

    public VideoAttachmentModel(Parcel source) {
        // This class's loader resolves the nested Uri and Bitmap. mSrc comes back at its "Video"
        // default and mTmpFile stays null.
        ClassLoader loader = getClass().getClassLoader();
        mUri = (Uri) source.readParcelable(loader);
        mThumbnail = (Bitmap) source.readParcelable(loader);
        mContentType = source.readString();
    }

    /**
     * Android looks up the static field named CREATOR to rebuild this type from a Parcel. It
     * delegates to the Parcel constructor above.
     */
    public static final Parcelable.Creator<VideoAttachmentModel> CREATOR = new VideoAttachmentModelCreator();
}
