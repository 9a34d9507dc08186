/*
 * Handles the send button on the alternate-number activation screen. It first sets the activity
 * flag and hides the keyboard. It then validates the typed number and either shows a blocking
 * dialog or moves on to the number confirmation dialog. An empty entry, or text that AppUtils does
 * not accept as a phone number, stops with a toast. A number that PhoneNumberParser rejects with a
 * negative result, while the country spinner is on its first entry, gets a one-button dialog
 * stored in pendingDialog, which SendDialogDismissListener closes.
 */
package com.ixvolia.ello.activation.ui;

import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.activation.PhoneNumberParser;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppUtils;

final class ActivationSendClickListener implements View.OnClickListener
{
  final ServiceActivationAltNo activity;
  final ConversationUiProvider listener;
  
  ActivationSendClickListener(ServiceActivationAltNo activity, ConversationUiProvider provider)
  {
    this.activity = activity;
    this.listener = provider;
  }
  
  @Override
  public final void onClick(View view)
  {
    this.listener.setActivityFlag(this.activity, true);
    ((InputMethodManager)this.activity.getSystemService("input_method")).hideSoftInputFromWindow(this.activity.msisdn.getApplicationWindowToken(), 0);
    new AppUtils();
    int selectedPosition = this.activity.countrySpinner.getSelectedItemPosition();
    
    DebugLog.logDebug("SmartChat:ServiceActivationAltNo", " mEditTextPhoneNumber : " + this.activity.msisdn.getText().toString());
    if ((this.activity.msisdn == null) || (this.activity.msisdn.getText() == null) || (this.activity.msisdn.getText().toString().equals("")) || (!AppUtils.isPhoneNumber(this.activity.msisdn.getText().toString())))
    {
      Toast.makeText(this.activity, this.activity.getString(2131558828), 0).show();
      return;
    }
    int numberType = PhoneNumberParser.parse(this.activity.msisdn.getText().toString());
    // Both conditions must hold: with any other country selected, a negative parse result still
    // goes on to the confirmation dialog.
    if ((selectedPosition == 0) && (numberType < 0))
    {
      this.activity.pendingDialog = DialogFactory.getDialogWithPositiveButton(this.activity, 2131558847, new SendDialogDismissListener(this), 0, 0, 2131558826);
      this.activity.pendingDialog.show();
      return;
    }
    // Reached for every number that passed validation and was not stopped by the first-entry parse
    // check above.
    ServiceActivationAltNo.showNumberConfirmationDialog(this.activity);
  }
}
