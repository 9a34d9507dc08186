package com.ixvolia.ello.activation.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.ixvolia.ello.ui.UiHelper;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.config.ConfigKeys;

/**
 * Result handler of the alternate-number request: msg.what is the code that
 * ServiceActivationRequestTask returned. 1105 goes on to activation; every error takes the
 * progress dialog down and shows its dialog in screen.noServiceDialog.
 */
final class AltNoHolder extends Handler {

    final ServiceActivationAltNo screen;

    AltNoHolder(ServiceActivationAltNo screen) {
        this.screen = screen;
    }

    @Override
    public final void handleMessage(Message msg) {
        DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "serviceActivationEventHandler called : msg.what : " + msg.what);
        if (msg.what == 1105) {
            screen.httpState = ServiceActivationAltNo.HttpState.INITIALIZED;
            screen.handleActivation2();
            return;
        }
        screen.uiHandler.sendMessage(screen.uiHandler.obtainMessage(2));
        if (screen.isFinishing() || screen.instanceStateSaved) {
            DebugLog.logDebug("SmartChat:ServiceActivationAltNo", "finish is in progress do not create dialog");
            return;
        }
        switch (msg.what) {
            case 1001:
                show(2131558852, new DismissFinishClickListener(this), 2131558853);
                break;
            case 1005:
                show(2131558830, new DismissFinishClickListener(this), 2131558836);
                break;
            case 1002:
                show(2131558823, new DismissResetFinishClickListener(this), 2131558824);
                break;
            case 1004:
                show(2131558859, new DismissResetFinishAltClickListener(this), 2131558860);
                break;
            case 1102:
            case 1103:
                show(2131558856, new HttpNotFoundDismissClickListener(this), 2131558845);
                break;
            case 404:
                showCode(msg.what, new HttpNotFoundDismissAltClickListener(this), 2131558845);
                break;
            case 403:
                show(2131558865, new DismissResetFinishThirdClickListener(this), 2131558845);
                break;
            case 1015:
                Engine.initMediaStack().getConfigurationService().putBooleanWithFlag(ConfigKeys.BLACKLISTED, true, true);
                com.ixvolia.ello.ui.AppUtils.terminateApp(screen, false, false);
                ServiceActivationAltNo.sendFinishBroadcast(screen);
                ServiceActivationStart.broadcastFinish(screen);
                screen.startActivity(new Intent(screen, HandleBlackListActivity.class));
                break;
            case 400:
            case 401:
            case 500:
            case 503:
            case 1000:
            case 1012:
                showCode(msg.what, new DismissResetFinishThirdClickListener(this), 2131558821);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }

    private void show(int message, View.OnClickListener listener, int title) {
        screen.noServiceDialog = (android.app.AlertDialog) DialogFactory.getDialogWithPositiveButton(screen,
                message, listener, title, android.R.drawable.ic_dialog_alert, 2131558826);
        screen.noServiceDialog.show();
    }

    private void showCode(int code, View.OnClickListener listener, int title) {
        screen.noServiceDialog = (android.app.AlertDialog) DialogFactory.getDialogWithPositiveButtonAndMessage(screen,
                screen.getString(2131558857, Integer.valueOf(code)), listener, title, android.R.drawable.ic_dialog_alert);
        screen.noServiceDialog.show();
    }
}
