package com.ixvolia.custom.samui;

import android.view.View;

import com.ixvolia.ello.incallui.SmsUtils;

/**
 * Opens a message to the ended call's number.
 */
final class SendSmsClickListener implements View.OnClickListener {
    final SS_CallButtonFragment fragment;
    final String number;

    SendSmsClickListener(SS_CallButtonFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public final void onClick(View v) {
        SmsUtils.sendMessage(number, null);
    }
}
