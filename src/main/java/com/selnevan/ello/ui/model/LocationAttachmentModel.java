/*
 * Captures the device's current location as a text address for a location attachment. The
 * constructor takes the last location from the engine's notification service, reverse-geocodes it
 * with the default locale and joins four fields of the first match with hyphens. The model has no
 * Uri or thumbnail, reports the content type "location" that isLocationType accepts, and writes
 * only the address to a Parcel.
 */
package com.selnevan.ello.ui.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class LocationAttachmentModel implements IAttachmentModel
{

    private String address;

    /**
     * address stays null when there is no location, when geocoding throws IOException, or when no
     * address matches.
     */
    public LocationAttachmentModel(Context context)
    {
        Geocoder geocoder_eng = new Geocoder(context, Locale.getDefault());
        List<Address> GpsMatches = null;
        StringBuilder myLocation = new StringBuilder();
        Location result = Engine.getInstance().getNotificationService()
                .getLocation();
        if (result != null)
        {
            try
            {
                // Up to 100 matches are requested, but only the first is used.
                GpsMatches = geocoder_eng.getFromLocation(
                        result.getLatitude(), result.getLongitude(), 100);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            if (null != GpsMatches && GpsMatches.size() > 0)
            {
                // Feature "12", locality "Springfield", admin area "Ohio" and country "United
                // States" give "12-Springfield-Ohio-United States"; a null field appears as the
                // text "null".
                myLocation.append((GpsMatches.get(0).getFeatureName() + "-"
                        + GpsMatches.get(0).getLocality() + "-"
                        + GpsMatches.get(0).getAdminArea() + "-" + GpsMatches
                        .get(0).getCountryName()));
                DebugLog.logDebug("SmartChat:LocationAttachmentModel",
                        "Location is : " + myLocation);
                this.address = myLocation.toString();
            }
        }
    }

    public static boolean isLocationType(String contentType)
    {
        return contentType != null && contentType.equals("location");
    }

    @Override
    public final Uri getUri()
    {
        return null;
    }

    public final String getAddress()
    {
        return address;
    }

    @Override
    public final Bitmap getThumbnail()
    {
        return null;
    }

    @Override
    public final String getContentType()
    {
        return "location";
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The Parcel constructor reads this single string back.
        dest.writeString(address);
    }

    public static final Parcelable.Creator<LocationAttachmentModel> CREATOR = new LocationAttachmentModelCreator();

    public LocationAttachmentModel(Parcel in)
    {
        address = in.readString();
    }
}
