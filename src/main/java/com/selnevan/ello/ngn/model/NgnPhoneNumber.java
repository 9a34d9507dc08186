/*
 * Phone number value holding the dialable number, an optional cached E.164 form, a contact type, a
 * label and three flags. Equality goes through AppUtils.isSameNumber, hashing uses the last three
 * digits, and ordering compares freshly computed E.164 strings. It is parcelled with the type sent
 * as an integer code, converted by getTypeCode on write and typeFromCode on read. Static helpers
 * store the country code and the user's own number in the settings returned by
 * Engine.initMediaStack().
 */
package com.selnevan.ello.ngn.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.utils.Filter;
import com.selnevan.ello.ngn.utils.StringUtils;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NgnPhoneNumber implements Parcelable, Comparable {

  /**
   * Checks that the three characters hashCode extracts are all digits before they are parsed.
   */
  static Pattern digitsPattern = Pattern.compile("^[\\d]+$");
  static Pattern phonePattern = Pattern.compile("^[[\\d] \\+]+$");
  public static final Parcelable.Creator<NgnPhoneNumber> CREATOR = new NgnPhoneNumberCreator();
  private String label;
  private String number;
  private String e164Number;
  private PhoneNumberType type;
  private boolean primary;
  private boolean isRestricted;
  private boolean isSecondary;

  /**
   * Reads in writeToParcel's order; the booleans arrive as ints where 1 means true and anything
   * else false.
   */
  public NgnPhoneNumber(final Parcel parcel) {
    this.number = parcel.readString();
    this.e164Number = parcel.readString();
    this.type = typeFromCode(parcel.readInt());
    this.label = parcel.readString();
    this.primary = 1 == parcel.readInt();
    this.isSecondary = 1 == parcel.readInt();
    this.isRestricted = 1 == parcel.readInt();
  }

  public NgnPhoneNumber(final PhoneNumberType phoneType,
                        final String number, final String label) {
    this.type = phoneType;
    this.number = number;
    this.label = label;
    this.primary = false;
  }

  public NgnPhoneNumber(final PhoneNumberType phoneType,
                        final String number, final String e164Number, final String label) {
    this.type = phoneType;
    this.number = number;
    this.e164Number = e164Number;
    this.label = label;
    this.primary = false;
  }

  /**
   * The single-number forms default to MOBILE with the label "dummy"; when no E.164 form is given,
   * getOrComputeE164Number computes it on demand.
   */
  public NgnPhoneNumber(final String number) {
    this.number = number;
    this.type = PhoneNumberType.MOBILE;
    this.label = "dummy";
    this.primary = false;
  }

  public NgnPhoneNumber(final String number,
                        final String e164Number) {
    this.number = number;
    this.e164Number = e164Number;
    this.type = PhoneNumberType.MOBILE;
    this.label = "dummy";
    this.primary = false;
  }

  /**
   * Inverse of getTypeCode for codes 0 to 20; 0 and any unknown code, e.g. 99, map to CUSTOM, so
   * an unexpected code never fails.
   */
  public static PhoneNumberType typeFromCode(int code) {
    PhoneNumberType type;
    switch (code) {
      case 1:
        type = PhoneNumberType.HOME;
        break;
      case 2:
        type = PhoneNumberType.MOBILE;
        break;
      case 3:
        type = PhoneNumberType.WORK;
        break;
      case 4:
        type = PhoneNumberType.FAX_WORK;
        break;
      case 5:
        type = PhoneNumberType.FAX_HOME;
        break;
      case 6:
        type = PhoneNumberType.PAGER;
        break;
      case 7:
        type = PhoneNumberType.OTHER;
        break;
      case 8:
        type = PhoneNumberType.CALLBACK;
        break;
      case 9:
        type = PhoneNumberType.CAR;
        break;
      case 10:
        type = PhoneNumberType.COMPANY_MAIN;
        break;
      case 11:
        type = PhoneNumberType.ISDN;
        break;
      case 12:
        type = PhoneNumberType.MAIN;
        break;
      case 13:
        type = PhoneNumberType.OTHER_FAX;
        break;
      case 14:
        type = PhoneNumberType.RADIO;
        break;
      case 15:
        type = PhoneNumberType.TELEX;
        break;
      case 16:
        type = PhoneNumberType.TTY_TDD;
        break;
      case 17:
        type = PhoneNumberType.WORK_MOBILE;
        break;
      case 18:
        type = PhoneNumberType.WORK_PAGER;
        break;
      case 19:
        type = PhoneNumberType.ASSISTANT;
        break;
      case 20:
        type = PhoneNumberType.MMS;
        break;
      case 0:
      default:
        type = PhoneNumberType.CUSTOM;
    }

    return type;
  }

  public static void setCountryCode(final String countryCode) {
    DebugLog.logDebug("SmartChat:NgnPhoneNumber", "setCountryCode : " + countryCode);
    // Stored as given; getCountryCode upper-cases it on read, so "in" comes back as "IN".
    Engine.initMediaStack().getSettings().setString(ConfigKeys.COUNTRY_CODE, countryCode);
  }

  /** The user's own number, the dial-out MSISDN that NgnAppInfo.isConfigured reads. */
  public static void setOwnNumber(final String number) {
    DebugLog.logDebug("SmartChat:NgnPhoneNumber", "setOwnNumber : " + number);
    Engine.initMediaStack().getSettings().setString(ConfigKeys.DIAL_OUT_MSISDN, number);
  }

  public static boolean isSameNumber(String first, String second) {
    boolean flag = false;

    // Null on either side always gives false; otherwise AppUtils.isSameNumber decides.
    flag = ((null == first) || (null == second)) ? false : AppUtils.isSameNumber(first, second);

    return flag;
  }

  public static String getCountryCode() {
    // Falls back to "US" when no country code was stored, and upper-cases the stored value.
    return Engine.initMediaStack().getSettings().getString(ConfigKeys.COUNTRY_CODE, "US").toUpperCase();
  }

  public final String getNumber() {
    return this.number;
  }

  public final String getE164Number() {
    DebugLog.logDebug("SmartChat:NgnPhoneNumber", "getE164NumberStored : mE164Number : " + this.e164Number);
    return this.e164Number;
  }

  /**
   * Computes the E.164 form from number on first use and caches it in e164Number. If number is
   * null, or AppUtils.getE164Number2 returns null, the result is null and the computation is tried
   * again on the next call.
   */
  public final String getOrComputeE164Number() {
    String result = null;
    if (this.e164Number != null) {
      result = this.e164Number;
    } else {
      if (this.number != null) {
        this.e164Number = AppUtils.getE164Number2(this.number);
      }
      result = this.e164Number;
    }
    return result;
  }

  /**
   * Converts both numbers with AppUtils.getE164Number2 on every call, ignoring any stored E.164
   * value, then compares the strings. A number that converts to null is compared as "", so it
   * sorts before any number with a non-empty E.164 form.
   */
  @Override
  public int compareTo(final Object other) {
    int value = 0;

    final NgnPhoneNumber contactNumberObject
        = (NgnPhoneNumber) other;

    String number_1 = AppUtils.getE164Number2(number);
    String number_2 = AppUtils.getE164Number2(contactNumberObject.number);

    if (null == number_1) {
      number_1 = "";
    }

    if (null == number_2) {
      number_2 = "";
    }

    value = number_1.compareTo(number_2);

    return value;
  }

  public final PhoneNumberType getType() {
    return this.type;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public final boolean isPrimary() {
    return this.primary;
  }

  /**
   * Equal only to another object of exactly this class when both numbers are non-null and match by
   * isSameNumber; a null number on either side gives false.
   */
  @Override
  public boolean equals(Object other) {
    boolean flag = false;

    if (other == null) {
      flag = false;
    } else if (getClass() != other.getClass()) {
      flag = false;
    } else if ((this.number != null) && (null != ((NgnPhoneNumber) other).number)) {
      flag = isSameNumber(this.number, ((NgnPhoneNumber) other).number);
    }

    return flag;
  }

  /**
   * These are the codes written to parcels, and typeFromCode maps them back. type must be
   * non-null, because switching on a null enum throws NullPointerException, and writeToParcel
   * depends on this method.
   */
  public final int getTypeCode() {
    int result = 0;

    switch (this.type) {

      case CUSTOM:
        result = 0;
        break;
      case HOME:
        result = 1;
        break;
      case MOBILE:
        result = 2;
        break;
      case WORK:
        result = 3;
        break;
      case FAX_WORK:
        result = 4;
        break;
      case FAX_HOME:
        result = 5;
        break;
      case PAGER:
        result = 6;
        break;
      case OTHER:
        result = 7;
        break;
      case CALLBACK:
        result = 8;
        break;
      case CAR:
        result = 9;
        break;
      case COMPANY_MAIN:
        result = 10;
        break;
      case ISDN:
        result = 11;
        break;
      case MAIN:
        result = 12;
        break;
      case OTHER_FAX:
        result = 13;
        break;
      case RADIO:
        result = 14;
        break;
      case TELEX:
        result = 15;
        break;
      case TTY_TDD:
        result = 16;
        break;
      case WORK_MOBILE:
        result = 17;
        break;
      case WORK_PAGER:
        result = 18;
        break;
      case ASSISTANT:
        result = 19;
        break;
      case MMS:
        result = 20;
    }

    return result;
  }

  /**
   * Takes the number after ProviderUtil.normalizePhoneNumber and
   * PhoneNumberUtils.getStrippedReversed, keeps its first three characters, which are the last
   * three of the stripped number, and parses them. Example: a stripped reversed form "7654321555"
   * gives "765" and hash 765. Null numbers, results of three characters or fewer, and non-digit
   * prefixes hash to 0.
   */
  @Override
  public int hashCode() {
    int result = 0;

    if (this.number != null) {
      String number = this.number;
      number = ProviderUtil.normalizePhoneNumber(number);
      number = PhoneNumberUtils.getStrippedReversed(number);
      if (null != number) {

        if (number.length() > 3) {
          number = number.substring(0, 3);

          Matcher digitsMatcher = digitsPattern.matcher(number);
          if (digitsMatcher.matches()) {
            result = Integer.parseInt(number);
          }
        }
      }
    }

    return result;
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeString(this.number);
    parcel.writeString(this.e164Number);
    parcel.writeInt(getTypeCode());
    parcel.writeString(this.label);
    parcel.writeInt(this.primary ? 1 : 0);
    parcel.writeInt(this.isSecondary ? 1 : 0);
    parcel.writeInt(this.isRestricted ? 1 : 0);
  }

  /**
   * The declaration order matches codes 0 to 20 in getTypeCode and typeFromCode, but those methods
   * map explicitly and do not use ordinal().
   */
  public enum PhoneNumberType {

    CUSTOM,
    HOME,
    MOBILE,
    WORK,
    FAX_WORK,
    FAX_HOME,
    PAGER,
    OTHER,
    CALLBACK,
    CAR,
    COMPANY_MAIN,
    ISDN,
    MAIN,
    OTHER_FAX,
    RADIO,
    TELEX,
    TTY_TDD,
    WORK_MOBILE,
    WORK_PAGER,
    ASSISTANT,
    MMS

  }

  /**
   * Accepts phone numbers that are non-null and not empty
   */
  public static final class ValidPhoneNumberFilter implements Filter {
    /**
     * Package-private, so instances are created inside this package, as
     * NgnContact.getPrimaryPhoneNumber does.
     */
    ValidPhoneNumberFilter() {
    }

    @Override
    public final boolean accept(final Object other) {
      NgnPhoneNumber number = (NgnPhoneNumber) other;

      if ((number != null) && (!StringUtils.isEmpty(number.getNumber()))) {
        return true;
      }
      return false;
    }
  }
}
