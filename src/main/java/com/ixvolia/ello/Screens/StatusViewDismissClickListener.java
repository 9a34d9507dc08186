/*
 * Restarts registration on a click and then hides the status view's action button; the restart is
 * requested before the button is hidden.
 */
package com.ixvolia.ello.Screens;

import android.view.View;

import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class StatusViewDismissClickListener implements View.OnClickListener {
    final ServiceStatusView owner;

    StatusViewDismissClickListener(ServiceStatusView statusView) {
        this.owner = statusView;
    }

    public final void onClick(View view) {
        RegistrationRulesUtil.restartRegistration2();
        this.owner.actionButton.setVisibility(View.GONE);
    }
}
