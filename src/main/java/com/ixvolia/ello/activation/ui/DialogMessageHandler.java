/*
 * Shows and dismisses simple dialogs that use the progress_dialog layout. The dialog shown depends
 * on msg.what. Codes 0, 2 and 3 build a dialog with a different title string; codes 1 and 4
 * dismiss it.
 */
package com.ixvolia.ello.activation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;

final class DialogMessageHandler extends Handler {
	/**
	 * Only the last dialog built is kept. Building a new one replaces the field without dismissing
	 * the old one, so a later dismiss closes only the newest.
	 */
	AlertDialog dialog = null;
	
	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
		// For codes 0, 2 and 3, msg.obj must be a Context, because it is cast before the builder
		// is created.
		case 0:
			Context context = (Context) msg.obj;
			DebugLog.logInfo("SmartChat:ServiceActivationStart", "isbutPressed false");
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context,AlertDialog.THEME_HOLO_LIGHT);
			LayoutInflater inflater = LayoutInflater.from(dialogBuilder.getContext());
			final View dialogView = inflater.inflate(R.layout.progress_dialog, null);
			TextView dialogTitle = (TextView) dialogView.findViewById(R.id.titles);
			dialogTitle.setText(R.string.phone_validation_failed);
			dialogBuilder.setView(dialogView);
			dialog = dialogBuilder.create();
			dialog.show();
			break;
		// Codes 1 and 4 do the same thing. They do nothing when no dialog has been built yet.
		case 1:
			if (dialog != null) {
				dialog.dismiss();
			}
			break;
		// Same build as code 0, but with the null-number error as the title.
		case 2:
			Context finalcontext = (Context) msg.obj;
			AlertDialog.Builder dialogBuilders = new AlertDialog.Builder(finalcontext,AlertDialog.THEME_HOLO_LIGHT);
			LayoutInflater inflaters = LayoutInflater.from(dialogBuilders.getContext());
			final View dialogViews = inflaters.inflate(R.layout.progress_dialog, null);
			TextView dialogTitles = (TextView) dialogViews.findViewById(R.id.titles);
			dialogTitles.setText(R.string.null_number_ACTIVATION_ERROR);
			dialogBuilders.setView(dialogViews);
			dialog = dialogBuilders.create();
			dialog.show();
			break;
		// Same build again, with the NOCLIR failure title.
		case 3:
			Context contextpanel = (Context) msg.obj;
			DebugLog.logInfo("SmartChat:ServiceActivationStart", "isbutPressed NOCLIR false");
			AlertDialog.Builder dialogBuilderpanel = new AlertDialog.Builder(contextpanel,AlertDialog.THEME_HOLO_LIGHT);
			LayoutInflater inflaterpanel = LayoutInflater.from(dialogBuilderpanel.getContext());
			final View dialogViewpanel = inflaterpanel.inflate(R.layout.progress_dialog, null);
			TextView dialogTitlepanel = (TextView) dialogViewpanel.findViewById(R.id.titles);
			dialogTitlepanel.setText(R.string.noclir_validation_failed);
			dialogBuilderpanel.setView(dialogViewpanel);
			dialog = dialogBuilderpanel.create();
			dialog.show();
			break;
		case 4:
			if (dialog != null) {
				dialog.dismiss();
			}
			// There is no default branch, so any other code is ignored.
			break;
		}
	}
	
}
