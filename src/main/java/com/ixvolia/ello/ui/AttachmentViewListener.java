/*
 * Opens a message attachment in an external viewer when its row is clicked. The item's photoUri
 * and note must both be non-null, and note is passed as the MIME type. A message of type 7 is
 * viewed through a content URI built from the item's threadId; any other type is viewed through
 * photoUri itself. The intent is matched against installed activities so that a fixed set of
 * gallery packages can be targeted directly. A short toast is shown when no activity can take the
 * intent.
 */
package com.ixvolia.ello.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.provider.SmartChatContract.LongChatContract;

import java.util.Iterator;
import java.util.List;

/**
 * Built per row, holding the adapter that supplies the launching context and the item whose
 * attachment it opens.
 */
final class AttachmentViewListener implements View.OnClickListener {
    final GroupConversationDetailAdapter adapter;
    final ContactDetails item;

    AttachmentViewListener(GroupConversationDetailAdapter adapter, ContactDetails item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public final void onClick(View v) {
        // Both values are needed because setDataAndType takes the URI and the type together; with
        // either one missing, the click is only logged.
        if (item.photoUri != null && item.note != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri dataUri;
            String attachmentType;

            if (item.messageType == 7) {
                DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                        "ACTION_VIEW conversationDetailItem.eventId" + item.threadId);
                LongChatContract longChatContract = null;
                // The thread id is appended as a last path segment, so threadId 42 gives the
                // contract's base URI followed by /42.
                dataUri = Uri.withAppendedPath(longChatContract.uri, item.threadId + "");
                DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "ACTION_VIEW dataUri : dataUri : " + dataUri);
                attachmentType = item.note;
                intent.setDataAndType(dataUri, attachmentType);
                // These flags pass access to the URI to whichever activity handles the intent, so
                // a viewer without its own permission on the URI can still open it.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter", "dataUri = " + dataUri + " attachmentType = " + attachmentType);
            } else {
                DebugLog.logInfo("SmartChat:GroupConversationDetailAdapter", "attachmentUri = " + item.photoUri + " attachmentType = " + item.note);
                dataUri = item.photoUri;
                attachmentType = item.note;
                intent.setDataAndType(dataUri, attachmentType);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            PackageManager packageManager = SmartChatApplication.getContext().getPackageManager();
            // Flags 0 applies no extra filtering to the matches. An empty list skips the loop and
            // leaves the intent implicit, so the system picks the handler.
            List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(intent, 0);
            Iterator<ResolveInfo> resolveInfoIterator = resolveInfos.iterator();

            // Prefer a known gallery app when one can handle the attachment
            while (resolveInfoIterator.hasNext()) {
                ResolveInfo resolveInfo = resolveInfoIterator.next();
                ActivityInfo activityInfo = resolveInfo.activityInfo;

                DebugLog.logDebug("SmartChat:GroupConversationDetailAdapter",
                        "activityInfo.packageName : " + activityInfo.packageName + " activityInfo.name : " + activityInfo.name);

                if (activityInfo != null) {
                    if (activityInfo.packageName != null && activityInfo.name != null &&
                            (activityInfo.packageName.equalsIgnoreCase("com.google.android.gallery3d") ||
                                    activityInfo.packageName.equalsIgnoreCase("com.android.gallery3d") ||
                                    activityInfo.packageName.equalsIgnoreCase("com.htc.album") ||
                                    activityInfo.packageName.equalsIgnoreCase("com.cooliris.media") ||
                                    activityInfo.packageName.equalsIgnoreCase("com.sec.android.gallery3d") ||
                                    activityInfo.packageName.equalsIgnoreCase("com.intel.android.gallery.media"))) {
                        // Each match overwrites the explicit component, so when several listed
                        // packages resolve, the one that comes last in the resolve list is used.
                        intent.setClassName(activityInfo.packageName, activityInfo.name);
                    }
                }
            }
            try {
                // startActivity throws ActivityNotFoundException when nothing handles this URI and
                // type, and the catch turns that into a short toast instead of a crash.
                adapter.getContext().startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                DebugLog.logError("SmartChat:GroupConversationDetailAdapter", "Could not view image : " + ex.toString());
                Toast.makeText(adapter.getContext(), adapter.getContext().getText(2131559030), Toast.LENGTH_SHORT).show();
            }
        } else {
            DebugLog.logWarn("SmartChat:GroupConversationDetailAdapter", "attachmentUri and attachmentType is NULL. Do not handle Onclick event");
        }
    }
}
