/*
 * Checks the typed phone number when Continue is clicked and picks the next screen. It sets the
 * input controller's activity flag, hides the soft keyboard and reads msisdnInput. A non-empty
 * number that AppUtils accepts goes to the number confirmation dialog if a country is known;
 * otherwise an error dialog is shown, closed by DismissContinueDialogListener. Any other input
 * only gets a short toast.
 */
package com.ixvolia.ello.activation.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.PhoneNumberParser;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

final class ContinueButtonListener implements View.OnClickListener {

    final ServiceActivationNumberVerification activity;

    final ConversationUiProvider inputController;

    ContinueButtonListener(final ServiceActivationNumberVerification host, final ConversationUiProvider inputController) {
        activity = host;
        this.inputController = inputController;
    }

    @Override
    public void onClick(final View v) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "mContinueButton : onClick");
        inputController.setActivityFlag(activity, true);
        final InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(activity.msisdnInput.getApplicationWindowToken(), 0);
        final AppUtils appUtils = new AppUtils();
        final int index = activity.getSelectedCountryIndex();
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", " mEditTextPhoneNumber : " + activity.msisdnInput.getText().toString());

        if (activity.msisdnInput != null && activity.msisdnInput.getText() != null && !activity.msisdnInput.getText().toString().equals("")
                && AppUtils.isPhoneNumber(activity.msisdnInput.getText().toString())) {
            final int parseCountryIndex = PhoneNumberParser.parseCountryIndex(activity.msisdnInput.getText().toString());

            // A country is known if the host's selected index is non-zero or a country code is
            // found in the number itself; the code treats a negative parse result as none found.
            // For example, index 0 with a parse result of -1 leads to the error dialog.
            if (index != 0 || parseCountryIndex >= 0) {
                ServiceActivationNumberVerification.showNumberConfirmDialog(activity);
            }
            else {
                /*
                 * Country not selected & country code not in number
                 */

                final View.OnClickListener dismissDialogListener = new DismissContinueDialogListener(this);

                // Stored in the host's dialog field so DismissContinueDialogListener can close it
                // later through this listener's activity field.
                activity.dialog = DialogFactory.getDialogWithPositiveButton(activity, R.string.smartchat_country_not_selected,
                        dismissDialogListener, 0, 0, 2131558826);
                activity.dialog.show();
            }

        }
        else {

            // Reached for empty text or text that AppUtils.isPhoneNumber rejects; no dialog
            // follows, so the user stays on the screen.
            final Toast toastIncorrectNumber =
                    Toast.makeText(activity, activity.getString(R.string.registration_service_activation_enter_valid_number), Toast.LENGTH_SHORT);
            toastIncorrectNumber.show();

        }
    }
}
