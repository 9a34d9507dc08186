/*
 * On a click, fetches the CarrierRules instance and runs its carrier check, opens the Wi-Fi
 * calling settings screen from the application context with a fixed set of launch flags, and
 * finally hides the status view's action button.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.view.View;

import com.ixvolia.ello.carrier.CarrierRules;
import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;

final class StatusViewResetClickListener implements View.OnClickListener {
    final ServiceStatusView owner;

    StatusViewResetClickListener(ServiceStatusView statusView) {
        this.owner = statusView;
    }

    public final void onClick(View view) {
        CarrierRules.getInstance();
        CarrierRules.isCarrierSupported();
        Intent settingsIntent = new Intent(SmartChatApplication.getContext(),
                WiFiCallingSettingsScreen.class);
        settingsIntent.addFlags(872415232);
        SmartChatApplication.getContext().startActivity(settingsIntent);
        this.owner.actionButton.setVisibility(View.GONE);
    }
}
