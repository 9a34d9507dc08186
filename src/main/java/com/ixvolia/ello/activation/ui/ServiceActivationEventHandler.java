/*
 * Receives activation progress and result codes as messages and turns each into UI work on the
 * ServiceActivationActivate it holds: ticking the SMS progress bar, completing activation, or
 * building an error dialog. Every dialog built here is stored in activity.retryDialog, the field
 * that the click listeners dismiss, so a listener acts on whatever dialog is stored there when it
 * is clicked. Every dialog-building case first checks isFinishing and stateSaved and skips the
 * dialog when either is true. The listeners then send the user to the retry display, rerun
 * activation, restart from ServiceActivationStart, open a browser or wireless settings, or simply
 * close the dialog.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;

import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Handles service activation events and shows the matching error dialogs.
 */
final class ServiceActivationEventHandler extends Handler {
    /**
     * The activity whose progress bar, handlers, flags and retryDialog field every case reads or
     * writes; the listeners and StoreApnDataTask reach it through this field.
     */
    final ServiceActivationActivate activity;

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so this must
     * be built on a thread that has a Looper, and all messages, including dialog creation, run on
     * that thread.
     */
    ServiceActivationEventHandler(ServiceActivationActivate activation) {
        activity = activation;
    }

    @Override
    public final void handleMessage(Message msg) {
        DebugLog.logDebug("SmartChat:ServiceActivationActivate", (new StringBuilder()).append("serviceActivationEventHandler called : msg.what : ").append(msg.what).toString());
        switch (msg.what) {
        // One tick of the SMS wait: while progress is at most max, add 1, redraw and post another
        // message 5 to timerHandler one second later, so a bar with max 60 moves about one step
        // per second. Case 1109 removes pending 5 messages to cut the loop; a null progressBar
        // skips the tick and posts nothing, which also ends it.
        case 5:
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : UPDATE_PROGRESS_DIALOG_MT_SMS_IN_PROGRESS");
            if (activity.progressBar != null) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", (new StringBuilder()).append("current progress = ").append(activity.progressBar.getProgress()).append(" mProgressBar.getMax(): ").append(activity.progressBar.getMax()).toString());
                if (activity.progressBar.getProgress() <= activity.progressBar.getMax()) {
                    activity.progressBar.incrementProgressBy(1);
                    activity.progressBar.invalidate();
                    activity.timerHandler.sendMessageDelayed(activity.timerHandler.obtainMessage(5), 1000L);
                }
            }
            break;
        // Success path, run in this order: media stack and analytics are notified, registration
        // rules and persistence are updated, and the task is cleared before the welcome screen
        // starts and the finish broadcast goes out. The remembered access point list is written
        // last, on a background thread.
        case 1001:
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ACTIVATION_COMPLETED");
            Engine.initMediaStack().onActivated();
            // The call type read here is both logged and passed to AnalyticsUtil.onStartUp.
            int networkType = NetworkService.getNetworkCallType();
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", (new StringBuilder()).append("connNetType ").append(networkType).toString());
            AnalyticsUtil.onStartUp(networkType);
            RegistrationRulesUtil.onActivationCompleted();
            ServiceActivationActivate.updatePersistence();
            ServiceActivationActivate.clearTask(activity);
            ServiceActivationNumberVerification.broadcastFinish(activity);
            com.ixvolia.ello.ui.AppUtils.storeAppVersion(activity);
            ServiceActivationActivate.startWelcomeScreen(activity);
            ServiceActivationActivate.sendFinishBroadcast(activity);
            (new StoreApnDataTask(this)).execute(new Void[0]);
            break;
        case 1003:
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_ICT_CAPTIVE_PORTAL");
            // Skip the dialog when the activity is finishing or has saved its state; retryDialog
            // then keeps whatever it held before.
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "ERROR_ICT_CAPTIVE_PORTAL, finish is in progress do not create dialog");
                break;
            }
            // Its click opens a web page in a browser, then dismisses this dialog and calls
            // displayRetry.
            OpenWebsiteClickListener openWebsiteClickListener = new OpenWebsiteClickListener(this);
            activity.retryDialog = (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                    2131558859, openWebsiteClickListener,
                    2131558860, android.R.drawable.ic_dialog_alert, 2131558872);
            activity.retryDialog.show();
            break;
        case 1008: {
            DebugLog.logInfo("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_INVALID_ACCESS_CODE");
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logInfo("SmartChat:ServiceActivationActivate", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                break;
            }
            // This listener only dismisses the dialog and calls displayRetry; nothing reruns
            // activation from here.
            AccessCodeRetryClickListener accessCodeRetryClickListener = new AccessCodeRetryClickListener(this);
            activity.retryDialog =
                (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                                                                       2131558874, accessCodeRetryClickListener,
                                                                       2131558845,
                                                                       android.R.drawable.ic_dialog_alert, 2131558872);
            activity.retryDialog.show();
        }
        break;
        case 1002: {
            DebugLog.logInfo("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_ICT_FAILED");
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logInfo("SmartChat:ServiceActivationActivate", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                break;
            }
            // The first button opens wireless settings through startActivityForResult with request
            // code 100 and then calls displayRetry; the second button only dismisses.
            RetryWirelessSettingsClickListener wirelessClickListener =
                new RetryWirelessSettingsClickListener(this);
            DismissClickListener dismissClickListener =
                  new DismissClickListener(this);

            // Unlike the other cases, title and message are resolved to strings here and the
            // factory gets two listeners instead of one.
            activity.retryDialog = (AlertDialog)DialogFactory.dialogWithTwoButtons(activity,
                                            activity.getString(2131558824),
                                            activity.getString(2131558823),
                                            wirelessClickListener,
                                            dismissClickListener);
            activity.retryDialog.show();
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "ERROR_ICT_FAILED::alertDialog");
        }
        break;

        case 1107:
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : MT_SMS_RECEIVED ");
            // Progress is filled to max before MtSmsReceivedTask starts; the task is an inner
            // class of the activity, so it is created through the activity instance.
            activity.progressBar.setProgress(activity.progressBar.getMax());
            (activity.new MtSmsReceivedTask()).execute(new Void[0]);
            break;
        case 1109: {
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : MT_SMS_TIMER_EXPIRED");
            // The static flag is cleared first, so a later 1109 does nothing; removing pending
            // message 5 stops the progress loop before displayRetry runs.
            if (ServiceActivationActivate.mtSmsTimerActive) {
                ServiceActivationActivate.mtSmsTimerActive = false;
                activity.timerHandler.removeMessages(5);
                ServiceActivationActivate.displayRetry(activity);
            }
            break;
        }
        case 1004: {
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
            // Message 2 goes to uiHandler before the finishing check, so it is sent even when no
            // dialog is built; cases 1005, 1006 and 1007 do the same.
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "showAuthorizationFailed, finish is in progress do not create dialog");
                break;
            }
            // Its retry reruns activation in place through onActivationButtonClick instead of
            // going back to an earlier screen.
            ActivationRetryClickListener activationRetryClickListener = new ActivationRetryClickListener(this);
            activity.retryDialog =
                (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                        2131558873, activationRetryClickListener,
                        2131558845,
                        android.R.drawable.ic_dialog_alert,
                        2131558872);
            activity.retryDialog.show();
            break;
        }
        case 1005: {
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "showHttpRequestTimeout, finish is in progress do not create dialog");
                break;
            }
            // On a timeout the only button closes the dialog; no retry or restart is started.
            CloseDialogClickListener closeDialogClickListener = new CloseDialogClickListener(this);
            activity.retryDialog =
                (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                                                       2131558879, closeDialogClickListener,
                                                       2131558845,
                                                       android.R.drawable.ic_dialog_alert,
                                                       2131558872);
            activity.retryDialog.show();
            break;
        }
        // Both codes share one dialog whose button reruns onActivationButtonClick, the same action
        // as case 1004 with a different message.
        case 1006:
        case 1007: {
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
            activity.uiHandler.sendMessage(activity.uiHandler.obtainMessage(2));
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "showHttpRequestTimeout, finish is in progress do not create dialog");
                break;
            }
            ActivationReattemptClickListener activationReattemptClickListener = new ActivationReattemptClickListener(this);
            activity.retryDialog =
                (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                                                       2131558856, activationReattemptClickListener,
                                                       2131558845,
                                                       android.R.drawable.ic_dialog_alert,
                                                       2131558872);
            activity.retryDialog.show();
            break;
        }
        case 1010:
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_HTTP_VALIDATE_ERROR");
            // Cases 1010 to 1012 mark the retry dialog as shown before the finishing check, so onStop
            // dismisses whatever dialog follows.
            ServiceActivationActivate.markRetryDialogShown(activity);
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                break;
            }
            // Its retry clears the task and starts ServiceActivationStart, restarting activation
            // from the beginning.
            ValidateErrorRetryClickListener validateErrorRetryClickListener = new ValidateErrorRetryClickListener(this);
            // The message string is formatted with activity.activationErrCode, boxed as an
            // Integer, so the user sees the numeric error code.
            activity.retryDialog =
                (AlertDialog)DialogFactory.dialogWithCancelButton(activity, validateErrorRetryClickListener,
                                                 activity.getString(2131558868, Integer.valueOf(activity.activationErrCode)));
            activity.retryDialog.show();
            break;

        case 1011: {
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE");
            ServiceActivationActivate.markRetryDialogShown(activity);
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                break;
            }
            // Retry here also clears the task and starts ServiceActivationStart instead of
            // rerunning activation in place.
            ServiceUnavailableClickListener serviceUnavailableClickListener = new ServiceUnavailableClickListener(this);
            activity.retryDialog =
                (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                        2131558862, serviceUnavailableClickListener,
                        2131558855,
                        android.R.drawable.ic_dialog_alert,
                        2131558872);
            activity.retryDialog.show();
            break;
        }
        case 1012: {
            DebugLog.logDebug("SmartChat:ServiceActivationActivate", "handleMessage : ERROR_NETWORK_AUTHENTICATION");
            ServiceActivationActivate.markRetryDialogShown(activity);
            if (activity.isFinishing() || activity.stateSaved) {
                DebugLog.logDebug("SmartChat:ServiceActivationActivate", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
                break;
            }
            // Same restart route as 1011: clearTask, then ServiceActivationStart, with the current
            // activity left open.
            NetworkAuthRetryClickListener networkAuthRetryClickListener = new NetworkAuthRetryClickListener(this);
            activity.retryDialog =
                (AlertDialog)DialogFactory.getDialogWithPositiveButton(activity,
                                                       2131558863, networkAuthRetryClickListener,
                                                       2131558845,
                                                       android.R.drawable.ic_dialog_alert,
                                                       2131558872);
            activity.retryDialog.show();
            break;
        }
        default:
            // Handler's own handleMessage does nothing, so codes with no case here, such as 1009,
            // are ignored.
            super.handleMessage(msg);
            break;
        }
    }
}
