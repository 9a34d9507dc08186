package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * OnClickListener implementation that opens the browser.
 */
final class OpenWebsiteClickListener implements View.OnClickListener {
    /**
     * The handler for the activation.
     */
    final ServiceActivationEventHandler eventHandler;

    /**
     * Construct the listener.
     *
     * @param handler The activation handler.
     */
    OpenWebsiteClickListener(final ServiceActivationEventHandler handler) {
        eventHandler = handler;
    }

    @Override
    public final void onClick(final View v) {
        // The browser is launched first. After that the dialog is dismissed and activation is
        // reported as failed.
        Uri webPage = Uri.parse("http://www.google.com/");
        Intent browser2 = new Intent(Intent.ACTION_VIEW, webPage);
        eventHandler.activity.startActivity(browser2);
        eventHandler.activity.retryDialog.dismiss();
        ServiceActivationActivate.displayRetry(eventHandler.activity);
    }
}
