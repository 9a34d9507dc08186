/*
 * On each broadcast, requests a garbage collection and then posts a SipReceiver, holding this
 * receiver, the intent and the context, to the main looper.
 */
package com.ixvolia.ello.incallui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

final class GcReceiver extends BroadcastReceiver {
    final TelephoneService service;
    GcReceiver(TelephoneService service) {
        this.service=service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        Runtime.getRuntime().gc();    
        final Handler mHandler = new Handler(context.getMainLooper());
        mHandler.post(new SipReceiver(this, intent, context));
    }
}
