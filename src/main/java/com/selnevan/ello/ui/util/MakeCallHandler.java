/*
 * Handles the make-call messages that AvCallManager.makeCall2 posts to this main-looper handler
 * about 100 ms after creating the session; code 1 carries the AvSession in msg.obj.
 */
package com.selnevan.ello.ui.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.sip.AvSession;

final class MakeCallHandler
  extends Handler
{
  MakeCallHandler(Looper looper)
  {
    super(looper);
  }
  
  @Override
  public final void handleMessage(Message msg)
  {
    AvSession avSession = null;
    DebugLog.logDebug(AvCallManager.TAG, "mMakeCallHandler called : msg.what : " + msg.what);
    switch (msg.what)
    {
    case 1: 
      DebugLog.logInfo(AvCallManager.TAG, "handleMessage : MAKE_CALL");
      avSession = (AvSession)msg.obj;
      if (avSession != null)
      {
        // The remote URI and audio route stored by makeCall2 are read back here; a null obj only
        // logs a warning.
        avSession.makeCall(avSession.getRemotePartyUri(),avSession.getAudioRoute());
      }
      else
      {
        DebugLog.logWarn(AvCallManager.TAG, "avSession == null");
      }
      break;
    default: 
      super.handleMessage(msg);
    }
  }
}
