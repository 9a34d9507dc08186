/*
 * Address-book contact built from a contact id and display name, then filled through setters with
 * name parts, photo id and phone numbers. Phone numbers are kept in a list with mobile numbers
 * inserted at the front, and each addition refreshes numberKey from the added number. Display
 * names are assembled from the name parts in first-name or last-name order, falling back to the
 * constructor's display name and then to a default. The contact moves between components as a
 * Parcelable, whose constructor must read fields in exactly the order writeToParcel writes them.
 */
package com.selnevan.ello.ngn.model;

import android.content.ContentUris;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.ContactsContract;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber.PhoneNumberType;
import com.selnevan.ello.ngn.model.NgnPhoneNumber.ValidPhoneNumberFilter;
import com.selnevan.ello.ngn.utils.BaseModel;
import com.selnevan.ello.ngn.utils.ContactFinder;
import com.selnevan.ello.ngn.utils.Filter;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.ui.util.AppUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NgnContact extends BaseModel implements Parcelable {

    public static final Parcelable.Creator<NgnContact> CREATOR = new NgnContactCreator();
    /**
     * Used by the Parcel constructor to rebuild each element of the typed phone-number list.
     */
    public static final Parcelable.Creator<NgnPhoneNumber> PHONE_NUMBER_CREATOR = new NgnPhoneNumberCreator();
    private int contactId;
    /**
     * Display name given to the constructor; used when no structured name part yields text.
     */
    private String fallbackName;
    private String firstName;
    private String middleName;
    private String familyName;
    private String suffix;
    private String organization;
    private String sortName;
    private int sortOrder;
    private Bitmap photo;
    private int photoId;
    private List<NgnPhoneNumber> phoneNumbers;
    /**
     * Returned by getRegistrationStatus; only the Parcel constructor assigns it, so a contact
     * built with the other constructor reports 0.
     */
    private int status;
    /**
     * Hash bucket of the most recently added number, overwritten on every add.
     */
    private int numberKey;

    public NgnContact(final int contactId, final String displayName) {
        this.contactId = contactId;
        this.fallbackName = displayName;
        this.phoneNumbers = new ArrayList<>();
    }

    /**
     * Reads in writeToParcel's order: id, display name, numbers, photo id, photo bundle, sort
     * order, name parts, organization, status, number key; a change to one side must be mirrored
     * on the other. sortName is not part of the parcel, so it comes back null.
     */
    public NgnContact(final Parcel parcel) {
        this.contactId = parcel.readInt();
        this.fallbackName = parcel.readString();
        // Create list
        this.phoneNumbers = new ArrayList<>();
        parcel.readTypedList(this.phoneNumbers, PHONE_NUMBER_CREATOR);
        // Photo
        this.photoId = parcel.readInt();
        Bundle b = parcel.readBundle();
        // The photo travels inside a Bundle under the key "photo"; a contact written without a
        // photo yields null here.
        this.photo = (Bitmap) b.get("photo");
        this.sortOrder = parcel.readInt();
        this.firstName = parcel.readString();
        this.middleName = parcel.readString();
        this.familyName = parcel.readString();
        this.suffix = parcel.readString();
        this.organization = parcel.readString();
        this.status = parcel.readInt();
        this.numberKey = parcel.readInt();
    }

    public final int getContactId() {
        return this.contactId;
    }

    /** The native contact this one was read from. */
    public final int getNativeId() {
        return this.contactId;
    }

    public final int getRegistrationStatus() {
        return this.status;
    }

    /** The contact's photo row, or null without a photo. */
    public final String getPhotoUri() {
        // For photoId 42 this is the Data content URI with /42 appended; zero or negative ids give
        // null.
        return this.photoId > 0 ? ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, this.photoId).toString() : null;
    }

    /** Contacts are read without their e-mail addresses. */
    public final String getEmail() {
        return null;
    }

    public final String getLookupKey() {
        // The contact id in decimal, e.g. 17 gives "17".
        return Integer.toString(this.contactId);
    }

    public final void setPhotoId(int photoId) {
        this.photoId = photoId;
    }

    /**
     * Mobile numbers go to index 0, so the latest mobile number added comes first; other types are
     * appended. Example: adding HOME "A", then MOBILE "B", then WORK "C" leaves [B, A, C], and
     * numberKey comes from C because it is recomputed from whatever number was added last, not
     * from the one at the front.
     */
    public final void addPhoneNumber(PhoneNumberType type, String number, String label) {
        NgnPhoneNumber phone = new NgnPhoneNumber(type, number, label);
        DebugLog.logDebug("SmartChat:NgnContact", "addPhoneNumber==> number==>" + number + " Type==>" + type);
        if (type == PhoneNumberType.MOBILE) {
            phoneNumbers.add(0, phone);
        } else {
            phoneNumbers.add(phone);
        }
        numberKey = AppUtils.getHashBucket(phone.getNumber());
    }

    /**
     * Same placement and numberKey rules as addPhoneNumber, with the E.164 form stored on the
     * number so it need not be computed later.
     */
    public final void addPhoneNumberWithE164Number(PhoneNumberType type, String number, String e164Number, String label) {
        NgnPhoneNumber phone = new NgnPhoneNumber(type, number, e164Number, label);
        DebugLog.logDebug("SmartChat:NgnContact", "addPhoneNumberWithE164Number==> number==>" + number + " Type==>" + type);
        if (type == PhoneNumberType.MOBILE) {
            phoneNumbers.add(0, phone);
        } else {
            phoneNumbers.add(phone);
        }
        numberKey = AppUtils.getHashBucket(phone.getNumber());
    }

    public final void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public final List<NgnPhoneNumber> getPhoneNumbers() {
        // Returns the contact's own list, not a copy, so callers that add or remove entries change
        // this contact.
        return this.phoneNumbers;
    }

    public final void setSortOrder(int order) {
        this.sortOrder = order;
    }

    public final void setMiddleName(String midName) {
        this.middleName = midName;
    }

    public final String getPrimaryPhoneNumber() {
        // Returns the number string of the entry ContactFinder.findFirst picks with
        // ValidPhoneNumberFilter, or null when it finds none, as for a contact with no numbers.
        NgnPhoneNumber phoneNumber = ContactFinder.findFirst(phoneNumbers,
                new ValidPhoneNumberFilter());
        if (phoneNumber != null) {
            return phoneNumber.getNumber();
        }

        return null;
    }

    public final void setFamilyName(String familyName) {
        this.familyName = familyName;
    }

    /**
     * Uses only the constructor's display name and ignores the structured name parts; an empty one
     * is replaced by StringUtils.defaultDisplayName().
     */
    public final String getDisplayName() {
        String displayName = "";
        if (StringUtils.isEmpty(this.fallbackName)) {
            displayName = (StringUtils.defaultDisplayName());
        } else {
            displayName = this.fallbackName;
        }
        return displayName;
    }

    public final void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Joins first name, middle name, last name and suffix with single spaces, then the
     * organization after ", ". A part is skipped when it is null, empty or the text "null" in any
     * case. Example: "Ann", null, "Lee", "Jr", "Org" gives "Ann Lee Jr, Org"; "Org" alone gives
     * "Org" with no comma. If nothing remains, the same fallback as getDisplayName applies.
     */
    public final String getDisplayNameByFirstName() {
        DebugLog.logInfo("SmartChat:NgnContact", "Enter getDisplayByFirstName");
        String firstname = this.firstName;
        String midname = this.middleName;
        String lastname = this.familyName;
        String suffix = this.suffix;
        String org = this.organization;
        String toDisplay = "";
        StringBuffer displayName = new StringBuffer();
        if (null != firstname && !(firstname.equalsIgnoreCase("null")) && (!firstname.isEmpty())) {
            displayName.append(firstname);
        }

        if (null != midname && !(midname.equalsIgnoreCase("null")) && (!midname.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(" ");
            }

            displayName.append(midname);
        }

        if (null != lastname && !(lastname.equalsIgnoreCase("null")) && (!lastname.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(" ");
            }

            displayName.append(lastname);
        }

        if (null != suffix && !(suffix.equalsIgnoreCase("null")) && (!suffix.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(" ");
            }

            displayName.append(suffix);
        }

        if (null != org && !(org.equalsIgnoreCase("null")) && (!org.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(", ");
            }

            displayName.append(org);
        }


        if (displayName.length() > 0) {
            toDisplay = displayName.toString();
        } else {
            if (StringUtils.isEmpty(this.fallbackName)) {
                toDisplay = (StringUtils.defaultDisplayName());
            } else {
                toDisplay = this.fallbackName;
            }
        }

        DebugLog.logDebug("SmartChat:NgnContact", "displayName : " + toDisplay);
        return toDisplay;
    }

    public final void setOrganization(String organization) {
        this.organization = organization;
    }

    /**
     * Uses the same skipping and fallback rules as getDisplayNameByFirstName, but last name first:
     * last, suffix, first, middle, organization, with ", " before the first name. Example: "Ann",
     * "B", "Lee", "Jr" and no organization give "Lee Jr, Ann B".
     */
    public final String getDisplayNameByLastName() {
        DebugLog.logInfo("SmartChat:NgnContact", "Enter getDisplayByLastName");
        String firstname = this.firstName;
        String midname = this.middleName;
        String lastname = this.familyName;
        String suffix = this.suffix;
        String org = this.organization;
        String toDisplay = "";
        StringBuffer displayName = new StringBuffer();
        if (null != lastname && !(lastname.equalsIgnoreCase("null")) && (!lastname.isEmpty())) {
            displayName.append(lastname);
        }

        if (null != suffix && !(suffix.equalsIgnoreCase("null")) && (!suffix.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(" ");
            }

            displayName.append(suffix);
        }

        if (null != firstname && !(firstname.equalsIgnoreCase("null")) && (!firstname.isEmpty())) {
            if (displayName.length() > 0) {
                // The comma appears only when a last name or suffix has already started the
                // string; with neither, the first name leads with no separator, e.g. "Ann" and "B"
                // alone give "Ann B".
                displayName.append(",");
                displayName.append(" ");
            }

            displayName.append(firstname);
        }

        if (null != midname && !(midname.equalsIgnoreCase("null")) && (!midname.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(" ");
            }

            displayName.append(midname);
        }

        if (null != org && !(org.equalsIgnoreCase("null")) && (!org.isEmpty())) {
            if (displayName.length() > 0) {
                displayName.append(", ");
            }

            displayName.append(org);
        }

        if (displayName.length() > 0) {
            toDisplay = displayName.toString();
        } else {
            if (StringUtils.isEmpty(this.fallbackName)) {
                toDisplay = (StringUtils.defaultDisplayName());
            } else {
                toDisplay = this.fallbackName;
            }
        }

        DebugLog.logDebug("SmartChat:NgnContact", "displayName : " + toDisplay);
        return toDisplay;
    }

    public final void setSortName(final String sortName) {
        this.sortName = sortName;
    }

    public final String getDisplayNameByOrder() {
        DebugLog.logInfo("SmartChat:NgnContact", "Enter getDisplayNameByOrder");
        // The order is chosen from AppUtils.isViewContactByFirstName on each call, so a change of
        // that setting shows on the next call without rebuilding the contact.
        return AppUtils.isViewContactByFirstName() ? getDisplayNameByFirstName() : getDisplayNameByLastName();
    }

    public final String getFirstName() {
        return this.firstName;
    }

    public final String getMiddleName() {
        return this.middleName;
    }

    public final String getFamilyName() {
        return this.familyName;
    }

    public final int getNumberKey() {
        return this.numberKey;
    }


    public final String getSuffix() {
        return this.suffix;
    }

    public final String getOrganization() {
        return this.organization;
    }

    /**
     * Loads the photo lazily: only when photoId is non-zero and nothing is cached does it open the
     * contact's photo stream, addressed by contactId rather than photoId, and decode it into the
     * cached field. When photoId is 0 it returns whatever photo holds, such as one carried in a
     * parcel, without querying.
     */
    public final Bitmap getPhoto() {
        if (this.photoId != 0) {
            if (photo == null) {
                try {
                    Uri contactPhotoUri = ContentUris.withAppendedId
                            (ContactsContract.Contacts.CONTENT_URI, this.contactId);
                    DebugLog.logDebug("SmartChat:NgnContact", "contactPhotoUri : " + contactPhotoUri);
                    InputStream in = ContactsContract.Contacts.openContactPhotoInputStream
                            (NgnAppInfo.getContext().getContentResolver(), contactPhotoUri);
                    // A null stream leaves photo null, so the next call queries again.
                    if (in != null) {
                        photo = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure is only printed; photo stays null and the load is retried on the
                    // next call.
                    e.printStackTrace();
                }

            }
            return photo;
        }
        return photo;
    }

    public final int getSortOrder() {
        return this.sortOrder;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order must match the Parcel constructor's read order exactly.
        parcel.writeInt(this.contactId);
        parcel.writeString(this.fallbackName);
        // Numbers list
        parcel.writeTypedList(this.phoneNumbers);
        // Photo
        parcel.writeInt(this.photoId);
        // The bitmap goes into a Bundle, so a null photo is written and read back as null like any
        // other value.
        Bundle b = new Bundle();
        b.putParcelable("photo", this.photo);
        parcel.writeBundle(b);
        // Name
        parcel.writeInt(this.sortOrder);
        parcel.writeString(this.firstName);
        parcel.writeString(this.middleName);
        parcel.writeString(this.familyName);
        parcel.writeString(this.suffix);
        parcel.writeString(this.organization);
        parcel.writeInt(this.status);
        parcel.writeInt(this.numberKey);
    }

    /**
     * Accepts contacts that have the given phone number
     */
    public static final class ContainsPhoneNumberMatcher implements Filter {

        private final String phoneNumber;

        /**
         * A null number matches no contact, since NgnPhoneNumber.isSameNumber returns false when
         * either side is null.
         */
        public ContainsPhoneNumberMatcher(final String number) {
            this.phoneNumber = number; // may be null
        }

        @Override
        public final boolean accept(final Object other) {
            // Walks the contact's numbers in list order and stops at the first one
            // NgnPhoneNumber.isSameNumber treats as equal; a contact with no numbers is rejected,
            // and other must be an NgnContact.
            final NgnContact contact = (NgnContact) other;
            final List<NgnPhoneNumber> phoneNumbers = contact.getPhoneNumbers();
            for (final Iterator iterator = phoneNumbers.iterator(); iterator.hasNext(); ) {
                NgnPhoneNumber phoneNumber = (NgnPhoneNumber) iterator.next();
                if (NgnPhoneNumber.isSameNumber(this.phoneNumber, phoneNumber.getNumber())) {
                    return true;
                }
            }
            return false;
        }

    }
}
