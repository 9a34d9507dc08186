/*
 * Wraps the static default SMS app check in the Runnable interface, so it can be passed to any
 * code that runs Runnables.
 */
package com.ixvolia.ello.ui;

/**
 * Runnable wrapper around the static DefaultSMSAppPromoScreenActivity.handleDefaultAppCheck.
 */
final class DefaultSMSAppPromoRunnable implements Runnable {

    final DefaultSMSAppPromoScreenActivity activity;

    DefaultSMSAppPromoRunnable(DefaultSMSAppPromoScreenActivity parentActivity) {
        activity = parentActivity;
    }

    @Override
    public final void run() {
        DefaultSMSAppPromoScreenActivity.handleDefaultAppCheck();
    }

}
