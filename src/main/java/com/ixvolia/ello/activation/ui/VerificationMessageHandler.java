/*
 * Turns result codes from activation, carried in Message.what, into UI reactions on the host
 * verification activity. Code 1001 completes activation: it initialises MMS, reports the network
 * type to analytics, updates rules and persistence, clears the task, stores the app version,
 * broadcasts finish and re-enables retry. Each error code instead shows one dialog, kept in the
 * host's unavailableDialog so the listener classes built here can dismiss it. Three HTTP error
 * paths first send message 2 to the host's stateHandler.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ixvolia.ello.R;
import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.cache.NetworkService;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

/**
 * Implements the eventhandler for Serviceactivation.
 */
final class VerificationMessageHandler extends Handler {

    /**
     * Host whose unavailableDialog, dialogsShowing, savingState, stateHandler and retryCount
     * fields are read and written here; the listeners reach the host through this field.
     */
    final ServiceActivationNumberVerification activity;

    VerificationMessageHandler(final ServiceActivationNumberVerification host) {
        // The no-argument Handler constructor binds to the looper of the creating thread, so
        // messages are handled on that thread, which must have a looper.
        super();
        activity = host;
    }

    @Override
    public void handleMessage(final Message msg) {
        DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "serviceActivationEventHandler called : msg.what : " + msg.what);
        switch (msg.what) {
            case 1001:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ACTIVATION_COMPLETED");
                Engine.initMediaStack().initMms();

                // Read once and passed to AnalyticsUtil.onStartUp, so the startup event records
                // the connection in use when activation completes.
                final int connNetType = NetworkService.getNetworkCallType();
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "connNetType " + connNetType);
                AnalyticsUtil.onStartUp(connNetType);

                RegistrationRulesUtil.onActivationCompleted();
                ServiceActivationNumberVerification.updatePersistence();
                // The task is cleared and the version stored before broadcastFinish, so both are
                // done by the time the broadcast goes out.
                ServiceActivationNumberVerification.clearTask(activity);
                com.ixvolia.ello.ui.AppUtils.storeAppVersion(activity);
                ServiceActivationNumberVerification.broadcastFinish(activity);
                ServiceActivationNumberVerification.enableRetry(activity);
                break;
            // Both codes share one dialog, logged as network authentication and invalid access
            // code; its button restarts phase two.
            case 1008:
            case 1012:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_NETWORK_AUTHENTICATION || ERROR_INVALID_ACCESS_CODE");
                showAccessCodeErrorDialog();
                break;
            case 1002:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_ICT_FAILED");
                showWifiErrorDialog();
                break;
            case 1003:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_ICT_CAPTIVE_PORTAL");
                showCaptivePortalErrorDialog();
                break;
            case 1004:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_AUTHORIZATION_FAILED");
                // Message 2 goes to the state handler before the dialog method runs, so it is sent
                // even if the host is finishing and no dialog appears; codes 1005, 1006 and 1007
                // do the same.
                activity.stateHandler.sendMessage(activity.stateHandler.obtainMessage(2));
                showAuthorizationFailed();
                break;
            // 1006 and 1007, logged as get error and not found, share the connection-error dialog.
            case 1006:
                /* Fall through */
            case 1007:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_GET_ERROR | ERROR_HTTP_NOT_FOUND");
                activity.stateHandler.sendMessage(activity.stateHandler.obtainMessage(2));
                showHttpRequestError();
                break;
            case 1005:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_REQUEST_TIMEOUT");
                activity.stateHandler.sendMessage(activity.stateHandler.obtainMessage(2));
                showHttpRequestTimeout();
                break;
            case 1010:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_HTTP_VALIDATE_ERROR");
                // Raised here and lowered again by ValidateDismissListener when the validate
                // dialog is dismissed.
                activity.dialogsShowing = true;
                showValidateErrorDialog();
                break;

