/*
 * Click handler that shows the respond-message panel for a call and switches the action label to
 * its hide icon and text.
 */
package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.android.incallui.AudioModeController;
import com.ixvolia.android.incallui.InCallActivity;
import com.ixvolia.android.incallui.R;

final class ShowRespondMessageClickListener implements View.OnClickListener {

    final SS_CallCardFragment fragment;
    final int state;
    final int callId;
    ShowRespondMessageClickListener(SS_CallCardFragment fragment, int state, int callId) {
        this.fragment = fragment;
        this.state = state;
        this.callId = callId;
    }
    @Override
    public final void onClick(View v) {
        // Acts only when the captured state is not 7 and the in-call activity is not locked; the
        // cast requires the card fragment to be hosted by an InCallActivity.
        if (state != 7 && !((InCallActivity) fragment.getActivity()).isLocked()) {
            AudioModeController.getInstance().setMessageShown(callId, true);
            fragment.actionText.setCompoundDrawablesWithIntrinsicBounds(
                    R.drawable.ic_hide_respond_message, 0, 0, 0);
            fragment.actionText
                    .setText(R.string.hide_respond_message);
        }
    }
}
