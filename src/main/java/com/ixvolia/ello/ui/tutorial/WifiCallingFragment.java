/*
 * Builds the Wi-Fi calling tutorial page. It inflates the layout and wires the continue button to
 * WifiCallingClickListener, which advances the tutorial through the listener. While the view is
 * created, it also writes a debug line with configuration values.
 */
package com.ixvolia.ello.ui.tutorial;

import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixvolia.ello.R;
import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.AppUtils;
import com.selnevan.ello.Engine;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ui.util.AppLibRegistry;
import com.selnevan.ello.debug.DebugLog;

public class WifiCallingFragment extends TutorialFragment {
    private View rootView;

    public static WifiCallingFragment newInstance() {
        return new WifiCallingFragment();
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tutorial_wifi_calling_fragment, container, false);
        rootView = view;
        AppCompatButton continueButton = (AppCompatButton) view.findViewById(R.id.tutorial_continue);
        continueButton.setOnClickListener(new WifiCallingClickListener(this));

        CarrierRules.getInstance();
        CarrierRules.isCarrierSupported();
        // wc holds the result of isRatsEnabledOverCellular and is used only in the debug message
        // below.
        boolean wc = AppUtils.isRatsEnabledOverCellular();
        // hos is the configuration's HO_STATUS integer, read with 0 passed as the default.
        int hos = Engine.initMediaStack().getConfigurationService().getInt(ConfigKeys.HO_STATUS, 0);
        AppLibRegistry.getAppHost().getCarrierName();

        // For example, with wc false and hos 2 the message reads: isWiFiCallingNetworkSupported :
        // true isVoDC : false hoStatus : 2 howToMakeCallTutReq : true.
        DebugLog.logDebug("SmartChat:TutorialFragmentWifiCallingStatusIndicator", "isWiFiCallingNetworkSupported : true" +
                " isVoDC : " + wc + " hoStatus : " + hos +
                " howToMakeCallTutReq : true");

        getActivity();
        TutorialActivity.isFeatureDisabled();

        return view;
    }
}
