/*
 * Click handler that hides the respond-message panel for a call and switches the action label back
 * to its show icon and text.
 */
package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.android.incallui.AudioModeController;
import com.ixvolia.android.incallui.R;

final class HideRespondMessageClickListener implements View.OnClickListener {

    final SS_CallCardFragment fragment;
    final int state;
    final int callId;

    HideRespondMessageClickListener(SS_CallCardFragment fragment, int state, int callId) {
        this.fragment = fragment;
        this.state = state;
        this.callId = callId;
    }
    @Override
    public final void onClick(View v) {
        // Acts only when the state captured at creation is 7, which is the state in which the card
        // fragment installs this listener.
        if (state == 7) {

            AudioModeController.getInstance().setMessageShown(callId, false);
            fragment.actionText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_show_respond_message, 0, 0,
                    0);
            fragment.actionText.setText(R.string.show_respond_message);
        }
    }
}