            case 1011:
                DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "handleMessage : ERROR_SC_SERVICE_UNAVAILABLE");
                activity.dialogsShowing = true;
                showServiceUnavailableDialog();
                break;
            default:
                // Unknown codes go to the base Handler, whose handleMessage does nothing by
                // default.
                super.handleMessage(msg);
                break;
        }
    }

    private void showCaptivePortalErrorDialog() {
        // Like every show method here, it only logs while the host is finishing or saving state,
        // so unavailableDialog keeps what it held before.
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "ERROR_ICT_CAPTIVE_PORTAL, finish is in progress do not create dialog");
        }
        else {
            // OpenWebsiteListener opens a web page, dismisses this dialog and restarts phase two.
            final View.OnClickListener checkWifiListener = new OpenWebsiteListener(this);

            // The cast requires DialogFactory to return an AlertDialog here; any other Dialog type
            // throws ClassCastException.
            activity.unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, R.string.common_wireless_login,
                    checkWifiListener, R.string.connection_check, android.R.drawable.ic_dialog_alert, R.string.smartchat_error_title);
            activity.unavailableDialog.show();
        }
    }

    private void showServiceUnavailableDialog() {

        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
        }
        else {
            // Retry restarts from ServiceActivationStart rather than from this screen.
            final View.OnClickListener retryListener = new ServiceUnavailableRetryListener(this);
            activity.unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, R.string.registration_service_unavailable,
                    retryListener, R.string.msg_retry, android.R.drawable.ic_dialog_alert, R.string.smartchat_error_title);
            activity.unavailableDialog.show();

        }

    }

    private void showValidateErrorDialog() {
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
        }
        else {
            final View.OnClickListener retryListener = new ValidateRetryListener(this);
            // The message text is formatted with the host's current retryCount.
            activity.unavailableDialog = (AlertDialog) DialogFactory.dialogWithCancelButton(activity, retryListener, activity.getString(
                    R.string.registration_resubmetting, activity.retryCount));
            activity.unavailableDialog.show();
            // Attached after show(). ValidateRetryListener removes it before its own dismiss, so
            // only other ways of closing the dialog re-enable retry.
            activity.unavailableDialog.setOnDismissListener(new ValidateDismissListener(this));
        }
    }

    private void showHttpRequestTimeout() {
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showHttpRequestTimeout, finish is in progress do not create dialog");
        }
        else {
            final View.OnClickListener timeoutListener = new TimeoutDismissListener(this);
            // A dialog still showing is closed first, so replacing the field does not leave the
            // earlier dialog on screen.
            if (activity.unavailableDialog != null && activity.unavailableDialog.isShowing()) {
                activity.unavailableDialog.dismiss();
            }
            activity.unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, 2131558879,
                    timeoutListener, R.string.msg_alert, android.R.drawable.ic_dialog_alert, R.string.smartchat_error_title);
            activity.unavailableDialog.show();
        }
    }

    private void showHttpRequestError() {
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showHttpRequestTimeout, finish is in progress do not create dialog");
        }
        else {
            // Same layout as the timeout dialog, but a dialog already showing is not closed first;
            // the button only dismisses.
            final View.OnClickListener httpErrorListener = new HttpErrorDismissListener(this);
            activity.unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, R.string.registration_connection_error,
                    httpErrorListener, R.string.msg_alert, android.R.drawable.ic_dialog_alert, R.string.smartchat_error_title);
            activity.unavailableDialog.show();
        }
    }

    private void showAuthorizationFailed() {
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showAuthorizationFailed, finish is in progress do not create dialog");
        }
        else {
            // The button only dismisses; the state handler was already told in handleMessage.
            final View.OnClickListener authorizationListener = new AuthorizationDismissListener(this);
            activity.unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, R.string.registration_unauthorize_error,
                    authorizationListener, R.string.msg_alert, android.R.drawable.ic_dialog_alert, R.string.smartchat_error_title);
            activity.unavailableDialog.show();
        }
    }

    private void showAccessCodeErrorDialog() {
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
        }
        else {
            final View.OnClickListener retryListener = new DismissAndRetryListener(this);
            activity.unavailableDialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(activity, R.string.registration_invalid_accesscode,
                    retryListener, R.string.msg_alert, android.R.drawable.ic_dialog_alert, R.string.smartchat_error_title);
            activity.unavailableDialog.show();
        }
    }

    private void showWifiErrorDialog() {
        if (activity.isFinishing() || activity.savingState) {
            DebugLog.logDebug("SmartChat:ServiceActivationNumberVerification", "showAccessCodeErrorDialog, finish is in progress do not create dialog");
        }
        else {
            // The first button opens wireless settings and restarts phase two; the second only
            // dismisses.
            final View.OnClickListener openWifiListener = new OpenWirelessSettingsListener(this);
            final View.OnClickListener dismissListener = new DismissDialogListener(this);
            activity.unavailableDialog = (AlertDialog) DialogFactory.dialogWithTwoButtons(activity,
                    activity.getString(R.string.registration_wifi_disconnected), activity.getString(R.string.pref_network_connect_mobile),
                    openWifiListener, dismissListener);
            activity.unavailableDialog.show();
        }
    }
}
