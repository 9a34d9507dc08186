/*
 * Dispatches fragment UI work by message code. Codes 0 and 1 are passed straight to
 * updateMenuItemStatus, and code 3 hides the soft keyboard. Code 4 refreshes the conversation list
 * using parameters carried in the message bundle. All other codes are ignored.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import com.ixvolia.ello.R;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.utils.MessageMode;

final class GroupDetailHandler extends Handler {
    final GroupConversationDetailFragment fragment;

    /**
     * Calling super() with no Looper binds the handler to the looper of the thread that creates
     * it, so it must be built on a thread that has one.
     */
    GroupDetailHandler(GroupConversationDetailFragment c) {
        super();
        fragment = c;
    }

    @Override
    public final void handleMessage(Message msg) {

        DebugLog.logDebug("SmartChat:GroupConversationDetailFragment",
                "handleMessage : " + msg.what);

        switch (msg.what) {
            case 0:
                GroupConversationDetailFragment.updateMenuItemStatus(fragment, 0);
                break;
            case 1:
                GroupConversationDetailFragment.updateMenuItemStatus(fragment, 1);
                break;
            case 3:
                InputMethodManager imm = (InputMethodManager) fragment
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                RelativeLayout typingAttachmentArea = (RelativeLayout) fragment
                        .findViewById(R.id.typingAttachmentArea);

                // The keyboard is hidden through whichever input view is shown, the message field
                // first and otherwise the attachment typing area; if neither is shown, nothing
                // happens.
                if (fragment.typeMessage.isShown()) {
                    imm.hideSoftInputFromWindow(fragment.typeMessage.getWindowToken(), 0);
                } else if (typingAttachmentArea.isShown()) {
                    imm.hideSoftInputFromWindow(
                            typingAttachmentArea.getWindowToken(), 0);
                }
                break;
            case 4: {
                // While an image is compressing, the refresh request is dropped rather than
                // queued, so another code-4 message is needed to refresh later.
                if (false == fragment.imageCompressing) {
                    DebugLog.logInfo("SmartChat:GroupConversationDetailFragment",
                            "REFRESH_LIST called");
                    Bundle bundle = msg.getData();
                    // Missing keys fall back to defaults: false for both booleans, -1 for the
                    // event id and item type, and the ordinal of DbAction.BULK for the change
                    // type.
                    boolean needDatabaseRefresh = bundle
                            .getBoolean("needs_refresh");
                    boolean noRefresh = bundle.getBoolean("no_refresh");
                    int eventId = bundle.getInt(
                            "event_id", -1);
                    int itemType = bundle.getInt(
                            "event_type", -1);
                    int dbChangeType = bundle
                            .getInt("db_change_type",
                                    MessageMode.DbAction.BULK.ordinal());
                    fragment.refreshConversationList(needDatabaseRefresh, noRefresh, eventId,
                            itemType, dbChangeType);
                }
            }
            break;
            default:
                break;
        }
    }
}
