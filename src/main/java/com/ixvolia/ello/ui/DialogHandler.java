/*
 * Shows or hides a single "downloading message" dialog in response to handler messages. A message
 * with what 2 builds and shows the dialog, what 1 dismisses it, and any other code is ignored.
 */
package com.ixvolia.ello.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.ixvolia.ello.R;

final class DialogHandler extends Handler {

    /**
     * Holds the one dialog this handler owns. It is replaced on each show and keeps its reference
     * after dismissal, so a later what 1 simply dismisses it again.
     */
    AlertDialog progressDialog = null;

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                break;
            case 2:
                // The sender must put the Context that the dialog is built on into msg.obj.
                Context context = (Context) msg.obj;
                AlertDialog.Builder builder = new AlertDialog.Builder(context, AlertDialog.THEME_HOLO_LIGHT);
                View view = LayoutInflater.from(builder.getContext()).inflate(R.layout.dialog_downloading_mms_layout, null, false);
                TextView messageText = (TextView) view.findViewById(R.id.textview_message);
                messageText.setText(R.string.downloading_message);
                builder.setView(view);
                // Dismissing any earlier dialog first means two show messages in a row leave only
                // one dialog on screen.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                progressDialog = builder.create();
                progressDialog.show();
                break;
            default:
                break;
        }
    }
}
