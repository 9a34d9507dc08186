package com.ixvolia.custom.samui;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the dialer with the ended call's number, to call back.
 */
final class CallBackClickListener implements View.OnClickListener {
    final SS_CallButtonFragment fragment;
    final String number;

    CallBackClickListener(SS_CallButtonFragment fragment, String number) {
        this.fragment = fragment;
        this.number = number;
    }

    @Override
    public final void onClick(View v) {
        fragment.startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", number, null)));
    }
}
