/*
 * Click handler bound to one number that asks the call button fragment to select the secondary
 * call for that number.
 */
package com.ixvolia.custom.samui;

import android.view.View;

final class SecondaryCallClickListener implements View.OnClickListener {

    final SS_CallButtonFragment fragment;
    final String number;

    SecondaryCallClickListener(SS_CallButtonFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public final void onClick(View v) {
        fragment.selectSecondaryCall(number);
    }
}
