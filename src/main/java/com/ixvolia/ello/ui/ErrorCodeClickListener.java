package com.ixvolia.ello.ui;

import android.content.Intent;
import android.view.View;

import com.ixvolia.ello.Screens.ServiceStatusView;

/**
 * Opens the service status view, which names the registration state and its error.
 */
final class ErrorCodeClickListener implements View.OnClickListener {
    final AboutView aboutView;

    ErrorCodeClickListener(AboutView view) {
        this.aboutView = view;
    }

    @Override
    public final void onClick(View view) {
        aboutView.startActivity(new Intent(aboutView, ServiceStatusView.class));
    }
}
