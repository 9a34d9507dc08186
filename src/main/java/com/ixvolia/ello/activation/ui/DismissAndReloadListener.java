/*
 * Closes the host's unavailableDialog and then calls the host's startActivation, so the activation
 * flow runs again from this screen.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

final class DismissAndReloadListener implements View.OnClickListener {

    final ServiceActivationNumberVerification activity;

    DismissAndReloadListener(final ServiceActivationNumberVerification host) {
        activity = host;
    }

    @Override
    public void onClick(final View v) {
        activity.unavailableDialog.dismiss();
        activity.startActivation();
    }
}
