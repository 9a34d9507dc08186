/*
 * On a click, starts the Wi-Fi calling settings screen through the application context, using the
 * same fixed launch flags as the reset listener, then hides the status view's action button.
 */
package com.ixvolia.ello.Screens;

import android.content.Intent;
import android.view.View;

import com.ixvolia.ello.ui.SmartChatApplication;
import com.ixvolia.ello.ui.WiFiCallingSettingsScreen;

final class StatusViewSettingsClickListener implements View.OnClickListener {
    final ServiceStatusView owner;

    StatusViewSettingsClickListener(ServiceStatusView statusView) {
        this.owner = statusView;
    }

    public final void onClick(View view) {
        Intent settingsIntent = new Intent(SmartChatApplication.getContext(), WiFiCallingSettingsScreen.class);
        settingsIntent.addFlags(872415232);
        SmartChatApplication.getContext().startActivity(settingsIntent);
        // Hiding happens only after startActivity returns.
        this.owner.actionButton.setVisibility(View.GONE);
    }
}
