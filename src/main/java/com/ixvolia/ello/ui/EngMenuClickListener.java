package com.ixvolia.ello.ui;

import android.view.View;

/**
 * Asks for the engineering-menu password.
 */
final class EngMenuClickListener implements View.OnClickListener {
    final AboutView aboutView;

    EngMenuClickListener(AboutView view) {
        this.aboutView = view;
    }

    @Override
    public final void onClick(View view) {
        AboutView.showInputDialog(aboutView);
    }
}
