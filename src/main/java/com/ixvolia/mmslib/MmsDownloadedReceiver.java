package com.ixvolia.mmslib;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.klinker.android.send_message.MmsReceivedReceiver;

/**
 * The smsmms library hands a downloaded MMS, already stored in the phone's MMS store, to the
 * app's MmsReceivedReceiver. It goes out to the app as com.ixvolia.mmslib.MMS_RECEIVED with the
 * message URI, and a failed download as MMS_ERROR.
 */
public class MmsDownloadedReceiver extends MmsReceivedReceiver {

    @Override
    public void onMessageReceived(Context context, Uri messageUri) {
        Intent received = new Intent("com.ixvolia.mmslib.MMS_RECEIVED");
        received.putExtra("com.ixvolia.mms.MSG_URI", messageUri.toString());
        received.setPackage(context.getPackageName());
        context.sendBroadcast(received);
    }

    @Override
    public void onError(Context context, String error) {
        Intent failed = new Intent("com.ixvolia.mmslib.MMS_ERROR");
        failed.setPackage(context.getPackageName());
        context.sendBroadcast(failed);
    }
}
