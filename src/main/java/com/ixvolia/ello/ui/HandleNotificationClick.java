package com.ixvolia.ello.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.ixvolia.ello.R;
import com.ixvolia.ello.activation.ui.ServiceActivationStart;
import com.ixvolia.ello.ui.dialog.DialogFactory;
import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ui.util.AppLibRegistry;

/**
 * Shows the token-expired dialog. The positive button resets activation and opens activation,
 * while cancelling closes this activity.
 */
public class HandleNotificationClick extends Activity implements
		DialogInterface.OnCancelListener, View.OnClickListener {

	private AlertDialog dialog;

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		DebugLog.logInfo("SmartChat:HandleNotificationClick", "Inside cancel dialog");
		// Assigned in onCreate before this listener is registered.
		dialog.dismiss();
		finish();
	}

	@Override
	public void onClick(View v) {
		DebugLog.logInfo("SmartChat:HandleNotificationClick", "Inside onclick dialog");
		dialog.dismiss();

        AppUtils.terminateApp(this, false, false);

        // The engine is started only if it is not already running. The warning is logged when it
        // was already running.
        if (!Engine.initMediaStack().isStarted()) {
			Engine.initMediaStack().start();
		} else {
			DebugLog.logWarn("SmartChat:HandleNotificationClick", "Failed to start engine..");
		}
		
		Intent intent = new Intent(HandleNotificationClick.this, ServiceActivationStart.class);
		// This activity is not finished here; only onCancel finishes it.
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        DebugLog.logInfo("SmartChat:HandleNotificationClick", "Enter onCreate of HandleNotificationClick");
        DebugLog.logInfo("SmartChat:HandleNotificationClick", "Your token value expired. Now, instead of going to CLV/ServiceActivationStart screen, you will need to re-activate again");

        AppLibRegistry.getAppHost();
        dialog = (AlertDialog) DialogFactory.getDialogWithPositiveButton(
				HandleNotificationClick.this, R.string.token_issue_message, this, R.string.token_issue_title,
				android.R.drawable.ic_dialog_alert, R.string.act_ok);
		dialog.show();
		// A touch outside does not cancel, but Back still cancels and reaches onCancel.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(HandleNotificationClick.this);

	}
}
