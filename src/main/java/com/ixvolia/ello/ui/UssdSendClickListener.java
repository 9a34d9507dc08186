/*
 * Sends the user's typed USSD reply on the active session. It hides the keyboard and stores the
 * text in activity.lastMessage. Given non-empty text, a non-zero ussdSessionId and a matching
 * AvSession, it closes the dialog, sends the text as USSD XML through sendInfo2 with the USSD
 * info-package headers, and asks the handler to show the progress bar. Empty text, a zero id or an
 * unknown session send nothing and leave the dialog open.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.selnevan.ello.ngn.sip.AvSession;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.debug.DebugLog;

import java.nio.ByteBuffer;

final class UssdSendClickListener implements View.OnClickListener {

	final SCTransparentActivity activity;

	UssdSendClickListener(final SCTransparentActivity sctransparentactivity) 
	{
		this.activity = sctransparentactivity;
	}

	@Override
	public void onClick(final View v) {
		/* Send the USSD response to the network */
		if (activity.ussdInputField != null) {
            final InputMethodManager imm = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(activity.ussdInputField
                        .getWindowToken(), 0);
            }

            // lastMessage is shared activity state and is overwritten on every press, even when
            // the text turns out empty and nothing is sent.
            activity.lastMessage = activity.ussdInputField.getText()
                    .toString();
            DebugLog.logDebug("SmartChat:SCTransparentActivity",
                    "onclick Ussd furtherInfo mUssdChoice:: "
                            + activity.lastMessage + " ussdSessionId: "
                            + activity.ussdSessionId);
            // A session id of 0 is treated as no session, so no lookup is attempted.
            if (activity.lastMessage != null
                    && !activity.lastMessage.isEmpty()
                    && activity.ussdSessionId != 0) {
                final AvSession avSession = AvSession
                        .getSessionById(activity.ussdSessionId);
                // With no session the press only logs; the dialog stays up and no progress message
                // is sent.
                if (avSession == null) {
                    DebugLog.logWarn("SmartChat:SCTransparentActivity",
                            "sendListener onclick avSession is Null ");
                } else {
                    if (activity.dialog != null) {
                        activity.dialog.dismiss();
                    } /* End if : dialog is Displayed or Not */
                    /* Create xml for the user input */
                    final byte[] bytes = AppUtils.formUssdXml(activity.lastMessage).getBytes();
                    // The direct buffer is sized exactly to the encoded XML; getBytes() uses the
                    // platform default charset.
                    final ByteBuffer buffer = ByteBuffer.allocateDirect(bytes.length);
                    buffer.put(bytes);
                    // Recv-Info is added with an empty value, and Info-Package names g.3gpp.ussd
                    // to go with the USSD XML content type passed to sendInfo2.
                    avSession.addHeader("Recv-Info", "");
                    avSession.addHeader("Info-Package", "g.3gpp.ussd");
                    // The result is only logged, and the progress message below is sent whether or
                    // not sendInfo2 reports success.
                    final boolean ret = avSession
                            .sendInfo2(buffer, "application/vnd.3gpp.ussd+xml");
                    DebugLog.logDebug("SmartChat:SCTransparentActivity",
                            "sendListener onclick sendInfoResult: " + ret);
                    // Message 1 makes UssdProgressHandler show the USSD progress dialog.
                    activity.handler.sendMessage(activity.handler
                            .obtainMessage(1));
                }

            }
        }
	}
}
