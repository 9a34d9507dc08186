/*
 * Opens a conversation item's attachment in an external viewer when its view is clicked. onClick
 * builds an ACTION_VIEW intent from the item's fields and grants the receiver read and write
 * access to the data URI. It then asks the package manager which activities can handle the intent.
 * If one of them belongs to a fixed list of gallery packages, the intent is pinned to that
 * activity; otherwise the system resolves it. When no activity can take the intent, an error is
 * logged and a short toast is shown instead of a crash.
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

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.provider.SmartChatContract;
import com.selnevan.ello.ngn.model.ContactDetails;

import java.util.List;

final class AttachmentOpenListener implements View.OnClickListener {

    /**
     * Supplies the Context used to start the viewer and to show the failure toast.
     */
    final ConversationAdapter adapter;
    /**
     * Item whose fields feed the intent: note becomes the MIME type, and threadId or photoUri
     * becomes the data.
     */
    final ContactDetails item;

    AttachmentOpenListener(ConversationAdapter l_adapter, ContactDetails l_item) {
        adapter = l_adapter;
        item = l_item;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // When messageType is 7, the data is a content URI built from the thread id rather than
        // the item's photoUri.
        if (item.messageType == 7) {
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "ACTION_VIEW conversationDetailItem.eventId" + item.threadId);
            // Appends the thread id as a path segment, so threadId 42 gives the contract URI
            // followed by "/42".
            Uri dataUri = Uri.withAppendedPath(SmartChatContract.LongChatContract.uri,item.threadId + "");
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","ACTION_VIEW dataUri : dataUri : " + dataUri);
            intent.setDataAndType(dataUri, item.note);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "dataUri = " + dataUri + " attachmentType = " + item.note);
        } else {
            String attachmentType = item.note;
            // Folds any casing of the vCard type, such as "TEXT/X-VCARD", to lower case, because
            // MIME matching for intents on Android is case-sensitive.
            if ("text/x-vcard".equalsIgnoreCase(attachmentType)) {
                attachmentType = "text/x-vcard";
            }
            Uri attachmentUri = item.photoUri;
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter", "attachmentUri = " + attachmentUri + " attachmentType = " + attachmentType);
            intent.setDataAndType(attachmentUri, attachmentType);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }

        PackageManager pm = SmartChatApplication.getContext().getPackageManager();
        // Flags 0 adds no extra filtering. The list is empty when nothing handles this data and
        // type, and the intent then stays implicit.
        List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);

        for (ResolveInfo info : apps) {
            ActivityInfo activityInfo = info.activityInfo;
            DebugLog.logDebug("SmartChat:ConversationDetailAdapter","activityInfo.packageName : "
                    + activityInfo.packageName + " activityInfo.name : " + activityInfo.name);
            // When several listed gallery apps resolve, each match overwrites the previous
            // setClassName, so the last one in query order is used.
            if ((activityInfo != null && activityInfo.packageName != null && activityInfo.name != null) &&
                    ((activityInfo.packageName.equalsIgnoreCase("com.google.android.gallery3d")) ||
                            (activityInfo.packageName.equalsIgnoreCase("com.android.gallery3d")) ||
                            (activityInfo.packageName.equalsIgnoreCase("com.htc.album")) ||
                            (activityInfo.packageName.equalsIgnoreCase("com.cooliris.media")) ||
                            (activityInfo.packageName.equalsIgnoreCase("com.sec.android.gallery3d")) ||
                            (activityInfo.packageName.equalsIgnoreCase("com.intel.android.gallery.media")))) {
                intent.setClassName(activityInfo.packageName, activityInfo.name);
            }
        }

        try {
            // Either a pinned class that cannot be started or an implicit intent with no handler
            // lands in the catch below.
            adapter.getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            DebugLog.logError("SmartChat:ConversationDetailAdapter","Could not view image : " + e.toString());
            Toast.makeText(adapter.getContext(), adapter.getContext().getText(R.string.no_application_to_open_attachment), Toast.LENGTH_SHORT).show();
        }
    }
}
