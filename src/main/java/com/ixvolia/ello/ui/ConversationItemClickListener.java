/*
 * Click handler for a conversation row's contact area. Outside delete mode, and only for
 * conversations whose contactType is not positive, it opens contact details when a contact is
 * linked, or the add-contact screen otherwise.
 */
package com.ixvolia.ello.ui;

import android.content.Context;
import android.view.View;

import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.List;

final class ConversationItemClickListener implements View.OnClickListener {
  final ContactItem conversation;
  final Context context;

  ConversationItemClickListener(ContactItem conversation, Context context) {
    this.conversation = conversation;
    this.context = context;
  }

  @Override public final void onClick(View paramView) {
    // conversation is not in deletion mode
    if (ConversationListUtil.deleteMode) return;

    boolean isContactExists;
    // A positive dataType is taken to mean a linked contact, and the same value is passed below as
    // the contact id for the single-contact case.
    if (conversation.dataType > 0) {
      isContactExists = true;
    } else {
      isContactExists = false;
    }
    DebugLog.logDebug("SmartChat:ConversationListUtil", "onClick : isContactExists : " + isContactExists);
    if (conversation.contactType <= 0) {
      if (isContactExists) {
        DebugLog.logInfo("SmartChat:ConversationListUtil", "Contact exists launch detail activity");
        List<Integer> contactIds = AppUtils.getNumberContactIds(new NgnPhoneNumber(conversation.phoneNumber));
        // When the number maps to more than one contact, the first id from the list's iterator is
        // shown; with a null list, no ids or one id, the conversation's own dataType is used.
        if (contactIds != null && contactIds.size() > 1) {
          int firstContactId = contactIds.iterator().next().intValue();
          DebugLog.logDebug("SmartChat:ConversationListUtil", "Contact exists launch multi contact detail activity firstContactId: " + firstContactId);
          ConversationListUtil.launchActivity2(context, 10, firstContactId);
        } else {
          DebugLog.logInfo("SmartChat:ConversationListUtil", "Contact exists launch single contact detail activity");
          ConversationListUtil.launchActivity2(context, 10, conversation.dataType);
        }
      } else {
        DebugLog.logInfo("SmartChat:ConversationListUtil", "Contact does not exists launch add contact activity");
        // With no linked contact, the raw phone number is passed to the add-contact screen.
        ConversationListUtil.startContactActivity(context, conversation.phoneNumber);
      }
    }
  }
}
