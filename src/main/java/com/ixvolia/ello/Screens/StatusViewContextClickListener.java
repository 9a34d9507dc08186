/*
 * On a click in the status view, asks the user to make the app the default SMS app if it is not
 * one already, then hides the view's action button either way.
 */
package com.ixvolia.ello.Screens;

import android.content.Context;
import android.view.View;

import com.selnevan.ello.ui.util.AppUtils;

final class StatusViewContextClickListener implements View.OnClickListener {
    final ServiceStatusView statusView;
    final Context context;

    StatusViewContextClickListener(ServiceStatusView statusView, Context context) {
        this.statusView = statusView;
        this.context = context;
    }

    public final void onClick(View view) {
        if(!AppUtils.isDefaultSmsApp2()) {
            AppUtils.promptDefaultSmsApp();
        }

        this.statusView.actionButton.setVisibility(View.GONE);
    }
}
