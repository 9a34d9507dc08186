/*
 * Builds a thumbnail Bitmap for an image attachment, taken from an MMS part id, a content or file
 * Uri, or a camera capture, and records its content type and the thumbnail's byte count. It can
 * also copy or recompress the full image into a file. Each constructor first resolves a filesystem
 * path with getAttachmentPath, then reads only the image bounds into imageWidth and imageHeight,
 * then decodes a subsampled thumbnail that is held in a SoftReference. The bounds decode must run
 * before the thumbnail step, because the sizing arithmetic reads those two fields. copyFile either
 * streams the bytes (rotating them by EXIF orientation) or calls getResizedImageData, which caps
 * the longer side at 800 pixels and lowers JPEG quality until the result fits the configured MMS
 * size. The Parcelable support writes and reads the fields in one fixed order.
 */
package com.selnevan.ello.ui.model;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.UtilException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;

/**
 * Several constructor paths end in the same way: a decoded thumbnail sets imageSize and, where the
 * path applies it, a default content type; a null thumbnail only logs, leaving imageSize at 0.
 */
public class ImageAttachmentModel implements IAttachmentModel {

    private final static String TAG = "SmartChat:ImageAttachmentModel";

    private String contentType;
    /**
     * Holds the thumbnail bitmap's getByteCount, which is its in-memory pixel size and not the
     * size of the source file; it stays 0 when no thumbnail is decoded.
     */
    private long imageSize;
    private Uri imageUri = null;
    private String pathHint;
    private String nameHint;
    private Bitmap bitmap;
    /**
     * Only carried through the parcel, where it is stored as the int 1 or 0.
     */
    private boolean flagValue;
    /**
     * Filled by the bounds-only decodes; the code treats -1, or 0 for both dimensions, as a failed
     * decode, and the thumbnail sizing divides by these values.
     */
    private int imageHeight;
    private int imageWidth;
    /**
     * A soft reference lets the thumbnail be reclaimed under memory pressure; every thumbnail
     * getter checks it before decoding again and stores any new non-null result back into it.
     */
    private SoftReference<Bitmap> cachedBitmap = new SoftReference<Bitmap>(
	    null);

    /**
     * JPEG quality steps used in order by getResizedImageData: the first attempt uses index 0, and
     * each later attempt moves one step lower.
     */
    private final int qualityLevels[] = { 100, 70, 50, 30, 10 };

    public ImageAttachmentModel(Context context, String id, String mContentType) {
	super();
	bitmap = getMmsImage(id, context);
	if (bitmap != null) {
	    imageSize = bitmap.getByteCount();
	    mContentType = (mContentType == null) ? "image/*" : mContentType;
	} else {
	    DebugLog.logDebug(TAG, "Not an image imageBitMap is null");
	}
	contentType = mContentType;

    }

    /**
     * Unlike the other decoding constructors, this one keeps the supplied content type even when
     * it is null, and it has no fallback to a content-resolver decode when the path cannot be
     * resolved.
     */
    public ImageAttachmentModel(Context context, Uri uri, String mContentType) {
	super();
	contentType = mContentType;
	imageUri = uri;
	bitmap = getImageThumbnail(context, uri);
	if (bitmap != null) {
	    imageSize = bitmap.getByteCount();
	} else {
	    DebugLog.logDebug(TAG, "Not an image imageBitMap is null");
	}
    }

    /**
     * The startsWith("image") test accepts every literal listed before it as well, so any type
     * beginning with "image" passes; the argument must be non-null, because it reaches startsWith
     * when no literal matches.
     */
    public static boolean isImageContentType(String contentType) {
	if ("image/*".equals(contentType)
		|| "image/bmp".equals(contentType)
		|| "image/jpg".equals(contentType)
		|| "image/gif".equals(contentType)
		|| "image/vnd.wap.wbmp".equals(contentType)
		|| "image/png".equals(contentType)
		|| "image/jpeg".equals(contentType)
		|| contentType.startsWith("image")) {
	    return true;
	}
	return false;
    }

    /**
     * On KitKat and later, the type comes from the ContentResolver and the thumbnail comes from
     * the resolved file path. On earlier versions, getBitmapFromUri decodes through the resolver
     * and rejects images whose bounds could not be read.
     */
    public ImageAttachmentModel(Context context, Uri uri, byte flag) {
	super();
	imageUri = null;
	cachedBitmap = new SoftReference<Bitmap>(null);
	imageUri = uri;
	DebugLog.logDebug(TAG, "smart chat db image uri: " + imageUri);
	if (AppUtils.isKitKatOrLater()) {
	    ContentResolver resolver = context.getContentResolver();
	    String str = resolver.getType(uri);
	    contentType = str;
	    bitmap = getImageThumbnail(context, uri);
	} else {
	    bitmap = getBitmapFromUri(uri, context);
	}
	if (bitmap != null) {
	    imageSize = bitmap.getByteCount();
	    contentType = (contentType == null) ? "image/*" : contentType;
	} else {
	    DebugLog.logDebug(TAG, "Not an image imageBitMap is null");
	}
    }

