/*
 * Splits a dialed string into the parts of a GSM MMI/USSD code: action prefix, two- or three-digit
 * service code, up to four '*'-separated supplementary fields, trailing USSD text and a post-dial
 * tail. fromDialString is the only way to get an instance and returns null for strings that are
 * neither pattern matches, '#'-terminated strings nor short codes. The query methods then read the
 * parsed fields: isClirCode and isInterrogationCode test the service code and action, and
 * isSupportedCode rejects a fixed set of service codes. The two-digit short-code list is static
 * and shared by all calls.
 */
package com.selnevan.ello.ussd;

import android.telephony.PhoneNumberUtils;

import com.selnevan.ello.debug.DebugLog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class GsmMmiCodeParser
{
  static Pattern MMI_PATTERN;
  private static String[] twoDigitShortCodes;
  private String action;
  private String mmiCode;
  private String postDialString;
  private String serviceCode;
  private String supplementary1;
  private String supplementary2;
  private String supplementary3;
  private String supplementary4;
  private String ussdString;

  static
  {
    // Groups used below: 1 the whole code up to the closing '#', 2 action, 3 service code,
    // 5/7/9/11 supplementary fields, 12 whatever follows that '#'. For *#21# the alternation tries
    // '*' first, fails the digit check on '#', and settles on '*#', giving service code 21.
    GsmMmiCodeParser.MMI_PATTERN = Pattern.compile("((\\*|#|\\*#|\\*\\*|##)(\\d{2,3})(\\*([^*#]*)(\\*([^*#]*)(\\*([^*#]*)(\\*([^*#]*))?)?)?)?#)(.*)");
  }

  private GsmMmiCodeParser()
  {
  }

  /**
   * Turns an empty group into null so fields are either null or non-empty; unmatched optional
   * groups are already null.
   */
  private static String emptyToNull(String value)
  {
    if ((value != null) && (value.length() == 0))
      value = null;
    return value;
  }

  // Anything from the first ',' (or else ';') on is kept as the post-dial part; the rest is parsed.
  public static GsmMmiCodeParser fromDialString(String dialString)
  {
    DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter newFromDialString inputDialString: " + dialString);
    // ',' wins over ';', which is searched only when there is no comma. The tail keeps its
    // separator, so *100#,5 splits into *100# and ,5.
    int separatorIndex = dialString.indexOf(",");
    if (separatorIndex == -1)
      separatorIndex = dialString.indexOf(";");
    String[] parts;
    if (separatorIndex != -1)
      parts = new String[] { dialString.substring(0, separatorIndex), dialString.substring(separatorIndex, dialString.length()) };
    else
      parts = new String[] { dialString, null };
    String code = parts[0];
    String postDial = parts[1];
    Matcher matcher = MMI_PATTERN.matcher(code);
    GsmMmiCodeParser result;
    if (matcher.matches())
    {
      DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString m.matches");
      result = new GsmMmiCodeParser();
      result.mmiCode = emptyToNull(matcher.group(1));
      result.action = emptyToNull(matcher.group(2));
      result.serviceCode = emptyToNull(matcher.group(3));
      result.supplementary1 = emptyToNull(matcher.group(5));
      result.supplementary2 = emptyToNull(matcher.group(7));
      result.supplementary3 = emptyToNull(matcher.group(9));
      result.supplementary4 = emptyToNull(matcher.group(11));
      result.ussdString = emptyToNull(matcher.group(12));
      result.postDialString = postDial;
      // When the text after the first '#' itself ends in '#', as in *123*4#5#, the parse is
      // dropped and a fresh instance keeps the whole code as mmiCode with every other field null,
      // postDialString included.
      if ((result.ussdString != null) && (result.ussdString.endsWith("#")) && (code.endsWith("#")))
      {
        result = new GsmMmiCodeParser();
        result.mmiCode = code;
      }
    }
    else if (code.endsWith("#"))
    {
      DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString endsWith #");
      result = new GsmMmiCodeParser();
      result.mmiCode = code;
    }
    else if (isTwoDigitShortCode(code))
    {
      DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString isTwoDigitShortCode");
      result = null;
    }
    else
    {
      DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter isShortCode");
      boolean isShortCode = false;
      // A short code is non-empty, not an emergency number, at most two characters, and if two
      // characters long must not start with '1'; so 5 and 22 qualify, while 12 and 112 do not.
      if ((code != null) && (code.length() != 0) && (!PhoneNumberUtils.isEmergencyNumber(code)))
      {
        DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter isShortCodeUSSD");
        if ((code != null) && (code.length() <= 2) && ((code.length() != 2) || (code.charAt(0) != '1')))
        {
          DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "isShortCodeUSSD Condition != 1");
          isShortCode = true;
        }
      }
      if (isShortCode)
      {
        DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "newFromDialString isShortCode");
        result = new GsmMmiCodeParser();
        // A short code is stored only as ussdString, with mmiCode null.
        result.ussdString = code;
      }
      else
      {
        result = null;
      }
    }
    DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Exit newFromDialString");
    return result;
  }

  private static boolean isTwoDigitShortCode(String dialString)
  {
    DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Enter isTwoDigitShortCode");
    if ((dialString != null) && (dialString.length() == 2))
    {
      // The list is created on first use and shared by all calls; only an exact equals match with
      // an entry counts.
      if (twoDigitShortCodes == null)
        twoDigitShortCodes = new String[1];
      for (String shortCode : twoDigitShortCodes)
      {
        DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Two Digit Number Pattern " + shortCode);
        if (dialString.equals(shortCode))
        {
          DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Two Digit Number Pattern -true");
          return true;
        }
      }
      DebugLog.logDebug("SmartChat:GsmMmiCodeParser", "Two Digit Number Pattern -false");
      return false;
    }
    return false;
  }

  public final boolean isClirCode()
  {
    // True for service code 31 with action '*' or '#' and some text after the closing '#', e.g.
    // *31#5551234 gives ussdString 5551234.
    return (this.serviceCode != null) && (this.serviceCode.equals("31")) && (this.ussdString != null)
        && (((this.action != null) && (this.action.equals("*"))) || ((this.action != null) && (this.action.equals("#"))));
  }

  public final boolean isInterrogationCode()
  {
    // Only the '*#' prefix counts, as in *#21#.
    return (this.action != null) && (this.action.equals("*#"));
  }

  // Plain USSD strings and short codes are supported; the service codes listed below are not.
  public final boolean isSupportedCode()
  {
    // A code kept whole (mmiCode set, action null) or a short code (ussdString set, mmiCode null)
    // is accepted before any service-code check.
    if (((this.mmiCode != null) && (this.action == null)) || ((this.ussdString != null) && (this.mmiCode == null)))
      return true;
    // Each block widens the rejected set and the result is its negation, so *#21# (service code
    // 21) is unsupported while *100# is supported; a null service code matches no block.
    boolean flag = (this.serviceCode != null) && ((this.serviceCode.equals("75")) || (this.serviceCode.equals("750")) || (this.serviceCode.equals("751")) || (this.serviceCode.equals("752")) || (this.serviceCode.equals("753")) || (this.serviceCode.equals("754")));
    if (!flag)
      flag = (this.serviceCode != null) && ((this.serviceCode.equals("30")) || (this.serviceCode.equals("31")) || (this.serviceCode.equals("76")) || (this.serviceCode.equals("77")));
    if (!flag)
      flag = (this.serviceCode != null) && ((this.serviceCode.equals("21")) || (this.serviceCode.equals("67")) || (this.serviceCode.equals("61")) || (this.serviceCode.equals("62")) || (this.serviceCode.equals("002")) || (this.serviceCode.equals("004")));
    if (!flag)
      flag = (this.serviceCode != null) && (this.serviceCode.equals("43"));
    if (!flag)
      flag = (this.serviceCode != null) && ((this.serviceCode.equals("361")) || (this.serviceCode.equals("362")) || (this.serviceCode.equals("363")) || (this.serviceCode.equals("360")));
    if (!flag)
      flag = (this.serviceCode != null) && ((this.serviceCode.equals("591")) || (this.serviceCode.equals("592")) || (this.serviceCode.equals("593")) || (this.serviceCode.equals("594")));
    if (!flag)
      flag = (this.serviceCode != null) && ((this.serviceCode.equals("33")) || (this.serviceCode.equals("331")) || (this.serviceCode.equals("332")) || (this.serviceCode.equals("35")) || (this.serviceCode.equals("351")) || (this.serviceCode.equals("330")) || (this.serviceCode.equals("333")) || (this.serviceCode.equals("353")));
    return !flag;
  }
}
