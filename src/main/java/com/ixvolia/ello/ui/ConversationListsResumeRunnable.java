/*
 * Resume work for the conversation list screen. It resets notifications and refreshes the list
 * only when a message was sent or the contact cache changed. It then restores the scroll position,
 * shows or hides the default-SMS banner, and dismisses any pending progress dialog.
 */
package com.ixvolia.ello.ui;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.cache.ContactService;
import com.selnevan.ello.ui.util.AppUtils;
import com.selnevan.ello.ui.util.RegistrationRulesUtil;

final class ConversationListsResumeRunnable implements Runnable {
  final ConversationLists lists;

  ConversationListsResumeRunnable(ConversationLists lists) {
    this.lists = lists;
  }

  @Override public final void run() {
    ConversationLists.resetNotifications();
    if (!AppUtils.isDefaultSmsApp2())
      lists.showDefaultSmsBanner();
    if ((ConversationActivity.messageSent) || (ContactService.cacheUpdated)) {
      DebugLog.logInfo("SmartChat:ConversationLists", "marked message as read conversationdetail need refresh ");
      lists.updateConversationList(false);
    } else {
      DebugLog.logInfo("SmartChat:ConversationLists", "No need refresh ");
    }

    // The position is restored after the optional refresh, so it applies to the list as it now
    // stands.
    lists.conversationListView.setSelection(lists.listPosition);
    lists.adapter.notifyDataSetChanged();

    RegistrationRulesUtil.onSmsRoveIn();

    // Before KitKat, or when the app is the default SMS app, the banner is hidden; otherwise it is
    // shown and delete mode is turned off.
    if ((!AppUtils.isKitKatOrLater()) || (AppUtils.isDefaultSmsApp2())) {
      lists.hideDefaultSmsBanner();
    } else {
      lists.showDefaultSmsBanner();
      ConversationListUtil.deleteMode = false;
    }

    if (lists.pendingDialog != null) {
      DebugLog.logDebug("SmartChat:ConversationLists", "Dismiss CLV progressbar from here");
      lists.pendingDialog.dismiss();
      // Clearing the field keeps the next resume from dismissing the same dialog again.
      lists.pendingDialog = null;
    }
    DebugLog.logDebug("SmartChat:ConversationLists", "Exit onResume()");
  }
}
