package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Captive-portal dialog button of the number request: a plain HTTP page is opened so the portal
 * can show its login, then the dialog is dismissed.
 */
final class CaptivePortalClickListener implements View.OnClickListener {
    final VerificationHandler handler;

    CaptivePortalClickListener(VerificationHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        handler.verification.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/")));
        handler.verification.unavailableDialog.dismiss();
    }
}
