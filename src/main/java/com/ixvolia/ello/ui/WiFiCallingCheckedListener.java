/*
 * Reacts to the Wi-Fi calling toggle. On KitKat or later, when this is not the default SMS app and
 * pull-back is enabled, it refuses the change: it shows a snackbar, disables the ask-to-enable
 * control and sets the toggle back. Otherwise, checking the toggle starts RSSI polling, saves
 * WIFI_CALLING_ENABLED as true, and notifies registration rules and analytics. Unchecking saves
 * false and notifies registration rules of the deselection.
 */
package com.ixvolia.ello.ui;

import android.widget.CompoundButton;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.rssi.services.IxvoliaTimerHandler;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class WiFiCallingCheckedListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    final WiFiCallingSettingsScreen screen;

    WiFiCallingCheckedListener(WiFiCallingSettingsScreen wificallingsettingsscreen)
    {
        screen = wificallingsettingsscreen;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        if(AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2() && RegistrationRulesUtil.isPullBackEnabled())
        {
            screen.showSnackbar();
            screen.setAskToEnableClickable(false);
            boolean flag1;
            if(!flag)
                flag1 = true;
            else
                flag1 = false;
            // flag1 is the inverse of the requested state, so a switch turned on is set back off,
            // and one turned off is set back on.
            screen.wifiCallingToggle.setChecked(flag1);
        } else
        if(flag)
        {
            // Makes the ask-to-enable control clickable again, since the refusing branch turns it
            // off.
            screen.setAskToEnableClickable(true);
            DebugLog.logInfo("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : checked : start RSSI Polling");
            IxvoliaTimerHandler.getInstance().manageIPCPolling(true);
            Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.WIFI_CALLING_ENABLED, true);
            Engine.initMediaStack().getSettings().reset();
            RegistrationRulesUtil.onWifiCallingSelected2();
            FeaturesUtil.logWiFiCallingPrefsToAnalytics();
        } else
        {
            DebugLog.logInfo("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : Unchecked : stop RSSI Polling");
            // The setting is stored before the deregistration call, matching the enable branch,
            // which stores it before onWifiCallingSelected2.
            Engine.initMediaStack().getSettings().putBoolean(ConfigKeys.WIFI_CALLING_ENABLED, false);
            Engine.initMediaStack().getSettings().reset();
            DebugLog.logInfo("SmartChat:WiFiCallingSettingsScreen", "Wifi calling : Unchecked : sending deregister");
            RegistrationRulesUtil.onWifiCallingDeselected2();
        }
    }
}
