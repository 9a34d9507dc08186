/*
 * Broadcast receiver that waits for a connected non-WiFi network and, when the WiFi calling
 * settings allow the current radio subtype, moves PS data to cellular. Each broadcast is filtered
 * in turn by action, by the NetworkInfo extra and by per-radio engineering flags read from the
 * engine's settings. On a match it tells NgnShimLayerService that PS data is connected,
 * unregisters itself, and updates the NetworkService given at construction: it takes the wake
 * lock, clears the MMS connecting flag and cancels the MMS timer.
 */
package com.selnevan.ello.ngn.cache;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.NetworkUtils;

final class NetworkChangeReceiver extends BroadcastReceiver {
    final NetworkService service;

    NetworkChangeReceiver(NetworkService s) {
        this.service = s;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        DebugLog.logDebug("SmartChat:NgnNetworkService", "onReceive " + action);
        // Only the connectivity change action is handled, and every other action is logged and
        // dropped.
        if (!action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
            DebugLog.logDebug("SmartChat:NgnNetworkService", "Ignore non-CONNECTIVITY_ACTION");
            return;
        }
        // A missing extra, type 1 (ConnectivityManager.TYPE_WIFI), or a network that is not
        // connected each ends the broadcast with only a log line.
        NetworkInfo mNetworkInfo = (NetworkInfo) intent.getParcelableExtra("networkInfo");
        if (mNetworkInfo == null) {
            DebugLog.logDebug("SmartChat:NgnNetworkService", "mNetworkInfo is null");
        } else if (mNetworkInfo.getType() == 1) {
            DebugLog.logDebug("SmartChat:NgnNetworkService", "Ignore TYPE_WIFI event");
        } else if (!mNetworkInfo.isConnected()) {
            DebugLog.logDebug("SmartChat:NgnNetworkService", "Ignore not connected event");
        } else {
            DebugLog.logDebug("SmartChat:FeaturesUtil", "Enter isPSConnectedOnSupportedRAT");

            boolean enabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_SETTINGS_MENU, false);
            boolean isEngEnabled = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_ENG_MENU, false);
            DebugLog.logInfo("SmartChat:FeaturesUtil",
                    "wifiCallingSettingsMenuPrefs : " + enabled + " wifiCallingEngMenuPrefs : " + isEngEnabled);

            final int RAT_TYPE = NetworkUtils.getNetworkSubType();
            // This stays false unless the subtype is known (not -1) and both the settings-menu and
            // engineering-menu WiFi calling flags are true; only in that case are the four
            // per-radio flags read.
            boolean isPSConnected = false;
            if (RAT_TYPE != -1) {
                if (enabled && isEngEnabled) {
                    boolean wifiCallingWiFiEngMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_WIFI_ENG_MENU, false);
                    boolean wifiCalling3GEngMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_3G_ENG_MENU, false);
                    boolean wifiCallingHSPAEngMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_HSPA_ENG_MENU, false);
                    boolean wifiCallingLTEEngMenuPrefs = Engine.initMediaStack().getSettings().getBoolean(ConfigKeys.WIFI_CALLING_LTE_ENG_MENU, false);

                    DebugLog.logInfo("SmartChat:FeaturesUtil",
                            "wifiCallingWiFiEngMenuPrefs : " + wifiCallingWiFiEngMenuPrefs
                                    + " wifiCalling3GEngMenuPrefs : " + wifiCalling3GEngMenuPrefs
                                    + " wifiCallingHSPAEngMenuPrefs : " + wifiCallingHSPAEngMenuPrefs
                                    + " wifiCallingLTEEngMenuPrefs : " + wifiCallingLTEEngMenuPrefs);

                    // network sub types grouped as LTE (13, 15, 14), HSPA (8, 9, 10) and 3G (3)
                    if (wifiCallingWiFiEngMenuPrefs && (((RAT_TYPE == 13 || RAT_TYPE == 15 || RAT_TYPE == 14) && wifiCallingLTEEngMenuPrefs)
                            || ((RAT_TYPE == 8 || RAT_TYPE == 9 || RAT_TYPE == 10) && wifiCallingHSPAEngMenuPrefs)
                            || (RAT_TYPE == 3 && wifiCalling3GEngMenuPrefs)))
                        isPSConnected = true;
                    else
                        isPSConnected = false;
                }
            }

            // For example, subtype 13 with the WiFi and LTE engineering flags on gives true, while
            // subtype 3 with the 3G flag off gives false, as does a subtype outside the listed
            // groups, such as 1.
            if(isPSConnected) {
                DebugLog.logDebug("SmartChat:NgnNetworkService", "Connected to Cellular Data, Ready to handover to cellular");

                NgnShimLayerService.onPsDataConnected();
                // After this the receiver gets no further broadcasts, and the current broadcast
                // finishes the remaining NetworkService steps.
                NgnAppInfo.getContext().unregisterReceiver(this);
                service.acquireWakeLock();
                service.mmsConnecting = false;
                service.mmsTimer.cancel();
            }
        }
    }
}
