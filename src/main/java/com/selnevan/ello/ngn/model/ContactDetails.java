/*
 * Serializable holder of public contact and conversation fields that callers fill and read
 * directly, with no logic except equality, which looks only at thread id and message type.
 */
package com.selnevan.ello.ngn.model;

import android.net.Uri;

import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.List;

public final class ContactDetails implements Serializable {
    public long lastUpdated;
    public String emailAddress;
    public int emailCount;
    public int eventCount;
    public String familyName;
    public String givenName;
    public int groupCount;
    public int addressCount;
    public int messageType;
    public int threadId;
    public long createdAt;
    public long lastMessageAt;
    public long modifiedAt;
    public String note;
    public String organization;
    public Uri photoUri;
    public int photoId;
    public int displayOrder;
    public LinkedHashSet<NgnPhoneNumber> phoneNumbers;
    public List<Uri> relatedUris;
    public int rawContactCount;
    public boolean starred;
    public int imCount;
    public String website;
    public String suffix;
    public int labelType;
    public Uri lookupUri;
    public int contactId;
    public int sortOrder;
    public int duration;
    public long networkTimestamp;

    /**
     * Two details are equal when their threadId and messageType match, whatever the other fields
     * hold; other must be a non-null ContactDetails, since the cast and the field reads throw
     * otherwise.
     */
    @Override
    public final boolean equals(Object other) {
        ContactDetails details = (ContactDetails) other;
        return this.threadId == details.threadId && this.messageType == details.messageType;
    }
}
