/*
 * Answers which features may be used by reading boolean flags from the media stack's settings
 * store, where most checks need both a settings switch and an engineering-menu switch, and by
 * matching per-network flags against the current network type from NetworkService or NetworkUtils.
 * Calling over WiFi adds a further step: getCurrentWifiAPStatus reads the connected SSID from
 * WifiManager, strips its quotes with removeDoubleQuotes, and asks ProviderUtil whether that
 * access point is active. Every method is static and keeps no state of its own, so each call
 * rereads the settings and a changed flag takes effect on the next query. Two methods also write
 * data: one counts a daily analytics record, and one stores the current SSID as an access point.
 */
package com.selnevan.ello.ui.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.RecordInfo;
import com.selnevan.ello.provider.ProviderUtil;

/**
 * 
 * Checks which features are enabled in the settings and eng menu
 * 
 */

public final class FeaturesUtil
{
  /**
   * Tag for this class's own log lines; the analytics section of logWiFiCallingPrefsToAnalytics
   * logs under a separate tag.
   */
  private static final String TAG = "SmartChat:FeaturesUtil";

  // remove the surrounding (") double quotes
  public static String removeDoubleQuotes(String string)
  {
    DebugLog.logDebug(TAG, "removeDoubleQuotes string : " + string);

    if (string != null)
    {
      DebugLog.logDebug(TAG, "removeDoubleQuotes string : is Not NULL");

      int length = string.length();
      // A string changes only when it both starts and ends with a quote: for "Home" (6 chars),
      // length drops to 5 and substring(1, 5) gives Home, while Home or "Home comes back unchanged
      // and null stays null.
      if ((length > 0) && (string.charAt(0) == '"')
          && (string.charAt(length - 1) == '"'))
        string = string.substring(1, --length);
    }
    else
    {
      DebugLog.logDebug(TAG, "removeDoubleQuotes string : is NULL");
      string = null;
    }

    return string;
  }

  /**
   * Returns true only when the engineering-menu flag and the user-side flag are both true; every
   * key defaults to false or "false", so a missing key disables the feature.
   */
  public static boolean isWiFiSMSEnabled()
  {
    DebugLog.logDebug(TAG, "Enter isWiFiSMSEnabled");

    boolean status = false;

    boolean wifiSMSEngMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_SMS_ENG_MENU, false);

