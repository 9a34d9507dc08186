/*
 * After dismissing the verification's unavailableDialog, it has ConfigPullOnVersion restart
 * activation, and only then finishes the verification activity held by the VerificationHandler.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;

import com.selnevan.ello.activation.ConfigPullOnVersion;

/**
 * Button listener that dismisses the dialog and finishes the host activity.
 */
final class DismissAndFinishListener implements View.OnClickListener {

    final VerificationHandler host;

    DismissAndFinishListener(final VerificationHandler host) {
        this.host = host;
    }

    @Override
    public void onClick(final View v) {
        host.verification.unavailableDialog.dismiss();
        ConfigPullOnVersion.getInstance();
        ConfigPullOnVersion.restartActivation();
        host.verification.finish();
    }
}
