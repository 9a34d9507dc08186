/*
 * Reacts to the Wi-Fi calling toggle on the handover settings screen. On KitKat or later, when the
 * app is not the default SMS app and pull-back is enabled, the change is refused: a snackbar is
 * shown and the toggle is flipped back. Otherwise checking calls manageIPCPolling(true), saves the
 * enabled flag and runs the selection hooks, while unchecking saves the disabled flag before the
 * deselection hook.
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

final class WifiCallingCheckListener implements CompoundButton.OnCheckedChangeListener {

	final HOSettingsScreen screen;

	@Override
	public final void onCheckedChanged(CompoundButton buttonView,
			boolean isChecked) {
		if (AppUtils.isKitKatOrLater() && !AppUtils.isDefaultSmsApp2() && RegistrationRulesUtil.isPullBackEnabled()) {
			screen.showSnackbar();
			screen.mWifiCallingToggle.setChecked(isChecked ? false : true);
			return;
		}
		
		if (isChecked) {
			DebugLog.logInfo("SmartChat:HOSettingsScreen", "Wifi calling : checked : start RSSI Polling");
			IxvoliaTimerHandler.getInstance().manageIPCPolling(true);
			// The flag is committed before the selection hook runs.
			Engine.initMediaStack().getConfigurationService().putBoolean(ConfigKeys.WIFI_CALLING_ENABLED,
					true);
			Engine.initMediaStack().getConfigurationService().commit();
			
			RegistrationRulesUtil.onWifiCallingSelected2();
			FeaturesUtil.logWiFiCallingPrefsToAnalytics();
		} else {
			DebugLog.logInfo("SmartChat:HOSettingsScreen", "Wifi calling : Unchecked : stop RSSI Polling");
			// Unchecking does not call manageIPCPolling; only the saved flag and the deselection
			// hook change.
			Engine.initMediaStack().getConfigurationService().putBoolean(ConfigKeys.WIFI_CALLING_ENABLED,
					false);
			Engine.initMediaStack().getConfigurationService().commit();
			
			DebugLog.logInfo("SmartChat:HOSettingsScreen", "Wifi calling : Unchecked : sending deregister");
			RegistrationRulesUtil.onWifiCallingDeselected2();
		}
	}
	

	WifiCallingCheckListener(HOSettingsScreen screen) {
		this.screen = screen;
	}
}
