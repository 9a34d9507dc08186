/*
 * Click handler bound to one number that asks the call button fragment to swap the conference call
 * for that number.
 */
package com.ixvolia.custom.samui;

import android.view.View;

final class ConferenceSwapClickListener implements View.OnClickListener {

    final SS_CallButtonFragment fragment;
    final String number;

    ConferenceSwapClickListener(SS_CallButtonFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public final void onClick(View v) {
        fragment.swapConferenceCall(number);
    }
}
