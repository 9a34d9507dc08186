/*
 * Click handler bound to a digit string that asks the call button fragment to play the DTMF tone
 * for those digits.
 */
package com.ixvolia.custom.samui;

import android.view.View;

final class PlayDtmfClickListener implements View.OnClickListener {

    final SS_CallButtonFragment fragment;
    final String digits;
    PlayDtmfClickListener(SS_CallButtonFragment fragment, String digits) {
        this.fragment = fragment;
        this.digits = digits;
    }
    @Override
    public final void onClick(View v) {
        fragment.playDtmfTone(digits);
    }
}
