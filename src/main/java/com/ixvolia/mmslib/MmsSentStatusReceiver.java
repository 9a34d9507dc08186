package com.ixvolia.mmslib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.klinker.android.send_message.MmsSentReceiver;

/**
 * The smsmms library reports a finished send to the app's MmsSentReceiver. After the library has
 * filed the message as sent, the result goes out to the app as com.ixvolia.mmslib.MMS_SENT, or
 * MMS_ERROR with the result code.
 */
public class MmsSentStatusReceiver extends MmsSentReceiver {

    @Override
    public void onMessageStatusUpdated(Context context, Intent intent, int resultCode) {
        super.onMessageStatusUpdated(context, intent, resultCode);
        Intent status = new Intent(resultCode == Activity.RESULT_OK
            ? "com.ixvolia.mmslib.MMS_SENT" : "com.ixvolia.mmslib.MMS_ERROR");
        status.putExtra("com.ixvolia.mmslib.MMS_ERROR", resultCode);
        status.putExtra("com.ixvolia.mms.MSG_URI", intent.getStringExtra(EXTRA_CONTENT_URI));
        status.setPackage(context.getPackageName());
        context.sendBroadcast(status);
    }
}