    boolean wifiFromSettingPrefs;
    wifiFromSettingPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_SMS_SETTINGS, false);

    // The UI string setting can turn on the user side by itself: any case of "true" forces the
    // flag on, and any other value leaves the stored boolean as read.
    String isWiFiSMSEnabledFromUI = Engine.initMediaStack().getSettings()
        .getString(ConfigKeys.WIFI_SMS_ENABLED_FROM_UI, "false");

    if (isWiFiSMSEnabledFromUI.equalsIgnoreCase("true"))
    {
      wifiFromSettingPrefs = true;
    }

    // The two booleans are joined with no separator, so the log reads like "truefalse".
    DebugLog.logInfo(TAG,
        "wifiSMSEngMenuPrefs and wifiFromSettingPrefs : " + wifiSMSEngMenuPrefs
            + wifiFromSettingPrefs);

    if ((wifiSMSEngMenuPrefs) && (wifiFromSettingPrefs))
    {
      status = true;
      DebugLog.logDebug(TAG,
          "wifiSMSEngMenuPrefs and wifiFromSettingPrefs return TRUE");
    }
    else
    {
      DebugLog.logDebug(TAG,
          "wifiSMSEngMenuPrefs or wifiFromSettingPrefs return FALSE");
    }

    return status;
  }

  /**
   * Checks whether ello calling is enabled in the eng menu and for the current
   * network call type. Over WiFi the current access point must also be
   * active.
   */
  public static boolean isElloCallingFeatureEnabled(Context context)
  {
    DebugLog.logDebug(TAG, "Enter isElloCallingFeatureEnabled");

    boolean status = false;

    // Master engineering-menu switch; when it is false the per-network flags are never read and
    // the method returns false.
    boolean elloCallingEngMenu = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.ELLO_CALLING_ENG_MENU, false);

    DebugLog.logInfo(TAG, "elloCallingEngMenuPrefs : " + elloCallingEngMenu);

    if (elloCallingEngMenu)
    {
      boolean elloCallingWiFiEngMenuPrefs = Engine.initMediaStack()
          .getSettings().getBoolean(ConfigKeys.ELLO_CALLING_WIFI_ENG_MENU, false);

      boolean elloCalling3GEngMenuPrefs = Engine.initMediaStack().getSettings()
          .getBoolean(ConfigKeys.ELLO_CALLING_3G_ENG_MENU, false);

      boolean elloCallingHSPAEngMenuPrefs = Engine.initMediaStack()
          .getSettings().getBoolean(ConfigKeys.ELLO_CALLING_HSPA_ENG_MENU, false);

      boolean elloCallingLTEEngMenuPrefs = Engine.initMediaStack().getSettings()
          .getBoolean(ConfigKeys.ELLO_CALLING_LTE_ENG_MENU, false);

      DebugLog.logInfo(TAG, "elloCallingWiFiEngMenuPrefs : "
          + elloCallingWiFiEngMenuPrefs + " elloCalling3GEngMenuPrefs : "
          + elloCalling3GEngMenuPrefs + " elloCallingHSPAEngMenuPrefs : "
          + elloCallingHSPAEngMenuPrefs + " elloCallingLTEEngMenuPrefs : "
          + elloCallingLTEEngMenuPrefs);

      // call types: 1 WiFi, 2 3G, 3 LTE, 4 HSPA
      int callType = NetworkService.getNetworkCallType();

      // Each per-network flag counts only for its own call type: with the LTE flag on, callType 3
      // passes but callType 2 fails. A call type outside 1 to 4 fails every clause and gives
      // false.
      if (((elloCallingWiFiEngMenuPrefs) && (callType == 1))
          || ((elloCalling3GEngMenuPrefs) && (callType == 2))
          || ((elloCallingHSPAEngMenuPrefs) && (callType == 4))
          || ((elloCallingLTEEngMenuPrefs) && (callType == 3)))
      {
        // True here is provisional; over WiFi it is replaced by the access point check below.
        status = true;
        DebugLog.logDebug(TAG, "isElloCallingFeatureEnabled return TRUE");
        if ((elloCallingWiFiEngMenuPrefs)
            && (callType == 1))
        {

          // Over WiFi the network flag alone is not enough: with the WiFi flag on and callType 1,
          // an SSID that ProviderUtil does not report as active still gives false.
          status = getCurrentWifiAPStatus(context);

          if (status)
          {
            DebugLog.logDebug(TAG, "isElloCallingFeatureEnabled return TRUE");
          }
          else
          {
            DebugLog.logDebug(TAG, "isElloCallingFeatureEnabled return FALSE");
          }
        }
        else
        {
          DebugLog.logDebug(TAG, "isElloCallingFeatureEnabled return TRUE");
          status = true;
        }
      }
      else
      {
        DebugLog.logDebug(TAG, "isElloCallingFeatureEnabled return FALSE");
        status = false;
      }
    }
    else
    {
      DebugLog.logDebug(TAG, "isElloCallingFeatureEnabled return FALSE");
    }

    return status;
  }

  /**
   * Both CHAT_SETTINGS and CHAT_ENG_MENU must be true; both default to false, so chat stays off
   * until each key is stored as true.
   */
  public static boolean isChatFeatureEnabled()
  {
    DebugLog.logDebug(TAG, "Enter isChatFeatureEnabled");

    boolean status = false;

    boolean chatSettingsPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.CHAT_SETTINGS, false);

    boolean chatEngMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.CHAT_ENG_MENU, false);

    DebugLog.logInfo(TAG, "chatSettingsPrefs : " + chatSettingsPrefs
        + " chatEngMenuPrefs : " + chatEngMenuPrefs);

    if ((chatSettingsPrefs) && (chatEngMenuPrefs))
    {
      status = true;
      DebugLog.logDebug(TAG, "isChatFeatureEnabled return TRUE");
    }
    else
    {
      DebugLog.logDebug(TAG, "isChatFeatureEnabled return FALSE");
    }

    return status;
  }

  /**
   * The checks run in order: the settings and engineering-menu switches, then a call-type match,
   * then, for WiFi only, the access point check. Failing any step returns false.
   */
  public static boolean isWiFiCallingFeatureEnabled(Context context)
  {
    DebugLog.logDebug(TAG, "Enter isWiFiCallingFeatureEnabled");

    boolean status = false;
    // This is the value returned. It is set true only on the two success paths, while status just
    // carries the access point result.
    boolean result = false;

    boolean wifiCallingSettingsMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS, false);

    boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);

    DebugLog.logInfo(TAG, "wifiCallingSettingsMenuPrefs : "
        + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
        + wifiCallingEngMenuPrefs);

    if ((wifiCallingSettingsMenuPrefs) && (wifiCallingEngMenuPrefs))
    {

      // Calls over Wi-Fi are allowed until the engineering menu turns them off.
      boolean wifiCallingWiFiEngMenuPrefs = Engine.initMediaStack()
          .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_WIFI_ENG_MENU, true);

      boolean wifiCalling3GEngMenuPrefs = Engine.initMediaStack().getSettings()
          .getBoolean(ConfigKeys.WIFI_CALLING_3G_ENG_MENU, false);

      boolean wifiCallingHSPAEngMenuPrefs = Engine.initMediaStack()
          .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_HSPA_ENG_MENU, false);

      boolean wifiCallingLTEEngMenuPrefs = Engine.initMediaStack().getSettings()
          .getBoolean(ConfigKeys.WIFI_CALLING_LTE_ENG_MENU, false);

      DebugLog.logInfo(TAG, "wifiCallingWiFiEngMenuPrefs : "
          + wifiCallingWiFiEngMenuPrefs + " wifiCalling3GEngMenuPrefs : "
          + wifiCalling3GEngMenuPrefs + " wifiCallingHSPAEngMenuPrefs : "
          + wifiCallingHSPAEngMenuPrefs + " wifiCallingLTEEngMenuPrefs : "
          + wifiCallingLTEEngMenuPrefs);

      // call types: 1 WiFi, 2 3G, 3 LTE, 4 HSPA; type 5 is always allowed
      int callType = NetworkService.getNetworkCallType();

      // Call type 5 passes whatever the per-network flags say, and because it is not 1 it skips
      // the access point check, so both switches on plus callType 5 always gives true.
      if ((callType == 5)
          || ((wifiCallingWiFiEngMenuPrefs) && (callType == 1))
          || ((wifiCalling3GEngMenuPrefs) && (callType == 2))
          || ((wifiCallingHSPAEngMenuPrefs) && (callType == 4))
          || ((wifiCallingLTEEngMenuPrefs) && (callType == 3)))
      {
        status = true;

        // The WiFi flag defaults to true, so a WiFi call type reaches the access point check
        // unless the engineering menu has stored false for that key.
        if ((wifiCallingWiFiEngMenuPrefs)
            && (callType == 1))
        {
          // An inactive or unknown access point leaves result false even though the call type
          // matched.
          status = getCurrentWifiAPStatus(context);

          if (status)
          {
            DebugLog.logDebug(TAG, "isWiFiCallingFeatureEnabled return TRUE");
            result = true;
          }
          else
          {
            DebugLog.logDebug(TAG, "isWiFiCallingFeatureEnabled return FALSE");
          }
        }
        else
        {
          DebugLog.logDebug(TAG, "isWiFiCallingFeatureEnabled return TRUE");
          result = true;
        }
      }
      else
      {
        DebugLog.logDebug(TAG, "isWiFiCallingFeatureEnabled return FALSE");
      }
    }
    else
    {
      DebugLog.logDebug(TAG, "isWiFiCallingFeatureEnabled return FALSE");
    }

    return result;
  }

  /**
   * This function is to check if wifi calling is enabled from settings and eng
   * menu
   * 
   * 
   */
  public static boolean isWiFiCallingEnabled() {
    DebugLog.logDebug(TAG, "Enter isWiFiCallingEnabled");

    boolean status = false;

    boolean wifiCallingSettingsMenuPrefs = Engine.initMediaStack().getSettings()
            .getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS, false);

    boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings()
            .getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);

    DebugLog.logInfo(TAG, "wifiCallingSettingsMenuPrefs : "
            + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
            + wifiCallingEngMenuPrefs);

    // Unlike isWiFiCallingFeatureEnabled, this ignores network type and access point: on a
    // cellular network with both switches true it still returns true.
    status = (wifiCallingSettingsMenuPrefs) && (wifiCallingEngMenuPrefs);

    if(status) {
      DebugLog.logInfo(TAG,
              "Both from settings and engmenu, wifi calling is  "+status+": returning "+status);
    }
    else {
      DebugLog.logInfo(TAG,
              "Any of the wifi calling in settings and engmenu is false. returning "+status+". ");
    }

    return status;
  }

  /**
   * This function checks whether WiFi is on and the connected access point is
   * active
   * 
   * 
   */
  public static boolean getCurrentWifiAPStatus(Context context)
  {
    DebugLog.logDebug(TAG, "Enter getCurrentWifiAPStatus");

    boolean status = false;
    WifiManager wifiManager = (WifiManager) context
        .getSystemService(Context.WIFI_SERVICE);

    // Returns false if the WiFi service cannot be obtained, if WiFi is off, or if there is no
    // connection info; only a connected, active SSID gives true.
    if ((wifiManager != null) && (wifiManager.isWifiEnabled()))
    {
      WifiInfo info = wifiManager.getConnectionInfo();

      if (info != null)
      {

        // The quotes are stripped so the name has the same form that
        // setDefaultValuesForWifiCalling stores through ProviderUtil.
        String ssidName = removeDoubleQuotes(info.getSSID());
        DebugLog.logDebug(TAG, "getServiceStatus : current ssid : " + ssidName);

        // ProviderUtil decides whether this SSID is active; this method adds no other rule on top
        // of that result.
        boolean apState = ProviderUtil.getSsidState(context, ssidName);

        DebugLog.logDebug(TAG, "getServiceStatus : apState : " + apState);

        if (apState)
        {
          DebugLog.logDebug(TAG, "updateStatus : Active ssid : " + ssidName);
          status = true;
        }
        else
        {
          DebugLog.logDebug(TAG, "updateStatus : Inactive ssid : " + ssidName);
          status = false;
        }

      }
      else
      {
        DebugLog.logDebug(TAG, "getConnectionInfo is null");
      }

    }

    return status;
  }

  /**
   * Function to check whether voice over Cellular Data is enabled or not
   * 
   * 
   */
  public static boolean isVoiceOverDataConnectionEnabled()
  {
    DebugLog.logDebug(TAG, "Enter isVoiceOverDataConncetionEnabled");

    DebugLog.logDebug(TAG, "Calling over cellular data is "
        + Engine.initMediaStack().getSettings()
            .getBoolean(ConfigKeys.VOICE_OVER_DATA, false));

    // The key is read twice, once for the log and once for the result; both reads default to false
    // when the key is missing.
    return Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.VOICE_OVER_DATA, false);
  }

  /**
   * Function to check whether voice over Cellular Data is enabled while roaming
   * or not
   * 
   * 
   */
  public static boolean isVoiceOverDataConnectionEnabledWhileRoaming()
  {
    DebugLog.logDebug(TAG, "Enter isVoiceOverDataConncetionEnabledWhileRoaming");

    DebugLog.logDebug(
        TAG,
        "Calling over cellular data while roaming is "
            + Engine.initMediaStack().getSettings()
                .getBoolean(ConfigKeys.VOICE_OVER_DATA_ROAMING, false));

    // Same pattern for the roaming key, which is independent of VOICE_OVER_DATA: either can be
    // true without the other.
    return Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.VOICE_OVER_DATA_ROAMING, false);
  }

  /**
   * This function is to check if IP calling over a cellular network is enabled
   * from the eng menu
   * 
   * 
   */
  public static boolean isIPCallingEnabled()
  {
    DebugLog.logDebug(TAG, "Enter isIPCallingEnabled");

    boolean status = false;

    // The settings switch is only logged here; the result depends on the engineering-menu keys
    // alone.
    boolean wifiCallingSettingsMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS, false);

    boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);

    DebugLog.logInfo(TAG, "wifiCallingSettingsMenuPrefs : "
        + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
        + wifiCallingEngMenuPrefs);

    // Engine menu
    if (wifiCallingEngMenuPrefs)
    {
      // Read for logging only; WiFi support does not count toward the result of this method.
      boolean wifiCallingWiFiEngMenuPrefs = Engine.initMediaStack()
          .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_WIFI_ENG_MENU, true);

      boolean wifiCalling3GEngMenuPrefs = Engine.initMediaStack().getSettings()
          .getBoolean(ConfigKeys.WIFI_CALLING_3G_ENG_MENU, false);

      boolean wifiCallingHSPAEngMenuPrefs = Engine.initMediaStack()
          .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_HSPA_ENG_MENU, false);

      boolean wifiCallingLTEEngMenuPrefs = Engine.initMediaStack().getSettings()
          .getBoolean(ConfigKeys.WIFI_CALLING_LTE_ENG_MENU, false);

      DebugLog.logInfo(TAG, "wifiCallingWiFiEngMenuPrefs : "
          + wifiCallingWiFiEngMenuPrefs + " wifiCalling3GEngMenuPrefs : "
          + wifiCalling3GEngMenuPrefs + " wifiCallingHSPAEngMenuPrefs : "
          + wifiCallingHSPAEngMenuPrefs + " wifiCallingLTEEngMenuPrefs : "
          + wifiCallingLTEEngMenuPrefs);

      // Any one cellular flag is enough: with the engineering menu on and only the 3G flag set,
      // the result is true.
      if ((wifiCallingLTEEngMenuPrefs) || (wifiCallingHSPAEngMenuPrefs)
          || (wifiCalling3GEngMenuPrefs))
      {
        status = true;
      }
    }

    return status;

  }

  /**
   * This function is to check if wifi calling may register over the current
   * cellular network sub type
   * 
   * 
   */
  public static boolean isWiFiCallingEnabledOverCellular()
  {
    DebugLog.logDebug(TAG, "Enter isWiFiCallingEnabledOverCellular");

    boolean status = false;
    boolean registerOverCellular = false;

    boolean wifiCallingSettingsMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS, false);

    boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);

    DebugLog.logInfo(TAG, "wifiCallingSettingsMenuPrefs : "
        + wifiCallingSettingsMenuPrefs + " wifiCallingEngMenuPrefs : "
        + wifiCallingEngMenuPrefs);

    // Defaults to true, so only an explicitly stored false blocks registration over cellular.
    registerOverCellular = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.REGISTER_OVER_CELLULAR, true);

    if (registerOverCellular == false)
    {
      DebugLog
          .logInfo(TAG,
              "Enter isWiFiCallingEnabledOverCellular returning false as registerOverCellular is false");
      status = false;
    }
    else
    {

      // A subtype of -1 skips every later check, so the method returns false.
      int subNetType = NetworkUtils.getNetworkSubType();

      DebugLog.logDebug(TAG, "subNetType is " + subNetType);

      if (subNetType != -1)
      {
        // Both switches must be on before any per-subtype flag is read.
        if ((wifiCallingSettingsMenuPrefs) && (wifiCallingEngMenuPrefs))
        {

          boolean wifiCallingWiFiEngMenuPrefs = Engine.initMediaStack()
              .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_WIFI_ENG_MENU, true);

          boolean wifiCalling3GEngMenuPrefs = Engine.initMediaStack()
              .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_3G_ENG_MENU, false);

          boolean wifiCallingHSPAEngMenuPrefs = Engine.initMediaStack()
              .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_HSPA_ENG_MENU, false);

          boolean wifiCallingLTEEngMenuPrefs = Engine.initMediaStack()
              .getSettings().getBoolean(ConfigKeys.WIFI_CALLING_LTE_ENG_MENU, false);

          DebugLog.logInfo(TAG, "wifiCallingWiFiEngMenuPrefs : "
              + wifiCallingWiFiEngMenuPrefs + " wifiCalling3GEngMenuPrefs : "
              + wifiCalling3GEngMenuPrefs + " wifiCallingHSPAEngMenuPrefs : "
              + wifiCallingHSPAEngMenuPrefs + " wifiCallingLTEEngMenuPrefs : "
              + wifiCallingLTEEngMenuPrefs);

          // The cellular subtype checks run only while the WiFi engineering flag is on, and that
          // flag defaults to true.
          if (wifiCallingWiFiEngMenuPrefs)
          {
            // LTE (13), HSPA+ (15) and eHRPD (14)
            if (((subNetType == 13)
                || (subNetType == 15)
                || (subNetType == 14)) && wifiCallingLTEEngMenuPrefs)
            {
              // Example: subtype 13 with the LTE flag on gives true; subtype 13 with the LTE flag
              // off matches neither branch below and stays false. A subtype outside the seven
              // listed, such as 1, always gives false.
              status = true;
            }
            // HSDPA (8), HSUPA (9) and HSPA (10)
            else if (((subNetType == 8)
                || (subNetType == 9)
                || (subNetType == 10)) && wifiCallingHSPAEngMenuPrefs)
            {
              status = true;
              DebugLog.logDebug(TAG,
                  "subNetType is HSPA ");
            }
            // UMTS (3)
            else if ((subNetType == 3)
                && wifiCalling3GEngMenuPrefs)
            {
              status = true;
            }
          }
        }
      }
    }
    return status;
  }

  /**
   * Function to write analytics report for wifi calling prefs
   * 
   * 
   */
  public static void logWiFiCallingPrefsToAnalytics()
  {
    // Counts one "wifienabled" event per call, but only when the config, engineering-menu and
    // settings flags are all true; otherwise it just logs and returns.
    DebugLog.logDebug(TAG, "Enter writeWiFiCallingEnabledPrefsDataToAnalystics");

    boolean wifiCallingConfigPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_CONFIG, false);

    boolean wifiCallingEngMenuPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);

    boolean wifiCallingSettingsPrefs = Engine.initMediaStack().getSettings()
        .getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS, false);

    DebugLog.logDebug(TAG, "wifiCallingConfigPrefs : " + wifiCallingConfigPrefs
        + " wifiCallingEngMenuPrefs : " + wifiCallingEngMenuPrefs
        + " wifiCallingSettingsPrefs : " + wifiCallingSettingsPrefs);

    if ((wifiCallingConfigPrefs) && (wifiCallingEngMenuPrefs)
        && (wifiCallingSettingsPrefs))
    {
      DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiEnabled()");

      String labelWifiString = "wifienabled";
      int tempWifiCount = 1;

      DebugLog.logDebug("SmartChat:AnalyticsLogger", "Enter logWifiEnabled()");

      // Look up today's wifienabled record
      DebugLog.logDebug("SmartChat:AnalyticsLogger",
          "logWifiEnabled() > labelString : " + labelWifiString);
      // Looks up today's record for the "totals" and "session" keys and this label, through the
      // application context from NgnAppInfo rather than a caller's context.
      RecordInfo tempInfo = ProviderUtil.getTodaysTracker(
          NgnAppInfo.getContext(), "totals",
          "session", labelWifiString);

      // The first call of a day inserts a record with rate 1 and the current time, and later calls
      // add 1 and update it by id: the third counted call in a day leaves rate at 3.
      if (tempInfo == null)
      {
        // No record present in database for today yet
        tempInfo = new RecordInfo("totals",
            "session", labelWifiString);
        tempInfo.rate = tempWifiCount;
        tempInfo.label = labelWifiString;
        tempInfo.createdAt = System.currentTimeMillis();

        // Add to database
        ProviderUtil.insertTracker2(NgnAppInfo.getContext(), tempInfo);
      }
      else
      {
        // There is already a record for today. Increase the count by 1.
        tempInfo.rate += tempWifiCount;

        // Update in database
        ProviderUtil.updateTrackerById2(NgnAppInfo.getContext(), tempInfo);

      }

      DebugLog.logDebug("SmartChat:AnalyticsLogger", "Exit logWifiEnabled()");

    }

    DebugLog.logDebug(TAG,
        "Exit writeWiFiCallingEnabledPrefsDataToAnalystics");
  }

  /**
   * Function to store the currently connected SSID as an access point
   * 
   * 
   */
  public static void setDefaultValuesForWifiCalling()
  {
    // Uses the application context from NgnAppInfo and stores whatever SSID the WiFi service
    // reports at the time of the call.
    DebugLog.logDebug(TAG, "Enter setDefaultValuesForWifiCalling");

    WifiManager wifiManager = (WifiManager) NgnAppInfo.getContext()
        .getSystemService(Context.WIFI_SERVICE);

    WifiInfo info = wifiManager.getConnectionInfo();
    // removeDoubleQuotes returns null only when getSSID does, so that is the only case in which
    // nothing is stored.
    String currentSsid = removeDoubleQuotes(info.getSSID());

    DebugLog.logDebug(TAG, "Current ssid : " + currentSsid);

    if (currentSsid != null)
    {
      DebugLog.logDebug(TAG, "add values");
      // The stripped name is stored with the value 1; getCurrentWifiAPStatus later looks up names
      // in this same stripped form.
      ProviderUtil.addNewApToDatabase(NgnAppInfo.getContext(), currentSsid, 1);
      DebugLog.logDebug(TAG, "values added");
    }
    else
    {

      DebugLog.logDebug(TAG, "ssid NULL");

    }

    DebugLog.logDebug(TAG, "Exit setDefaultValuesForWifiCalling");

  }
}
