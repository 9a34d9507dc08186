/*
 * Runnable that handles one MMS library broadcast for the conversation screen owned by a
 * ContextBroadcastReceiver. It returns at once if the activity has finished, then branches on the
 * intent action. Send progress updates that message's progress, and saved or sent only log the id.
 * An error shows a toast for three codes and resets downloading rows in the MMS provider. A
 * received or downloaded message triggers a delayed refresh when its recipients belong to the
 * visible conversation.
 */
package com.ixvolia.ello.ui;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.LinkedHashSet;

final class MmsStatusTask implements Runnable {
    final ContextBroadcastReceiver owner;
    final Intent intent;
    final Context context;

    MmsStatusTask(ContextBroadcastReceiver owner, Intent intent,
                    Context context) {
        this.owner = owner;
        this.intent = intent;
        this.context = context;
    }

    public final void run() {
        DebugLog.logInfo("SmartChat:BaseFragment",
                "mMMSUpdateReceiver : onReceive Enter; isActivityFinished : "
                        + owner.fragment.activityFinished);
        // This is checked inside run, so a task queued before the activity finished still does
        // nothing.
        if (owner.fragment.activityFinished) {
            DebugLog.logInfo("SmartChat:BaseFragment",
                    "mMMSUpdateReceiver : out of loop :: isActivityFinished : "
                            + owner.fragment.activityFinished);
            return;
        }

        String action = intent.getAction();
        DebugLog.logDebug("SmartChat:BaseFragment",
                "mMMSUpdateReceiver onReceive : action : " + action);
        if (action.equals("com.ixvolia.mmslib.MMS_SEND_PROGRESS")) {
            String mmsMsgId = intent
                    .getStringExtra("com.ixvolia.mms.MSG_ID");
            /* update status as per msgId */
            DebugLog.logDebug("SmartChat:BaseFragment",
                    "mMMSUpdateReceiver onReceive : mmsMsgId : " + mmsMsgId);
            // The id extra is parsed as a decimal int. Ids of zero or below are logged and not
            // passed to updateMmsProgress.
            int msgId = Integer.parseInt(mmsMsgId);
            if (msgId > 0) {
                owner.fragment.updateMmsProgress(msgId);
            } else {
                DebugLog.logDebug("SmartChat:BaseFragment",
                        "Ignoring INTENT_MMS_SEND_PROGRESS as msgId is "
                                + msgId);
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_SAVED")) {
            String mmsMsgId = intent
                    .getStringExtra("com.ixvolia.mms.MSG_ID");
            // The saved and sent actions have no effect beyond the log, whether or not the id is
            // present.
            if (mmsMsgId != null && !mmsMsgId.isEmpty()) {
                DebugLog.logDebug("SmartChat:BaseFragment",
                        "MSG_SAVED mmsMsgId : " + mmsMsgId);
            } else {
                DebugLog.logDebug("SmartChat:BaseFragment",
                        " MSG_SAVED mmsMsgId is null or empty");
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_SENT")) {
            String mmsMsgId = intent
                    .getStringExtra("com.ixvolia.mms.MSG_ID");
            if (mmsMsgId != null && !mmsMsgId.isEmpty()) {
                DebugLog.logDebug("SmartChat:BaseFragment",
                        "INTENT_MMS_SENT mmsMsgId : " + mmsMsgId);
            } else {
                DebugLog.logDebug("SmartChat:BaseFragment",
                        "INTENT_MMS_SENT mmsMsgId is null or empty");
            }

        } else if (action.equals("com.ixvolia.mmslib.MMS_ERROR")) {
            DebugLog.logDebug("SmartChat:BaseFragment",
                    "MMS Error MMSLibWrapper.INTENT_MMS_ERROR");
            // The error code defaults to 0 when absent. That matches no branch, so no toast
            // appears, but the status reset below still runs.
            int mError = intent.getIntExtra(
                    "com.ixvolia.mmslib.ERROR_CODE", 0);
            // Each known code shows its own string resource in a long toast, built from
            // NgnAppInfo's context and SmartChatApplication's resources rather than from the
            // activity.
            if (mError == 5310) {
                Toast.makeText(NgnAppInfo.getContext(),
                        SmartChatApplication.getInstance().getResources()
                                .getString(2131559025), Toast.LENGTH_LONG)
                        .show();

            } else if (mError == 1520) {
                DebugLog.logDebug("SmartChat:BaseFragment",
                        "Here in MMSC_NOT_REACHABLE uri = "
                                + intent.getStringExtra("com.ixvolia.mms.MSG_URI"));

                Toast.makeText(NgnAppInfo.getContext(),
                        SmartChatApplication.getInstance().getResources()
                                .getString(2131559028), Toast.LENGTH_LONG)
                        .show();

            } else if (mError == 5510) {
                Toast.makeText(NgnAppInfo.getContext(),
                        SmartChatApplication.getInstance().getResources()
                                .getString(2131559027), Toast.LENGTH_LONG)
                        .show();

            }
            // The update covers every notification still downloading (st 0x81, as
            // MmsDownloadClickListener marks it), not only the message that failed.
            ContentValues values = new ContentValues();
            values.put("st", 0x80);

            // Notifications still downloading are marked as not downloaded (st 0x80)
            int res = NgnAppInfo.getContext().getContentResolver().update(Uri.parse("content://mms/"), values
                    , "st = ? "
                    , new String[]{"" + 0x81});
            // res is the number of rows changed, and 0 when no notification was downloading.
            DebugLog.logDebug("SmartChat:BaseFragment", "MMS Error MMSLibWrapper.INTENT_MMS_ERROR conversationDetailItem.status updating result=>" + res);

        } else if (action.equals("com.ixvolia.mmslib.MMS_RECEIVED")
                                    || action.equals("com.ixvolia.mmslib.MMS_DOWNLOADED")) {
            String msgUri = intent.getStringExtra("com.ixvolia.mms.MSG_URI");
            DebugLog.logInfo("SmartChat:BaseFragment", "msgUri : " + msgUri);
            // Without a message URI, the refresh check below is skipped entirely.
            if(msgUri != null)  {
                // The last path segment of the message URI is the message id, narrowed to int for
                // the resolver; the thread is read from that message's row.
                long msgId = ContentUris.parseId(Uri.parse(msgUri));
                // NgnAppInfo.appName is used as the self number when set, with AppUtils' number
                // without country code as the fallback. The resolver receives it together with the
                // message id.
                String selfNumber = NgnAppInfo.appName;
                if(selfNumber == null)  {
                    selfNumber = AppUtils.getSelfNumberWithoutCc();
                }
                DebugLog.logInfo("SmartChat:BaseFragment", "selfNumber : " + selfNumber);
                LinkedHashSet<NgnPhoneNumber> resolvedNumbers = ThreadResolver.resolveRecipients((int)msgId, context, 2, selfNumber);
                boolean isNumberFromActiveCdv;
                // With exactly one resolved recipient, that number is checked against the visible
                // conversation. With zero or several, the thread id is looked up from the message
                // id and all the thread's numbers are checked for an active conversation.
                if(resolvedNumbers.size() == 1) {
                    isNumberFromActiveCdv = AppUtils.isNumberFromVisibleCdv(resolvedNumbers.iterator().next().getNumber());
                }
                else    {
                    isNumberFromActiveCdv = AppUtils.hasActiveCdvNumber(ThreadResolver.getThreadNumbers(ThreadResolver.getThreadId(msgId+"")+""));
                }
                DebugLog.logInfo("SmartChat:BaseFragment", "isNumberFromActiveCdv : " + isNumberFromActiveCdv);
                // Only a match posts message 10 to refreshHandler after 2000 ms. Messages for
                // other conversations change nothing here.
                if (isNumberFromActiveCdv)  {
                    owner.fragment.refreshHandler.sendEmptyMessageDelayed(10, 2000L);
                }
            }
        } else if (action.equals("com.ixvolia.mmslib.MMS_DOWNLOAD_PROGRESS")) {
            // download progress is not handled
        }
    }
}
