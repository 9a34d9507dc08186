/*
 * Handles the switch on one row of the remembered Wi-Fi networks list. It saves the list's first
 * visible position on the settings screen, updates the row's summary text, and stores the access
 * point's state through ProviderUtil. When the toggled network matches the SSID Wi-Fi is currently
 * connected to, it also tells RegistrationRulesUtil that the access point was enabled or disabled.
 */
package com.ixvolia.ello.ui;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.util.AccessPointItem;
import com.selnevan.ello.ui.util.FeaturesUtil;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class RememberedNetworkCheckedListener
    implements android.widget.CompoundButton.OnCheckedChangeListener
{

    final WiFiCallingSettingsScreen.RememberedNetworksAdapter holder;
    final AccessPointItem item;
    final WiFiCallingSettingsScreen.RememberedNetworkViewHolder row;

    RememberedNetworkCheckedListener(WiFiCallingSettingsScreen.RememberedNetworksAdapter rememberednetworksadapter, AccessPointItem accesspointitem, WiFiCallingSettingsScreen.RememberedNetworkViewHolder rememberednetworkviewholder)
    {
        holder = rememberednetworksadapter;
        item = accesspointitem;
        row = rememberednetworkviewholder;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundbutton, boolean flag)
    {
        String s = null;
        DebugLog.logInfo("SmartChat:RememberedNetworksAdapter", "onCheckedChanged : isChecked: " + flag+" item.getName() : "+ item.getName());
        // The adapter's context must be a WiFiCallingSettingsScreen, or this cast throws.
        WiFiCallingSettingsScreen screen = (WiFiCallingSettingsScreen) holder.context;
        screen.rememberedListPosition = screen.apListView.getFirstVisiblePosition();
        WifiManager wifimanager;
        WifiInfo wifiinfo;
        wifimanager = (WifiManager)holder.context.getSystemService("wifi");
        // If Wi-Fi is off or there is no WifiManager, no SSID is read and s stays null. In that
        // case only the stored state and the summary text change.
        if(wifimanager != null && wifimanager.isWifiEnabled())
            wifiinfo = wifimanager.getConnectionInfo();
        else
            wifiinfo = null;
        if(wifiinfo != null)
        {
            // The SSID can come back wrapped in double quotes, so they are stripped before the
            // comparison below. For example, "Home" becomes Home.
            s = FeaturesUtil.removeDoubleQuotes(wifiinfo.getSSID());
            DebugLog.logDebug("SmartChat:RememberedNetworksAdapter", (new StringBuilder("getServiceStatus : current ssid : ")).append(s).toString());
        }
        if(flag)
        {

            row.summaryView.setText(holder.context.getResources().getString(2131558956));
            // Stores 1 for a checked switch; the unchecked branch stores 0 for the same access
            // point name.
            ProviderUtil.updateApState(holder.context, item.getName(), 1);
            // The name comparison ignores case, so a row named HOME matches a connection to home.
            if(s != null && item != null && s.equalsIgnoreCase(item.getName()))
                RegistrationRulesUtil.onApEnabled();
        } else
        {
            row.summaryView.setText(holder.context.getResources().getString(2131558957));
            ProviderUtil.updateApState(holder.context, item.getName(), 0);
            if(s != null && item != null && s.equalsIgnoreCase(item.getName()))
            {
                DebugLog.logInfo("SmartChat:RememberedNetworksAdapter", "Wifi calling : Unchecked : stop RSSI Polling");
                RegistrationRulesUtil.onApDisabled();
            }
        }
    }
}
