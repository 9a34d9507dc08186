/*
 * Handles the click on the about dialog's password prompt. The typed text decides whether the
 * engineering menu opens, and the dialog is then dismissed.
 */
package com.ixvolia.ello.ui;

import android.view.View;
import android.widget.EditText;

import com.selnevan.ello.debug.DebugLog;

final class PasswordClickListener implements View.OnClickListener {

    final AboutView aboutView;
    final EditText passwordField;

    PasswordClickListener(AboutView object, EditText editText) {
        super();
        this.aboutView = object;
        this.passwordField = editText;
    }

    @Override
    public final void onClick(View view) {
        // With a null field nothing happens, and the dialog is not cancelled either.
        if (passwordField != null) {
            // The text is read at click time, so whatever the field holds at that moment is
            // compared.
            final String password = passwordField.getText().toString();
            // Only an exact, case-sensitive match opens the engineering menu. The dialog is cancelled
            // either way.
            if (password.equals("engmenu")) {
                AboutView.startEngMenu(aboutView);
            } else {
                DebugLog.logInfo("SmartChat:AboutView", "Incorrect password entered");
            }
            aboutView.aboutDialog.cancel();
        }
    }
}
