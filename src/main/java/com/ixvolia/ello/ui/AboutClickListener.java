/*
 * Starts the AboutView activity from the SettingsScreen it holds when a dialog button is clicked,
 * whichever button it is.
 */
package com.ixvolia.ello.ui;

import android.content.DialogInterface;
import android.content.Intent;

/**
 * Click listener that opens the about screen.
 */
final class AboutClickListener implements DialogInterface.OnClickListener{

    final SettingsScreen settingsScreen;

    AboutClickListener(SettingsScreen sscreen) {
        this.settingsScreen = sscreen;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The settings screen is the Context for this explicit intent, so AboutView opens on top
        // of it.
        Intent intent = new Intent(settingsScreen, AboutView.class);
        settingsScreen.startActivity(intent);
    }
}