    /**
     * IMPORTANT
     * 
     * @param context
     * @param uri
     *            For use, where the image is taken from camera
     */
    public ImageAttachmentModel(Context context, Uri uri) {
	// The thumbnail is decoded and then rotated by the EXIF orientation, so camera shots display
	// upright; copyFile applies the same rotation to the full image.
	super();
	imageUri = null;
	bitmap = null;
	cachedBitmap = new SoftReference<Bitmap>(null);
	imageUri = uri;
	Cursor c = null;

	DebugLog.logDebug(TAG, "camera image uri: " + uri);
	if (uri != null) {
	    if (AppUtils.isKitKatOrLater()) {
		ContentResolver resolver = context.getContentResolver();
		String str = resolver.getType(uri);
		contentType = str;
		bitmap = getImageThumbnail(context, uri);

		int orientation;
		orientation = getImageOrientation(context, uri,
			getAttachmentPath(context, uri));
		// A rotation of 0 leaves the bitmap as it is; for 90 or 270, createBitmap applies the
		// matrix, so the result has its width and height swapped, for example 300x200 becomes
		// 200x300.
		if (orientation > 0 && bitmap != null) {
		    int w = bitmap.getWidth();
		    int h = bitmap.getHeight();
		    Matrix matrix = new Matrix();
		    matrix.postRotate(orientation);
		    DebugLog.logDebug(TAG, "Image Width : " + w
			    + " Image Height : " + h);
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix,
			    true);
		}

	    } else {
		// On pre-KitKat versions, the content type comes from the MIME_TYPE column of the Uri's
		// own row when the query returns one.
		try {
		    ContentResolver resolver = context.getContentResolver();
		    c = resolver.query(uri, null, null, null, null);
		    if (c != null && c.getCount() > 0 && c.moveToFirst()) {
			contentType = c.getString(c
				.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE));

			if (contentType == null) {
			    DebugLog.logDebug(TAG,
				    " Exit ImageAttachmentModel as contentType is null");
			    return; // content type is null somehow
			} else {
			    DebugLog.logDebug(TAG, "contentType: "
				    + contentType);
			}
		    }
		    // A null cursor means the resolver gave nothing for this Uri. The type is then guessed
		    // from the file extension in the Uri path, and the image is read as a file through
		    // getMmsImageFromUri.
		    if (c == null) {
			// its a file
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri
				.getPath());
			if (extension != null) {
			    contentType = MimeTypeMap.getSingleton()
				    .getMimeTypeFromExtension(extension);
			    DebugLog.logDebug(TAG, "extension: " + extension
				    + " contentType:" + contentType);
			}
			bitmap = getMmsImageFromUri(uri, context);
		    } else {
			bitmap = getBitmapFromUri(uri, context);

		    }

		    // Taking orientation into consideartion
		    int orientation;
		    orientation = getImageOrientation(context, uri,
			    getAttachmentPath(context, uri));

		    // This rotation uses the same EXIF lookup as the KitKat branch, so both versions yield
		    // a thumbnail the same way up.
		    if (orientation > 0 && bitmap != null) {
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			Matrix matrix = new Matrix();
			matrix.postRotate(orientation);
			DebugLog.logDebug(TAG, "Image Width : " + w
				+ " Image Height : " + h);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, w, h,
				matrix, true);
		    }
		} catch (Exception e) {
		    DebugLog.logError(TAG, e.toString());
		} finally {
		    if (c != null) {
			c.close();
		    }
		}
	    }
	}
	if (bitmap != null) {
	    imageSize = bitmap.getByteCount();
	    contentType = (contentType == null) ? "image/*" : contentType;
	} else {
	    DebugLog.logDebug(TAG, "Not an image imageBitMap is null");
	}

    }

    /**
     * Lightweight constructor: nothing is decoded, so getThumbnail returns null, imageSize is 0
     * and contentType is null until setContentType is called.
     */
    public ImageAttachmentModel(Uri uri) {
	imageUri = null;
	cachedBitmap = new SoftReference<Bitmap>(null);
	imageUri = uri;
    }

    /**
     * Same as the Uri-only constructor, but the Uri is built from an MMS part id with the same
     * prefix that getMmsImage uses.
     */
    public ImageAttachmentModel(String id) {
	imageUri = null;
	cachedBitmap = new SoftReference<Bitmap>(null);
	imageUri = Uri.parse("content://mms/part/" + id);
    }

    /** CREATOR start here **/
    public static final Parcelable.Creator<ImageAttachmentModel> CREATOR = new Parcelable.Creator<ImageAttachmentModel>() {
	// Rebuilds the model through the Parcel constructor, which reads the fields back in the order
	// writeToParcel wrote them.
	public ImageAttachmentModel createFromParcel(Parcel in) {
	    return new ImageAttachmentModel(in);
	}

	public ImageAttachmentModel[] newArray(int size) {
	    return new ImageAttachmentModel[size];
	}

    };

    /**
     * The reads must match writeToParcel exactly: Uri, bitmap, content type, path hint, name hint,
     * flag as an int, then size. Reordering either side would shift every later field.
     */
    public ImageAttachmentModel(Parcel in) {
	super();
	imageUri = null;
	cachedBitmap = new SoftReference<Bitmap>(null);
	ClassLoader cl = getClass().getClassLoader();
	imageUri = (Uri) in.readParcelable(cl);
	bitmap = (Bitmap) in.readParcelable(cl);
	contentType = in.readString();
	pathHint = in.readString();
	nameHint = in.readString();
	int booleanFlag = in.readInt();
	flagValue = booleanFlag == 1;
	imageSize = in.readLong();
    }

    /**
     * Returns null without touching the cache when no filesystem path can be resolved. Otherwise
     * it refreshes the bounds from the file (or from imageUri if the file cannot be opened) and
     * reuses a cached thumbnail before decoding a new one.
     */
    private Bitmap getImageThumbnail(Context context, Uri uri) {
	String path = getAttachmentPath(context, uri);
	Bitmap bm = null;
	DebugLog.logDebug(TAG, "getImageThumbnail filePath" + path);
	if (path != null) {
	    decodeBoundsInfoForUri(null, context, path);
	    bm = cachedBitmap.get();
	    if (bm == null) {
		try {
		    bm = createThumbnailBitmapForUri(null, context, path);
		    if (bm != null) {
			cachedBitmap = new SoftReference<Bitmap>(bm);
		    }
		} catch (OutOfMemoryError e) {
		    DebugLog.logError(TAG, "OutOfMemoryError : " + e.toString());
		}
	    }
	}
	return bm;
    }

    /**
     * Exactly one of uri and filepath is used, with uri taking precedence. If that file cannot be
     * opened, the stream falls back to the resolver for the imageUri field rather than the
     * parameter, so imageUri must already be set.
     */
    private Bitmap createThumbnailBitmapForUri(Uri uri, Context context,
	    String filepath) {
	DebugLog.logDebug(TAG, "Enter createThumbnailBitmapForUri uri : " + uri);
	Bitmap bm = null;
	InputStream input = null;
	int width;
	int height;
	BitmapFactory.Options justBoundsOpts = new BitmapFactory.Options();
	justBoundsOpts.inJustDecodeBounds = false;
	try {
	    if (uri != null) {
		String path = uri.getPath();
		DebugLog.logDebug(TAG, "absolutePath : " + path);
		File f = new File(path);
		input = new FileInputStream(f);
	    } else {
		DebugLog.logDebug(TAG, "filePath: " + filepath);
		File f = new File(filepath);
		input = new FileInputStream(f);
	    }
	} catch (FileNotFoundException e1) {
	    try {
		input = context.getContentResolver().openInputStream(imageUri);
	    } catch (FileNotFoundException e) {
		DebugLog.logError(TAG,
			"createThumbnailBitmapForUri : FileNotFoundException : "
				+ e1.toString());
		return null;
	    }
	} catch (OutOfMemoryError e) {
	    DebugLog.logError(TAG, "OutOfMemoryError : " + e.toString());
	    return null;
	} finally {
	    // The sizing and decoding sit in finally, so they run whichever stream opened. When no
	    // stream opened, createBitmapFromStream receives null and returns null, so the method's
	    // result is null.
	    width = AppUtils.getScaledWidth();
	    height = AppUtils.getScaledHeight();
	    DebugLog.logDebug(TAG, "mWidth : " + imageWidth + " mHeight: "
		    + imageHeight);
	    // Bounds that are not positive are rejected here; this check also keeps the divisions
	    // below from dividing by zero.
	    if ((imageWidth <= 0) || (imageHeight <= 0)) {
		DebugLog.logInfo(TAG,
			"Either width or height or both are <= zero");
		if (input != null) {
		    try {
			input.close();
		    } catch (IOException e) {
			DebugLog.logError(TAG,
				"createThumbnailBitmapForUri : IOException : "
					+ e.toString());
		    }
		}
		return null;
	    }

	    // Fit the image into the scaled size, keeping its aspect ratio
	    if (imageWidth > imageHeight) {
		// Only one side is recomputed. For example, with a scaled bound of 200x200, a 1600x1200
		// image gives height 1200*200/1600 = 150 and width 200, while a 1200x1600 image gives
		// width 150 and height 200.
		height = imageHeight * width / imageWidth;
	    } else {
		width = imageWidth * height / imageHeight;
	    }
	    DebugLog.logDebug(TAG, "reqWidth : " + width + " reqHeight: "
		    + height);
	    // The decode reads the same stream whose first bytes were not consumed by any bounds pass
	    // here, because the bounds come from the separate decodeBoundsInfo call made earlier.
	    bm = createBitmapFromStream(input, width, height);
	    DebugLog.logDebug(TAG, "bitmap : " + bm);
	    if (input != null) {
		try {
		    input.close();
		} catch (IOException e) {
		    DebugLog.logError(TAG,
			    "createThumbnailBitmapForUri : IOException : "
				    + e.toString());
		}
	    }
	}
	DebugLog.logInfo(TAG, "Exit createThumbnailBitmapForUri : bitmap : "
		+ bm);
	return bm;
    }

    /**
     * Sets imageUri before decoding, because both the bounds reader and the thumbnail builder fall
     * back to the imageUri field when the file path cannot be opened.
     */
    private Bitmap getMmsImageFromUri(Uri uri, Context context) {
	DebugLog.logInfo(TAG, "Enter getMmsImagefromUri");
	imageUri = uri;
	decodeBoundsInfoForUri(uri, context, null);
	Bitmap bm = cachedBitmap.get();
	if (bm == null) {
	    try {
		bm = createThumbnailBitmapForUri(imageUri, context, null);
		if (bm != null) {
		    cachedBitmap = new SoftReference<Bitmap>(bm);
		}
	    } catch (OutOfMemoryError e) {
		DebugLog.logError(TAG, "OutOfMemoryError : " + e.toString());
	    }
	}
	DebugLog.logInfo(TAG, "Exit getMmsImagefromUri return bitmap:" + bm);
	return bm;
    }

    /**
     * Decodes from the MMS part Uri through decodeBoundsInfo and createThumbnailBitmap. Unlike the
     * file-based path, it rejects bounds of -1 or 0x0 before building a thumbnail.
     */
    private Bitmap getMmsImage(String id, Context context) {
	DebugLog.logInfo(TAG, "Enter getMmsImage");

	imageUri = Uri.parse("content://mms/part/" + id);

	decodeBoundsInfo(imageUri, context);
	Bitmap bm = cachedBitmap.get();
	// Dimensions are left at their earlier values when decodeBoundsInfo cannot open a stream. For
	// a new model those are 0x0, which this check rejects.
	if ((imageWidth == -1) || (imageHeight == -1)
		|| ((imageWidth == 0) && (imageHeight == 0))) {
	    DebugLog.logDebug(TAG, "getMmsImage decode error!");
	    bm = null;
	} else {
	    if (bm == null) {
		try {
		    bm = createThumbnailBitmap(imageUri, context);
		    if (bm != null) {
			cachedBitmap = new SoftReference<Bitmap>(bm);
		    }
		} catch (OutOfMemoryError e) {
		    DebugLog.logError(TAG,
			    "OutOfMemoryError : " + e.toString());
		}
	    }
	    DebugLog.logDebug(TAG, "Exit getMmsImage return bitmap:" + bm);
	}
	return bm;
    }

    /**
     * The caller's rejection of -1 and 0x0 bounds guarantees that the divisor in either branch
     * below is at least 1: the larger dimension is the one divided by, and it is positive.
     */
    private Bitmap createThumbnailBitmap(Uri imageUri, Context context) {
	DebugLog.logDebug(TAG, "Enter createThumbnailBitmap uri : " + imageUri);
	InputStream input = null;
	Bitmap bitmap = null;
	try {
	    input = context.getContentResolver().openInputStream(imageUri);
	    int width;
	    int height;

	    width = AppUtils.getScaledWidth();
	    height = AppUtils.getScaledHeight();
	    DebugLog.logDebug(TAG, "mWidth : " + imageWidth + " mHeight: "
		    + imageHeight);
	    // Fit the image into the scaled size, keeping its aspect ratio
	    if (imageWidth > imageHeight) {
		// Example: a 1000x500 part with a 240x240 scaled bound gives height 500*240/1000 = 120 and
		// width 240.
		height = imageHeight * width / imageWidth;
	    } else {
		width = imageWidth * height / imageHeight;
	    }
	    bitmap = createBitmapFromStream(input, width, height);
	    DebugLog.logDebug(TAG, "bitmap : " + bitmap);
	} catch (FileNotFoundException e) {
	    DebugLog.logError(TAG,
		    "createThumbnailBitmap : FileNotFoundException : "
			    + e.toString());
	    return null;
	} catch (OutOfMemoryError e) {
	    DebugLog.logError(TAG, "OutOfMemoryError : " + e.toString());
	    return null;
	} finally {
	    if (input != null) {
		try {
		    input.close();
		} catch (IOException e) {
		    DebugLog.logError(TAG,
			    "createThumbnailBitmap : IOException : "
				    + e.toString());
		}
	    }
	}
	DebugLog.logInfo(TAG, "Exit createThumbnailBitmap");
	return bitmap;
    }

    /**
     * Reads only the image dimensions (inJustDecodeBounds), so no pixel memory is allocated. The
     * caller must pass either a Uri or a non-null file path; the filesystem path of the Uri is
     * tried first.
     */
    private void decodeBoundsInfoForUri(Uri imageUri, Context context,
	    String filepath) {
	// Load size of image
	BitmapFactory.Options justBoundsOpts = new BitmapFactory.Options();
	justBoundsOpts.inJustDecodeBounds = true;
	InputStream in = null;
	try {

	    if (imageUri != null) {
		String path = imageUri.getPath();
		DebugLog.logDebug(TAG, "absolutePath : " + path);
		File f = new File(path);
		in = new FileInputStream(f);

	    } else {
		DebugLog.logDebug(TAG, "filePath: " + filepath);
		File f = new File(filepath);
		in = new FileInputStream(f);
	    }

	} catch (FileNotFoundException e) {

	    try {
		in = context.getContentResolver().openInputStream(this.imageUri);
	    } catch (FileNotFoundException e1) {
		DebugLog.logError(TAG,
			"decodeBoundsInfo : FileNotFoundException : "
				+ e.toString());
	    }

	} finally {
	    // The bounds are read in finally, so the fields are refreshed whichever stream opened, and
	    // the stream is closed afterwards.
	    BitmapFactory.decodeStream(in, null, justBoundsOpts);
	    imageWidth = justBoundsOpts.outWidth;
	    imageHeight = justBoundsOpts.outHeight;
	    DebugLog.logDebug(TAG, "mWidth : " + imageWidth);
	    DebugLog.logDebug(TAG, "mHeight : " + imageHeight);
	    if (in != null) {
		try {
		    in.close();
		} catch (IOException e) {
		    DebugLog.logError(TAG,
			    "decodeBoundsInfoForUri : IOException : " + e.toString());
		}
	    }
	}
    }

    /**
     * On KitKat and later, a resolved filesystem path is preferred. A missing path is thrown as
     * FileNotFoundException only to reach the resolver fallback in the catch below.
     */
    private void decodeBoundsInfo(Uri mUri, Context context) {
	InputStream in = null;
	BitmapFactory.Options option = new BitmapFactory.Options();
	option.inJustDecodeBounds = true;
	if (mUri == null) {
	    DebugLog.logWarn(TAG, "decodeBoundsInfo : mUri is null");
	} else {
	    try {
		if (AppUtils.isKitKatOrLater()) {
		    String path = getAttachmentPath(context, mUri);
		    if (path == null) {
			throw new FileNotFoundException("path is null");
		    }
		    File f = new File(path);
		    in = new FileInputStream(f);
		} else {
		    in = context.getContentResolver().openInputStream(mUri);
		}
		// When no stream opens, the method returns without changing imageWidth or imageHeight; the
		// finally block skips decoding because the stream is null.
		if (in == null) {
		    return;
		}
	    } catch (FileNotFoundException ex) {
		try {
		    in = context.getContentResolver().openInputStream(mUri);
		} catch (Exception e1) {
		    DebugLog.logError(TAG,
			    "decodeBoundsInfo : FileNotFoundException : "
				    + ex.toString());
		}

		if (in == null) {
		    return;
		}
	    } finally {
		if (in != null) {
		    BitmapFactory.decodeStream(in, null, option);
		    imageWidth = option.outWidth;
		    imageHeight = option.outHeight;
		    DebugLog.logDebug(TAG, "mWidth : " + imageWidth);
		    DebugLog.logDebug(TAG, "mHeight : " + imageHeight);
		    try {
			in.close();
		    } catch (IOException e) {
			DebugLog.logError(TAG,
				"decodeBoundsInfo : IOException : " + e.toString());
		    }
		}
	    }
	}
    }

    /**
     * The known bounds are copied into the options so calculateInSampleSize can work without
     * reading the stream a second time, since a stream that has been consumed cannot be rewound
     * here.
     */
    private Bitmap createBitmapFromStream(InputStream io, int reqWidth,
	    int reqHeight) {
	DebugLog.logDebug(TAG, "Enter createBitmapFromStream mWidth : "
		+ imageWidth + " mHeight: " + imageHeight + " reqWidth: "
		+ reqWidth + " reqHeight: " + reqHeight);
	if (io == null) {
	    DebugLog.logWarn(TAG, "createBitmapFromStream : io is null");
	    return null;
	}
	BitmapFactory.Options option = new BitmapFactory.Options();
	option.outHeight = imageHeight;
	option.outWidth = imageWidth;
	int inSampleSize = calculateInSampleSize(option, reqWidth, reqHeight);
	DebugLog.logDebug(TAG, "Exit calculateInSampleSize : inSampleSize: "
		+ inSampleSize);
	option.inSampleSize = inSampleSize;
	option.inJustDecodeBounds = false;
	option.inPurgeable = true;
	option.inInputShareable = true;
	Bitmap bitmap = null;
	try {
	    // available() is called only for logging; it does not move the stream position before the
	    // real decode.
	    DebugLog.logDebug(TAG, "io.available() : " + io.available());
	} catch (IOException e) {
	    DebugLog.logError(TAG, "IOException Caught");
	}
	bitmap = BitmapFactory.decodeStream(io, null, option);
	return bitmap;
    }

    /**
     * Recompresses the image for MMS in several stages. First it subsamples by a power of two,
     * then saves that result to a temporary JPEG, then decodes it again scaled so the longer side
     * is at most 800, then rotates it by EXIF, then encodes it as JPEG at decreasing quality. It
     * returns null if the result still exceeds the configured maximum.
     */
    private byte[] getResizedImageData(Uri uri, Context context) {
	DebugLog.logInfo(TAG, "Enter getResizedImageData");
	// getScaledBitmap picks its sample factor from the imageWidth and imageHeight fields, so they
	// must be refreshed from this Uri first.
	decodeBoundsInfo(uri, context);
	Bitmap bitmap = getScaledBitmap(uri, context);
	if (bitmap != null) {
	    // These locals shadow the fields: from here on, the width and height are those of the
	    // subsampled bitmap, not of the original image.
	    int imageWidth = bitmap.getWidth();
	    int imageHeight = bitmap.getHeight();

	    InputStream input = null;
	    try {

		// The temporary file is named with the current time in milliseconds. If it cannot be
		// written or opened, copyBitmapToFile only logs, the FileInputStream throws
		// FileNotFoundException, and the method returns null.
		File f = new File("/data/data/" + NgnAppInfo.getPackageName()
			+ "/files/MMSAttachment/temp"
			+ System.currentTimeMillis());
		copyBitmapToFile(bitmap, f);
		input = new FileInputStream(f);

		int targetImageWidth = imageWidth;
		int targetImageHeight = imageHeight;

		int DEFAULT_IMAGE_WIDTH = 800;
		int DEFAULT_IMAGE_HEIGHT = 800;
		DebugLog.logDebug(TAG, "imageWidth : " + imageWidth
			+ " imageHeight : " + imageHeight
			+ " default width : " + DEFAULT_IMAGE_WIDTH
			+ " default height : " + DEFAULT_IMAGE_HEIGHT);
		// Max image size on default is 800*800
		if ((imageWidth > DEFAULT_IMAGE_WIDTH)
			|| (imageHeight > DEFAULT_IMAGE_HEIGHT)) {
		    // Example: a 1500x1000 bitmap is wider than tall and over 800, so the target height
		    // becomes 800*1000/1500 = 533 and the target width becomes 800. A 600x700 bitmap stays
		    // unchanged because both sides are within 800.
		    if (imageWidth > imageHeight) {
			if (imageWidth > DEFAULT_IMAGE_WIDTH) {
			    targetImageHeight = DEFAULT_IMAGE_WIDTH
				    * imageHeight / imageWidth;
			    targetImageWidth = DEFAULT_IMAGE_WIDTH;
			}
		    } else {
			if (imageHeight > DEFAULT_IMAGE_HEIGHT) {
			    targetImageWidth = DEFAULT_IMAGE_HEIGHT * imageWidth
				    / imageHeight;
			    targetImageHeight = DEFAULT_IMAGE_HEIGHT;
			}
		    }
		}
		DebugLog.logDebug(TAG, "targetImageWidth : " + targetImageWidth
			+ " targetImageHeight : " + targetImageHeight);
		int j = 0;
		Bitmap b = null;
		ByteArrayOutputStream os = null;
		BitmapFactory.Options options;

		int orientation;
		orientation = getImageOrientation(context, uri,
			getAttachmentPath(context, uri));

		int quality = qualityLevels[0];
		int currentLevel = 1;
		do {
		    options = new BitmapFactory.Options();
		    options.inScaled = true;
		    // Calculate scale factor for resizing
		    if (targetImageWidth > targetImageHeight) {
			// Scaling uses density, with inDensity set to the source size on the longer side and
			// inTargetDensity set to the target size on that side. For 1500 to 800, the decoder
			// scales by 800/1500, which yields about 800x533.
			options.inDensity = imageWidth;
			options.inTargetDensity = targetImageWidth;
		    } else {
			// Otherwise scale by the height
			options.inDensity = imageHeight;
			options.inTargetDensity = targetImageHeight;
		    }

		    options.inJustDecodeBounds = false;
		    options.inPurgeable = true;
		    options.inInputShareable = true;
		    try {
			b = BitmapFactory.decodeStream(input, null, options);
			// The temporary file is no longer needed once it is decoded, because the open stream
			// has already been read.
			f.delete();
			DebugLog.logDebug(TAG, "b.getWidth() : " + b.getWidth()
				+ " b.getHeight() : " + b.getHeight());

			b = rotateBitmap(b, orientation);

			// The size limit comes from the configuration service, with 307200 as the default when
			// no value is set; it is compared with the encoded byte count.
			int mmsMaxFileSize = Engine.initMediaStack().getConfigurationService()
				.getInt(ConfigKeys.MMS_MAX_FILE_SIZE, 307200);
			DebugLog.logInfo(TAG, "mmsMaxFileSize : " + mmsMaxFileSize);

			do {
			    os = new ByteArrayOutputStream();
			    b.compress(Bitmap.CompressFormat.JPEG, quality, os);
			    DebugLog.logInfo(TAG,
				    "getResizedImageData: attempt : " + j
					    + " jpgFileSize : " + os.size()
					    + " targetImageWidth : "
					    + targetImageWidth
					    + " targetImageHeight : "
					    + targetImageHeight + " quality : "
					    + quality);
			    // The quality changes only after an oversized result. Attempts run at 100, 70, 50,
			    // 30 and 10, at most five in all. At quality 10 the test quality > 10 fails, so
			    // currentLevel never indexes past the end of the array.
			    if (os.size() > mmsMaxFileSize && quality > 10) {
				quality = qualityLevels[currentLevel++];
			    }
			    j++;
			} while (os.size() > mmsMaxFileSize && j <= 4);
			b.recycle();
			DebugLog.logDebug(TAG,
				"getResizedImageData: return os(outstream) with size "
					+ os.size());
			// An image still over the limit after the last attempt yields null, which copyFile
			// turns into an "Image cannot be resized" UtilException.
			if (os.size() > mmsMaxFileSize) {
			    return null;
			} else {
			    return os.toByteArray();
			}
		    } catch (java.lang.OutOfMemoryError e) {
			DebugLog.logWarn(TAG,
				"getResizedImageData - image too big (OutOfMemoryError)");
			f.delete();
			return null;
		    }
		} while (true);
	    } catch (java.io.FileNotFoundException e) {
		DebugLog.logError(TAG, "FileNotFoundException " + e.getMessage()
			+ e);
	    } catch (java.lang.OutOfMemoryError e) {
		DebugLog.logError(TAG, "java.lang.OutOfMemoryError "
			+ e.getMessage() + e);
	    } finally {
		if (input != null) {
		    try {
			input.close();
		    } catch (IOException e) {
			DebugLog.logError(TAG, e.getMessage() + e);
		    }
		}
		DebugLog.logInfo(TAG, "Exit getResizedImageData");
	    }
	}
	return null;
    }

    /**
     * Chooses a power-of-two inSampleSize from the imageWidth and imageHeight fields. It doubles
     * the factor while either side is over 800, but stops once a further halving would drop the
     * longer side below 800.
     */
    private Bitmap getScaledBitmap(Uri imageUri, Context context) {
	int MAX_RESOLUTION = 800;
	int scaleFactor = 1;
	while ((imageWidth / scaleFactor > MAX_RESOLUTION)
		|| (imageHeight / scaleFactor > MAX_RESOLUTION)) {
	    DebugLog.logInfo(TAG, "getResizedImageData:  outWidth / scaleFactor ="
		    + imageWidth / scaleFactor + " outHeight / scaleFactor= "
		    + imageHeight / scaleFactor);
	    // Example: a 3000x2000 image goes from factor 1 (3000 > 800, and 1500 is still at least
	    // 800) to factor 2. There 1500 > 800 but 750 < 800, so the loop stops and the decode
	    // yields about 1500x1000.
	    if (imageWidth / scaleFactor > imageHeight / scaleFactor) {
		if (((imageWidth / scaleFactor / 2) - MAX_RESOLUTION) < 0) {
		    break;
		}
	    } else {
		if (((imageHeight / scaleFactor / 2) - MAX_RESOLUTION) < 0) {
		    break;
		}
	    }
	    scaleFactor = scaleFactor * 2;
	}
	BitmapFactory.Options options = new BitmapFactory.Options();
	options.inSampleSize = scaleFactor;
	options.inJustDecodeBounds = false;
	options.inPurgeable = true;
	options.inInputShareable = true;

	InputStream input = null;
	try {
	    DebugLog.logInfo(TAG, "getScaledBitmap uri :" + imageUri);
	    // For two device manufacturers, and only for document, drive-storage or photos content
	    // Uris, a persistable read permission is taken on the Uri before it is opened.
	    if ((Build.MANUFACTURER.equalsIgnoreCase("GIONEE") || Build.MANUFACTURER
		    .equalsIgnoreCase("INTEX"))
		    && (imageUri
			    .toString()
			    .contains(
				    "content://com.android.providers.media.documents/document/")
			    || imageUri
				    .toString()
				    .contains(
					    "content://com.google.android.apps.docs.storage/") || imageUri
			    .toString().contains(
				    "content://com.google.android.apps.photos.content/"))) {
		DebugLog.logDebug(
			TAG,
			"The image is from Gallery/Google Drive/Google Pictures."
				+ "Persistable permission granted for Gionee and Intex ");
		context.getContentResolver().takePersistableUriPermission(
			imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    }
	    input = context.getContentResolver().openInputStream(imageUri);
	    Bitmap b = BitmapFactory.decodeStream(input, null, options);
	    return b;

	} catch (FileNotFoundException e) {
	    DebugLog.logError(TAG, "FileNotFoundException in getScaledBitmap");
	} catch (OutOfMemoryError e) {
	    DebugLog.logError(TAG, "OutOfMemoryError in getScaledBitmap");
	} finally {
	    if (input != null) {
		try {
		    input.close();
		} catch (IOException e) {
		    DebugLog.logError(TAG,
			    "Exception in getScaledBitmap: input.close");
		}
	    }
	}
	return null;
    }

    public final void setContentType(String contentType) {
	this.contentType = contentType;
    }

    /**
     * Opens the destination first, so a failure later on leaves it empty or partly written. When
     * isExceedingImageSize is true, it writes the recompressed bytes from getResizedImageData.
     * Otherwise it copies the source unchanged, or re-encodes it rotated when EXIF reports a
     * rotation.
     */
    public final void copyFile(Context context, Uri uri, File fDestFilePath,
	    boolean isExceedingImageSize) throws UtilException {
	DebugLog.logInfo(TAG, "copyFile :  FilePath :" + fDestFilePath);
	InputStream in = null;
	OutputStream out = null;
	try {
	    ContentResolver cr = context.getContentResolver();
	    out = new FileOutputStream(fDestFilePath);
	    byte[] buf = new byte[1024];
	    int len;

	    if (isExceedingImageSize) {
		// resize the image if it is too large
		byte b[] = getResizedImageData(uri, context);
		// Both a null result and an empty one are reported as a UtilException rather than writing
		// an empty file.
		if (b != null) {
		    if (b.length != 0) {
			out.write(b);
		    } else {
			throw (new UtilException(" Image cannot be resized"));
		    }
		} else {
		    throw (new UtilException("Image cannot be resized"));
		}
	    } else {

		int orientation = getImageOrientation(context, uri,
			getAttachmentPath(context, uri));

		in = cr.openInputStream(uri);

		// Without rotation, the bytes are copied untouched in 1 KB chunks, so the original format
		// is kept. With rotation, the full image is decoded and written as JPEG at quality 100
		// whatever its source format.
		if (orientation <= 0) {
		    while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
		    }
		} else {
		    // Code to rotate the bitmap before copying it to a file
		    Bitmap bitmap = BitmapFactory.decodeStream(in, null, null);
		    bitmap = rotateBitmap(bitmap, orientation);
		    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    bitmap.recycle();
		}
	    }
	    DebugLog.logInfo(TAG, "File copied output filesize : ");
	} catch (java.io.FileNotFoundException fnfe) {
	    DebugLog.logError(TAG, fnfe.getMessage() + " in the specified directory.");
	    // A FileNotFoundException from either stream, like any other IOException, is reported to
	    // the caller as a UtilException.
	    throw new UtilException(fnfe.getMessage());
	} catch (java.io.IOException ie) {
	    DebugLog.logError(TAG, ie.getMessage());
	    // Any other I/O failure is wrapped the same way. Both streams are closed in finally
	    // whether copying succeeded or not.
	    throw new UtilException(ie.getMessage());
	} finally {

	    if (in != null) {
		try {
		    in.close();
		} catch (IOException ie) {
		    DebugLog.logError(TAG, ie.getMessage());
		}
	    }
	    if (out != null) {
		try {
		    out.close();
		} catch (IOException ie) {
		    DebugLog.logError(TAG, ie.getMessage());
		}
	    }

	}

    }

    @Override
    public final Bitmap getThumbnail() {
	// This is null for the lightweight constructors and whenever decoding failed.
	return bitmap;
    }

    @Override
    public final Uri getUri() {
	return imageUri;
    }

    /**
     * @return the imageSize
     */
    public final long getImageSize() {
	return imageSize;
    }

    @Override
    public final String getContentType() {
	DebugLog.logInfo(TAG, "Return getAttachmentContentType" + contentType);
	return contentType;
    }

    @Override
    public int describeContents() {
	return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

	// The thumbnail bitmap itself is written, so the parcel grows with its pixel size. The order
	// here must match the Parcel constructor.
	dest.writeParcelable(imageUri, 0);
	dest.writeParcelable(bitmap, 0);
	dest.writeString(contentType);
	dest.writeString(pathHint);
	dest.writeString(nameHint);
	dest.writeInt(flagValue ? 1 : 0);
	dest.writeLong(imageSize);

    }

    /**
     * Converts the EXIF orientation tag into degrees of clockwise rotation. Only the 90, 180 and
     * 270 tags map to non-zero values; mirrored or missing tags give 0. Any exception, such as a
     * null or unreadable path, is printed and also gives 0.
     */
    private static int getImageOrientation(final Context context,
	    final Uri contentUri, String filePath) {
	int orientationValue = 0;
	try {

	    DebugLog.logDebug(TAG, "getImageOrientation imagePath: " + filePath
		    + " imageUri: " + contentUri);
	    // A change notification is sent for the content Uri before the EXIF data is read from the
	    // file path.
	    context.getContentResolver().notifyChange(contentUri, null);
	    ExifInterface exif = new ExifInterface(filePath);
	    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

	    switch (orientation) {
	    case ExifInterface.ORIENTATION_ROTATE_90:
		orientationValue = 90;
		break;

	    case ExifInterface.ORIENTATION_ROTATE_180:
		orientationValue = 180;
		break;

	    case ExifInterface.ORIENTATION_ROTATE_270:
		orientationValue = 270;
		break;
	    default:
		orientationValue = 0;
		break;
	    }

	    DebugLog.logDebug(TAG, "Exif orientation: " + orientation);
	    DebugLog.logDebug(TAG, "Rotate value: " + orientationValue);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	return orientationValue;
    }

    /**
     * Returns a new rotated bitmap built from the whole source; the source bitmap is not recycled
     * here, so the caller still owns it.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int degree) {
	DebugLog.logInfo(TAG, "getRotatedImage()");
	int w = bitmap.getWidth();
	int h = bitmap.getHeight();

	Matrix mtx = new Matrix();
	mtx.postRotate(degree);

	DebugLog.logDebug(TAG, "Image Width : " + w + " Image Height : " + h);
	return Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
    }

    /**
     * Method is responsible for converting bitmap and storing it as a file.
     * 
     * @param bitmap
     *            - Bitmap which has to be converted.
     * @param file
     *            - File where the bitmap has to be stored
     */
    public static void copyBitmapToFile(Bitmap bitmap, File file) {

	// Writes the bitmap as JPEG at quality 100. An unopenable file is only logged, so callers
	// learn of the failure only when they try to read the file.
	DebugLog.logInfo(TAG, "Enter copyBitmapToFile");
	OutputStream fos = null;

	try {
	    fos = new FileOutputStream(file);
	    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
	} catch (FileNotFoundException e) {
	    DebugLog.logError(TAG, "Unable to copy file");
	} finally {
	    if (fos != null) {
		try {
		    fos.close();
		} catch (IOException e) {
		    DebugLog.logError(TAG, e.getMessage() + e);
		}
	    }
	    DebugLog.logInfo(TAG, "Exit copyBitmapToFile");
	}
    }

    /**
     * Method is responsible for getting the attachment data from the uri.
     */
    private Bitmap getBitmapFromUri(Uri uri, Context context) {
	DebugLog.logDebug(TAG, "getBitmapFromUri : uri : " + uri);
	DebugLog.logDebug(TAG, "imageUri : " + imageUri);
	// Load size of image
	decodeBoundsInfo(uri, context);
	Bitmap bm = cachedBitmap.get();
	DebugLog.logDebug(TAG, "bm : " + bm);
	if ((imageWidth == -1) || (imageHeight == -1)
		|| ((imageWidth == 0) && (imageHeight == 0))) {
	    DebugLog.logDebug(TAG, "decode error!");
	    bm = null;
	} else {
	    if (bm == null) {
		try {
		    bm = createThumbnailBitmap(uri, context);
		    if (bm != null) {
			cachedBitmap = new SoftReference<Bitmap>(bm);
		    }
		} catch (OutOfMemoryError e) {
		    DebugLog.logError(TAG, "OutOfMemoryError : " + e.toString());
		}
	    }
	    DebugLog.logInfo(TAG, "Exit getBitmapFromUri return bitmap:" + bm);
	}
	return bm;
    }

    /**
     * Calculate an inSampleSize for use in a {@link BitmapFactory.Options}
     * object from the rounded ratios of the image size to the requested
     * size, taking the smaller of the two ratios.
     * 
     * @param options
     *            An options object with out* params already populated
     * @param reqWidth
     *            The requested width of the resulting bitmap
     * @param reqHeight
     *            The requested height of the resulting bitmap
     * @return The value to be used for inSampleSize
     */
    private static int calculateInSampleSize(BitmapFactory.Options options,
	    int reqWidth, int reqHeight) {
	DebugLog.logDebug(TAG, "Enter calculateInSampleSize : reqWidth: "
		+ reqWidth + " reqHeight: " + reqHeight);
	final int height = options.outHeight;
	final int width = options.outWidth;
	int inSampleSize = 1;
	// Example: a 1600x1200 image requested at 400x300 gives ratios round(4.0) = 4 and 4, so the
	// sample is 4. A 1000x750 image at 200x150 gives 5; BitmapFactory rounds that down to the
	// nearest power of two, 4, when decoding.
	if (height > reqHeight || width > reqWidth) {
	    final int heightRatio = Math.round((float) height / reqHeight);
	    final int widthRatio = Math.round((float) width / reqWidth);
	    inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
	}
	return inSampleSize;
    }

    /**
     * Resolves the file path of an attachment URI.
     * 
     * @param context
     *            - Context of the application.
     * @param uri
     *            - URI where the attachment is stored.
     * @return - Content path of the attachment.
     */
    public static String getAttachmentPath(Context context, final Uri uri) {
	String contentInUri = null;

	// Document Uris from the storage access framework are mapped by authority. Anything else is
	// resolved by scheme: content Uris through the _data column, and file Uris through their path.
	if (AppUtils.isKitKatOrLater() && DocumentsContract.isDocumentUri(context, uri)) {
	    if ("com.android.externalstorage.documents".equals(uri
		    .getAuthority())) {
		final String docId = DocumentsContract.getDocumentId(uri);
		final String[] split = docId.split(":");
		final String type = split[0];
		// Only the primary volume is mapped, for example "primary:DCIM/a.jpg" becomes the external
		// storage directory plus "/DCIM/a.jpg". Other volumes leave the result null.
		if ("primary".equalsIgnoreCase(type)) {
		    return Environment.getExternalStorageDirectory() + "/"
			    + split[1];
		}
	    } else if ("com.android.providers.downloads.documents"
		    .equals(uri.getAuthority())) {
		final String id = DocumentsContract.getDocumentId(uri);
		// The document id is parsed as a numeric download id; a non-numeric id leaves the path null.
		try {
		    final Uri contentUri = ContentUris.withAppendedId(
			    Uri.parse("content://downloads/public_downloads"),
			    Long.valueOf(id));
		    contentInUri = queryDataColumn(context, contentUri, null, null);
		} catch (NumberFormatException e) {
		    DebugLog.logError(TAG, e.toString());
		}
	    } else if ("com.android.providers.media.documents".equals(uri
		    .getAuthority())) {
		final String docId = DocumentsContract.getDocumentId(uri);
		final String[] split = docId.split(":");
		final String type = split[0];
		DebugLog.logDebug(TAG, "enter in media document type: " + type);

		Uri contentUri = null;
		// A type other than image, video or audio leaves contentUri null. queryDataColumn then
		// catches the failing query and returns null.
		if ("image".equals(type)) {
		    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		} else if ("video".equals(type)) {
		    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		} else if ("audio".equals(type)) {
		    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		}

		final String selection = "_id=?";
		final String[] selectionArgs = new String[] { split[1] };
		contentInUri = queryDataColumn(context, contentUri, selection,
			selectionArgs);
	    } else if ("content".equalsIgnoreCase(uri.getScheme())) {
		if (isGooglePhotosUri(uri) || isGoogleDriveUri(uri)) {
		    // For these two providers, the last path segment is returned instead of a queried file
		    // path.
		    return uri.getLastPathSegment();
		} else {
		    return queryDataColumn(context, uri, null, null);
		}
	    }
	} else {
	    if ("content".equalsIgnoreCase(uri.getScheme())) {
		DebugLog.logDebug(TAG, "In content section, authority: "
			+ uri.getAuthority());
		if (isGooglePhotosUri(uri) || isGoogleDriveUri(uri)) {
		    return uri.getLastPathSegment();
		} else {
		    contentInUri = queryDataColumn(context, uri, null, null);
		}
	    } else if ("file".equalsIgnoreCase(uri.getScheme())) {
		DebugLog.logDebug(TAG, "In file section");
		contentInUri = uri.getPath();
	    }
	}

	DebugLog.logDebug(TAG, "URI value before new api: " + uri.toString());
	/* for handling onePlus phone issue Begin */
	if (NgnAppInfo.isOnePlusDevice() && contentInUri == null) {
	    DebugLog.logDebug(TAG, "This is onePlus phone");
	    contentInUri = getRealPathFromUri(context, uri);
	}
	/* for handling onePlus phone issue End */

	return contentInUri;
    }

    private static boolean isGoogleDriveUri(Uri uri) {
	// This matches by substring, unlike isGooglePhotosUri, which requires an exact authority.
	boolean isgoogledrive = uri.getAuthority().contains(
		"com.google.android.apps.docs.storage");
	DebugLog.logDebug(TAG, "isGoogleDriveUri: " + isgoogledrive);
	return (isgoogledrive);
    }

    private static boolean isGooglePhotosUri(Uri uri) {
	return "com.google.android.apps.photos.content".equals(uri
		.getAuthority());
    }

    /**
     * Returns the _data value of the first row. It returns null when there is no cursor, no row or
     * no such column, or when the query throws; the cursor is always closed.
     */
    private static String queryDataColumn(Context context, Uri uri,
	    String selection, String[] selectionArgs) {
	Cursor cursor = null;
	final String column = "_data";
	try {
	    final String[] projection = { column };
	    cursor = context.getContentResolver().query(uri, projection,
		    selection, selectionArgs, null);
	    if (cursor != null && cursor.moveToFirst()) {
		int column_index = cursor.getColumnIndex(column);
		DebugLog.logDebug(TAG, " column_index: " + column_index);

		if (column_index < 0)
		    return null;

		String contentPath = cursor.getString(column_index);
		return contentPath;
	    }
	} catch (Exception e) {
	    DebugLog.logError(TAG, e.toString());
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	return null;
    }

    /**
     * Looks up the file path of an image document in the media store.
     * 
     * @param context
     * @param contentUri
     * @return
     */
    private static String getRealPathFromUri(Context context, Uri contentUri) {
	// Takes the media id as the part after the first ";" in the document id and looks it up in the
	// external images table.
	String id;
	String DocumentId = DocumentsContract.getDocumentId(contentUri);
	DebugLog.logDebug(TAG, " getreakpath fromURI wholeId: " + DocumentId);
	String[] parts = DocumentId.split(";");
	id = parts[1];

	Cursor cursor = null;
	String[] projection = { MediaStore.Images.Media.DATA };
	// Starts as an empty string, so the result is "" rather than null when no row is found or the
	// query fails. A caller checking only for null will then treat the lookup as having succeeded.
	String strPath = "";
	try {
	    cursor = context.getContentResolver().query(
		    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
		    "_id" + "=?", new String[] { id }, null);
	    if (cursor != null) {

		int column_index = cursor.getColumnIndex(projection[0]);
		DebugLog.logDebug(TAG, " getreakpath  column index: "
			+ column_index);

		if (cursor.moveToFirst()) {
		    strPath = cursor.getString(column_index);
		}
		cursor.close();
	    }
	} catch (Exception e) {
	    DebugLog.logError(TAG, e.toString());
	} finally {
	    if (cursor != null) {
		cursor.close();
	    }
	}
	DebugLog.logDebug(TAG, " getreakpath fromURI filePath: " + strPath);
	return strPath;

    }
}
