/*
 * Routes broadcast intents from the MMS library, choosing a branch by the action string, to
 * message-status updates, cellular MMS analytics counts, remote-test reports, unread-message
 * notifications and registration-rule callbacks. handleMmsIntent is the single entry point and
 * keeps no state between calls; each branch reads what it needs from the intent extras and from
 * static helpers. For received and downloaded messages it turns the message URI into a row id,
 * looks up the other parties and checks whether that conversation is the visible one, which
 * decides what notification work runs.
 */
package com.selnevan.ello.mms;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.selnevan.ello.Engine;
import com.selnevan.ello.activation.ConfigPullOnVersion;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.analytics.AnalyticsUtil;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.remotetester.RemoteTestUtil;
import com.selnevan.ello.remotetester.TestResponseSender;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

import java.util.LinkedHashSet;

public final class MmsIntentUtils
{
  public static void handleMmsIntent(Context context, Intent intent)
  {
    DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "Enter receiveMMSLibIntent  intent : " + intent);
    // Actions that match no branch below are ignored.
    String action = intent.getAction();
    if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS"))
    {
      // Every status update here passes null as the first argument and tags the event as MMS; only
      // the status word changes between branches.
      ThreadResolver.notifyMessageStatus(null, "sending", "MMS");
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_SAVED"))
    {
      // Saved messages need no handling.
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_SENT"))
    {
      ThreadResolver.notifyMessageStatus(null, "sent", "MMS");
      // Sent messages are counted as mobile-originated (MO); received ones further down count as
      // MT.
      AnalyticsUtil.countCellularMms(AnalyticsUtil.MessageDirection.MO);
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "Analytical Sent MMS over cellular is Updated");
      // The remote-test report goes out only while a remote test runs, after the status and
      // analytics updates.
      if (RemoteTestUtil.isRemoteTestInProgress())
        TestResponseSender.notifyMmsStatus("success");
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_ERROR"))
    {
      ThreadResolver.notifyMessageStatus(null, "error", "MMS");
      // Only the error codes 1520 and 5510 lead to the message id being logged; the extra defaults
      // to 0 when absent, which matches neither.
      if ((intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0) == 1520) || (intent.getIntExtra("com.ixvolia.mmslib.MMS_ERROR", 0) == 5510))
      {
        String msgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
        if (msgId != null)
          DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "received MMS_ERROR msgId : " + msgId);
      }
      // Any MMS_ERROR, whatever its code, is reported as an upload failure to a running remote
      // test.
      if (RemoteTestUtil.isRemoteTestInProgress())
        TestResponseSender.notifyMmsStatus("upload failure");
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED"))
    {
      ThreadResolver.notifyMessageStatus(null, "received", "MMS");
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "Analytical Recieved MMS over cellular is Updated");
      // Without a URI only the MT analytics count at the end of this branch runs.
      String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "msgUri : " + msgUri);
      if (msgUri != null)
      {
        // ContentUris.parseId reads the trailing numeric path segment, so a URI ending in /42
        // gives 42.
        long messageId = ContentUris.parseId(Uri.parse(msgUri));
        // The own number comes from NgnAppInfo.appName, falling back to
        // AppUtils.getSelfNumberWithoutCc() when that is null, and is handed to getRecipients with
        // the id.
        String selfNumber = NgnAppInfo.appName;
        if (selfNumber == null)
          selfNumber = AppUtils.getSelfNumberWithoutCc();
        DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "selfNumber : " + selfNumber);
        LinkedHashSet<NgnPhoneNumber> recipients = ThreadResolver.getRecipients((int) messageId, context, 2, selfNumber);
        boolean isFromActiveCdv;
        // With exactly one recipient the visibility check uses that number; with any other count
        // it resolves the thread id from the message id and checks the visible group thread.
        if (recipients.size() == 1)
          isFromActiveCdv = AppUtils.isNumberFromVisibleCdv(recipients.iterator().next().getNumber());
        else
          isFromActiveCdv = AppUtils.isVisibleGroupThread(ThreadResolver.getThreadId("" + messageId));
        DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "isNumberFromActiveCdv : " + isFromActiveCdv);
        // The reported sender is the first recipient in the set's insertion order.
        if (RemoteTestUtil.isRemoteTestInProgress())
          TestResponseSender.notifyRecvMms(recipients.iterator().next().getNumber(), "MT MMS");
        // The unread notification is refreshed only when the message is not for the visible
        // conversation; its first flag follows SHOW_UNREAD_MSG_NOTIFICATION, which defaults to
        // true when unset.
        if (!isFromActiveCdv)
        {
          if (Engine.getInstance().getConfigurationService().getBoolean(ConfigKeys.SHOW_UNREAD_MSG_NOTIFICATION, true))
            ThreadResolver.refreshUnreadNotification(true, true, true);
          else
            ThreadResolver.refreshUnreadNotification(false, true, true);
        }
      }
      // Counted even when no URI came with the intent.
      AnalyticsUtil.countCellularMms(AnalyticsUtil.MessageDirection.MT);
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED"))
    {
      ThreadResolver.notifyMessageStatus(null, "downloaded", "MMS");
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "com.ixvolia.mmslib.MMS_DOWNLOADED");
      String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "msgUri : " + msgUri);
      if (msgUri != null)
      {
        long messageId = ContentUris.parseId(Uri.parse(msgUri));
        String selfNumber = NgnAppInfo.appName;
        if (selfNumber == null)
          selfNumber = AppUtils.getSelfNumberWithoutCc();
        DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "selfNumber : " + selfNumber);
        LinkedHashSet<NgnPhoneNumber> recipients = ThreadResolver.getRecipients((int) messageId, context, 2, selfNumber);
        // threadId is resolved only on the multi-recipient path; the single-recipient path sets it
        // to -1.
        int threadId;
        boolean isFromActiveCdv;
        if (recipients.size() == 1)
        {
          isFromActiveCdv = AppUtils.isNumberFromVisibleCdv(recipients.iterator().next().getNumber());
          threadId = -1;
        }
        else
        {
          threadId = ThreadResolver.getThreadId("" + messageId);
          isFromActiveCdv = AppUtils.isVisibleGroupThread(threadId);
        }
        DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "isNumberFromActiveCdv : " + isFromActiveCdv);
        if (RemoteTestUtil.isRemoteTestInProgress())
          TestResponseSender.notifyRecvMms(recipients.iterator().next().getNumber(), "MT MMS");
        // Unlike MMS_RECEIVED, a download for the visible conversation still triggers
        // sendNotification with all three flags true.
        if (!isFromActiveCdv)
        {
          if (Engine.getInstance().getConfigurationService().getBoolean(ConfigKeys.SHOW_UNREAD_MSG_NOTIFICATION, true))
            ThreadResolver.refreshUnreadNotification(true, true, true);
          else
            ThreadResolver.refreshUnreadNotification(false, true, true);
        }
        else
        {
          ThreadResolver.sendNotification(true, true, true);
        }
      }
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS"))
    {
      String msgId = intent.getStringExtra("com.ixvolia.mms.MSG_ID");
      if (msgId != null)
        DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "received MMS_DOWNLOAD_PROGRESS msgId : " + msgId);
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_STARTED"))
    {
      // Only logs; nothing else runs for this action.
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", "com.ixvolia.mmslib.MMS_CONNECTION_STARTED... Stop MMS Download timer");
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_ENDED"))
    {
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", action + "... Restart Registration");
      // Both ENDED and FAILED rebroadcast a bare MMS_ERROR intent through the app context, so a
      // handler reading its error-code extra gets the default.
      Intent errorIntent = new Intent("com.ixvolia.mmslib.MMS_ERROR");
      NgnAppInfo.getContext().sendBroadcast(errorIntent);
      ThreadResolver.notifyMessageStatus(null, "ended", "MMS");
      // onMMSProcessingEnded runs last, after the broadcast and status update, on both the ended
      // and failed paths.
      RegistrationRulesUtil.onMMSProcessingEnded();
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_FAILED"))
    {
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", action + "... Restart Registration");
      Intent errorIntent = new Intent("com.ixvolia.mmslib.MMS_ERROR");
      NgnAppInfo.getContext().sendBroadcast(errorIntent);
      ThreadResolver.notifyMessageStatus(null, "error", "MMS");
      if (RemoteTestUtil.isRemoteTestInProgress())
        TestResponseSender.notifyMmsStatus("APN setup failure");
      RegistrationRulesUtil.onMMSProcessingEnded();
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_CONNECTION_CONTINUED"))
    {
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", action + "... continue");
      // A continued connection only tells the registration rules that processing goes on; no
      // status update or broadcast is sent.
      RegistrationRulesUtil.onMMSProcessContinuing();
    }
    else if (action.equals("com.ixvolia.mmslib.MMS_AUTH_ERROR"))
    {
      DebugLog.logInfo("SmartChat:MMSLibIntentUtils", action + "... trigger config pull");
      // An authentication error is handed to the config-pull singleton; nothing else changes here.
      ConfigPullOnVersion.getInstance().onMmsAuthenticationError();
    }
  }
}
