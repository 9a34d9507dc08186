/*
 * Button of the captive-portal error dialog. It opens a fixed web address with an ACTION_VIEW
 * intent, dismisses the host's unavailableDialog and then starts phase two of the engine again.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

final class OpenWebsiteListener implements View.OnClickListener {

    final VerificationMessageHandler handler;

    OpenWebsiteListener(final VerificationMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public void onClick(final View v) {
        final Uri uri = Uri.parse("http://www.google.com/");
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        handler.activity.startActivity(intent);
        handler.activity.unavailableDialog.dismiss();
        ServiceActivationNumberVerification.startPhase2Engine(handler.activity);
    }
}
