/*
 * Main-thread handler that turns the result codes of the number verification flow into UI. The
 * codes are HTTP statuses (400, 401, 403, 404, 500, 503) and internal codes in the 1000s. Code
 * 1105 moves the flow on to handleActivation. A timeout or unauthorized result starts a new
 * ServiceActivationRequestTask while HttpUtil.headerNames still has entries. Every other listed
 * case first posts message 2 to the activity's stateHandler. Unless the activity is finishing or
 * saving state, most of those cases then store a one-button alert in unavailableDialog, whose
 * listener closes it later; code 1015 instead marks the app blacklisted and shuts it down.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.ixvolia.ello.ui.ConversationUiProvider;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.HttpUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

final class VerificationHandler
  extends Handler
{
  /**
   * Activity whose dialogs, flags, request task and stored settings this handler reads and
   * replaces; the dialog button listeners reach it through this field.
   */
  final ServiceActivationNumberVerification verification;
  
  VerificationHandler(ServiceActivationNumberVerification verification)
  {
    this.verification = verification;
  }
  
  @Override
  public final void handleMessage(Message message)
  {
    DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "serviceActivationEventHandler called : msg.what : " + message.what);
    Context context;
    // In pre-provisioning mode, dialogs use appContext when it is set. In that mode without
    // appContext, and in the default auto-provisioning mode, they use the activity itself.
    if (this.verification.persistenceStore.getString(ConfigKeys.PROVISIONING_MODE, "AUTO-PROVISIONING").equals("PRE-PROVISIONING"))
    {
      if (ServiceActivationNumberVerification.appContext != null) {
        context = ServiceActivationNumberVerification.appContext;
      } else {
        context = this.verification;
      }
    }
    else {
      context = this.verification;
    }
    // headerNames is kept only for timeout (1000) and unauthorized (401) results, which may retry
    // with it. Every other code, including 1105 and codes the switch does not list, clears it
    // before the switch runs.
    if ((message.what == 1000) || (message.what == 401))
    {
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Status is HttpTimeOut or HttpStatus.SC_UNAUTHORIZED.Need to Handle DnsIpAddresslist for request timeout");
    }
    else
    {
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Setting DnsIpAdressList to Null");
      HttpUtil.headerNames = null;
    }
    switch (message.what)
    {
    // Unlisted codes go to Handler's default handling, but by this point headerNames has already
    // been cleared.
    default: 
      super.handleMessage(message);
      return;
    case 1000: 
    case 401: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT_PHASE1 ");
      // A null or empty list leaves nothing to retry with, so the timeout is treated as a final
      // failure.
      if ((HttpUtil.headerNames == null) || (HttpUtil.headerNames.size() <= 0))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "DnsIpAddressList list is exhausted.Treating it as a timeout error");
        HttpUtil.headerNames = null;
        // Message 2 is posted before the finishing check, so it is sent even when no dialog is
        // built. Each error case below follows the same order.
        this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
        // This is set before the finishing check. ExhaustedRetryClickListener is what clears it,
        // when its button is pressed.
        this.verification.dialogsShowing = true;
        // No dialog is built while the activity is finishing or savingState is true. The same
        // guard appears in each error case below, and when it trips the method simply returns.
        if ((this.verification.isFinishing()) || (this.verification.savingState))
        {
          DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
          return;
        }
        // The message string is formatted with the result code, for example 1000 for a timeout or
        // 401 for unauthorized. Here the string is read from the activity, not from context.
        this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButtonAndMessage(context, this.verification.getString(2131558857, new Object[] { Integer.valueOf(message.what) }), new ExhaustedRetryClickListener(this), 2131558821, android.R.drawable.ic_dialog_alert));
        this.verification.unavailableDialog.show();
        return;
      }
      // Retry path: with entries still in headerNames, a new ServiceActivationRequestTask replaces
      // the stored one and is executed. No dialog is shown and no stateHandler message is sent.
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "Request TimeOut.Retry with another mDnsIpAddressList. mDnsIpAddressList.size(): " + HttpUtil.headerNames.size());
      this.verification.serviceActivationTask = this.verification.new ServiceActivationRequestTask(this.verification);
      if (this.verification.serviceActivationTask != null) {
        this.verification.serviceActivationTask.execute(new Void[0]);
      }
      // This uses break rather than return, but nothing follows the switch, so the effect is the
      // same.
      break;
    case 1105: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : INITIAL_CHECKS_DONE");
      // httpState is set to INITIALIZED before handleActivation is called, so that call already
      // sees the initialized state.
      this.verification.httpState = ServiceActivationNumberVerification.HttpState.INITIALIZED;
      this.verification.handleActivation();
      return;
    case 1014: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_SIM_CARD_NOT_PRESENT");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logInfo("SmartChat:ServiceActivationNumberVerification", "finish is in progress do not create dialog");
        return;
      }
      ServiceActivationNumberVerification owner = this.verification;
      ServiceActivationNumberVerification current = this.verification;
      ConversationUiProvider.getInstance();
      // The SIM error dialog uses SimCardErrorClickListener, which finishes the activity without
      // restarting activation.
      owner.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButton(context, 2131558830, new SimCardErrorClickListener(this), 2131558836, android.R.drawable.ic_dialog_alert, 2131558826));
      this.verification.unavailableDialog.show();
      return;
    case 1002: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_ICT_FAILED");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
        return;
      }
      // An ICT failure offers the wireless settings screen through
      // WirelessSettingsIctClickListener instead of restarting activation.
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButton(context, 2131558823, new WirelessSettingsIctClickListener(this), 2131558824, android.R.drawable.ic_dialog_alert, 2131558826));
      this.verification.unavailableDialog.show();
      return;
    case 1013: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_AIRPLANE_MODE_ON");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logInfo("SmartChat:ServiceActivationNumberVerification", "finish is in progress do not create dialog");
        return;
      }
      // Airplane mode opens the same settings screen, but through
      // WirelessSettingsErrorClickListener, which catches launch failures.
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButton(context, 2131558852, new WirelessSettingsErrorClickListener(this), 2131558853, android.R.drawable.ic_dialog_alert, 2131558826));
      this.verification.unavailableDialog.show();
      return;
    case 1103: 
    case 1102: 
      // Codes 1102 and 1103 share one fixed-text dialog whose listener restarts activation and
      // finishes the activity.
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_NOT_FOUND_PHASE1 | ERROR_HTTP_GET_ERROR_PHASE1");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
        return;
      }
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButton(context, 2131558856, new GetErrorDismissClickListener(this), 2131558845, android.R.drawable.ic_dialog_alert, 2131558826));
      this.verification.unavailableDialog.show();
      return;
    case 1012: 
    case 500: 
    case 503: 
    case 400: 
      // Codes 400, 500, 503 and 1012 share one dialog whose text is formatted with the actual
      // code; a 503, for example, is shown as 503.
      int statusCode = message.what;
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_REQUEST_PHASE1 :" + statusCode);
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
        return;
      }
      // This string is read through context, which may be appContext in pre-provisioning mode,
      // whereas the timeout branch reads it from the activity.
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButtonAndMessage(context, context.getString(2131558857, new Object[] { Integer.valueOf(statusCode) }), new HttpErrorDismissClickListener(this), 2131558821, android.R.drawable.ic_dialog_alert));
      this.verification.unavailableDialog.show();
      return;
    case 1015: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_BLACKLISTED");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
        return;
      }
      // The blacklisted flag is written through the configuration service before the app is
      // terminated, and no dialog is shown for this code.
      Engine.initMediaStack().getConfigurationService().putBooleanWithFlag(ConfigKeys.BLACKLISTED, true, true);
      com.ixvolia.ello.ui.AppUtils.terminateApp(context, false, false);
      // Both activation screens are told to finish by broadcast, and HandleBlackListActivity is
      // then started from the same context.
      ServiceActivationNumberVerification.broadcastFinish(context);
      ServiceActivationStart.broadcastFinish(context);
      context.startActivity(new Intent(context, HandleBlackListActivity.class));
      return;
    case 1003: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_ICT_CAPTIVE_PORTAL");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "finish is in progress do not create dialog");
        return;
      }
      // A captive-portal result gets its own fixed-text dialog, handled by
      // CaptivePortalClickListener.
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButton(context, 2131558859, new CaptivePortalClickListener(this), 2131558860, android.R.drawable.ic_dialog_alert, 2131558826));
      this.verification.unavailableDialog.show();
      return;
    case 403: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : SC_FORBIDDEN");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
        return;
      }
      // Status 403 gets a fixed-text dialog handled by DismissAndFinishListener, not one of the
      // restart listeners.
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButton(context, 2131558865, new DismissAndFinishListener(this), 2131558845, android.R.drawable.ic_dialog_alert, 2131558826));
      this.verification.unavailableDialog.show();
      return;
    case 404: 
      DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : SC_NOT_FOUND");
      this.verification.stateHandler.sendMessage(this.verification.stateHandler.obtainMessage(2));
      if ((this.verification.isFinishing()) || (this.verification.savingState))
      {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showICTFailedDialog finish is in progress do not create dialog");
        return;
      }
      // Status 404 uses the same formatted message string as the generic HTTP error case, but its
      // button is handled by NotFoundDismissClickListener.
      this.verification.unavailableDialog = ((AlertDialog)DialogFactory.getDialogWithPositiveButtonAndMessage(context, context.getString(2131558857, new Object[] { Integer.valueOf(message.what) }), new NotFoundDismissClickListener(this), 2131558845, android.R.drawable.ic_dialog_alert));
      this.verification.unavailableDialog.show();
      return;
    }
  }
}
