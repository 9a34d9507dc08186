/*
 * Runs draft commands on the service's worker thread. Command 1 saves a draft, 2 looks up the
 * conversation a draft belongs to and replies through the ResultReceiver, 3 deletes a draft, and 4
 * reloads recents for drafts. Saving and deleting resolve a thread id through ThreadResolver when
 * the model's groupId is not positive. They then write through ProviderUtil and announce the
 * change with a broadcast. Saving picks MMS or SMS from the attachment, the recipient count and
 * the group-messaging setting.
 */
package com.ixvolia.ello.message;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.config.ConfigKeys;
import com.selnevan.ello.ngn.model.ContactDetails;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.services.messaging.thread.ThreadResolver;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.model.AudioAttachmentModel;
import com.selnevan.ello.ui.model.ContactAttachmentModel;
import com.selnevan.ello.ui.model.ImageAttachmentModel;
import com.selnevan.ello.ui.model.LocationAttachmentModel;
import com.selnevan.ello.ui.model.VideoAttachmentModel;

import java.util.ArrayList;
import java.util.LinkedHashSet;

public final class DraftsMessageHelper extends BaseDraftHelperService {

    /**
     * Called from BaseDraftHelperService.onHandleIntent with values unpacked from the intent
     * extras. A command outside 1 to 4 falls through the switch and does nothing; only command 2
     * replies through mReceiver.
     */
    protected static void handleCommand(int command, ResultReceiver mReceiver, DraftsMessageModel draftsDataModel) {
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "handleCommand command: "+command);
        switch(command) {
        	case 1:
                insertDraftEvent(draftsDataModel);
                break;
        	case 2:
                DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter getConversationDetail..");
                ContactDetails conversationDetail = null;

                Bundle bundle = new Bundle();
                // A contact lookup is used when either a contact id or a number is present. Only
                // when both are missing does the draft count as a group, and that needs at least
                // two recipients.
                if (draftsDataModel.getContactId() == -1 && draftsDataModel.getContactNumber() == null) {
                    if (draftsDataModel.getRecipients() == null || draftsDataModel.getRecipients().size() <= 1) {
                        // With no contact and at most one recipient, conversationDetail stays
                        // null, but the bundle is still sent below carrying a null value.
                        DebugLog.logInfo("SmartChat:DraftsMessageHelper", "Could not get the conversation as we do not have contact information.");
                    } else {
                        int groupId = draftsDataModel.getGroupId();
                        DebugLog.logDebug("SmartChat:DraftsMessageHelper","getConversationDetail for group groupId: " + groupId);
                        // A non-positive groupId is replaced by a thread id resolved from the
                        // recipients. Wrapping them in a LinkedHashSet keeps their order and
                        // merges equal entries.
                        if (groupId <= 0) {
                            DebugLog.logInfo("SmartChat:DraftsMessageHelper", "groupId ID is invalid read from Native");
                            groupId = ThreadResolver.getOrCreateThreadId(NgnAppInfo.getContext(),
                                    new LinkedHashSet<NgnPhoneNumber>(draftsDataModel.getRecipients()));
                        }

                        conversationDetail = ProviderUtil.getDraftConversationDetailForGroup(groupId);
                    }
                } else {
                    DebugLog.logDebug("SmartChat:DraftsMessageHelper", "getConversationDetail for contact contactId : " 
                    + draftsDataModel.getContactId() + " number: " 
                    + (draftsDataModel.getContactNumber() != null ? draftsDataModel.getContactNumber().getNumber() : "null"));
                    conversationDetail = ProviderUtil.getDraftConversationDetail(draftsDataModel.getContactId(),
                            draftsDataModel.getContactNumber());
                }
                bundle.putSerializable("ngnConversationDetail", conversationDetail);
                if(mReceiver != null) {
                    // The reply uses result code 2, the same value as the command, so a listener
                    // can tell this reply apart by its code.
                    mReceiver.send(2, bundle);
                }
                break;

        	case 3:
                DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter deleteDraftConversation");
                int groupId = draftsDataModel.getGroupId();

                DebugLog.logDebug("SmartChat:DraftsMessageHelper", "deleteDraftConversation for group groupId: " + groupId);
                // if we have only one recipient, we don't need to find the groupId.
                if (draftsDataModel.getRecipients() != null && draftsDataModel.getRecipients().size() > 1 && groupId <= 0) {
                    groupId = ThreadResolver.getOrCreateThreadId(NgnAppInfo.getContext(),
                            new LinkedHashSet<NgnPhoneNumber>(draftsDataModel.getRecipients()));
                }

                DebugLog.logDebug("SmartChat:DraftsMessageHelper", "groupId : " + groupId);
                int isDeleted = ProviderUtil.deleteDraftEvent(draftsDataModel.getContactId(),
                        draftsDataModel.getContactNumber(), groupId);

                // The refresh broadcast goes out only when at least one row was removed, so
                // deleting a draft that does not exist stays silent.
                if (isDeleted > 0) {
                    sendDraftsCreatedBroadcast("com.selnevan.ello.draftsrefresh");
                }
                break;

        	case 4:
                DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter getRecentsForDraft..");
                // Nothing is sent back through mReceiver for this command.
                Engine.initMediaStack().getHistoryService().loadRecentsForDrafts();
        
                break;
        }
    }

    /**
     *  Inserts a drafts event.
     *
     * @param draftsDataModel the draft to save
     */
    private static void insertDraftEvent(final DraftsMessageModel draftsDataModel) {
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter insertDraftEvent..");
        ArrayList<NgnPhoneNumber> memberList = draftsDataModel.getRecipients();
        String message = draftsDataModel.getMessage();
        Uri attachmentUri = draftsDataModel.getAttachmentUri();
        String contentType = draftsDataModel.getAttachmentType();
        int contactId = draftsDataModel.getContactId();
        DebugLog.logDebug("SmartChat:DraftsMessageHelper","contactId: " + contactId);
        
        String number = "";
        int groupId = -1;
        boolean isGroup = false;

        // Returns early only when all three are absent. A draft with recipients but no text still
        // goes on and is rejected later, at the MMS/SMS choice.
        if (memberList == null && message == null && (attachmentUri == null || contentType == null)) {
            DebugLog.logDebug("SmartChat:DraftsMessageHelper", "insertDraftsEvent no drafts message to save!");
            return;
        }

        groupId = draftsDataModel.getGroupId();

        // More than one recipient makes a group draft. In that case number stays empty, and the
        // thread id alone identifies the conversation.
        if (memberList != null && memberList.size() > 1) {
            //Its a group message
        	isGroup = true;
            LinkedHashSet<NgnPhoneNumber> groupMemberList = new LinkedHashSet<NgnPhoneNumber>();
            for (NgnPhoneNumber member : memberList) {
            	groupMemberList.add(member);
            }
            if (groupId <= 0) {
                groupId = ThreadResolver.getOrCreateThreadId(NgnAppInfo.getContext(), groupMemberList);
            }
        } else if (memberList != null && memberList.size() > 0){
            number = memberList.iterator().next().getNumber();
            LinkedHashSet<NgnPhoneNumber> memberLList= new LinkedHashSet<NgnPhoneNumber>();
            memberLList.add(new NgnPhoneNumber(number));
            if(groupId <= 0) {
            	groupId = ThreadResolver.getOrCreateThreadId(NgnAppInfo.getContext(), memberLList);
            }
            DebugLog.logDebug("SmartChat:DraftsMessageHelper", "insertDraftsEvent number: " + number);
        } else {
            DebugLog.logWarn("SmartChat:DraftsMessageHelper", "insertDraftsEvent memberlist size is 0!");
        }

        // When the key is absent, group messaging counts as enabled.
        final boolean isGroupMessaging = Engine.initMediaStack().getConfigurationService()
                .getBoolean(ConfigKeys.GROUP_MESSAGING_ENABLED, true);
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "insertDraftsEvent isGroupMessaging : " + isGroupMessaging);

        // MMS is chosen when an attachment has both a URI and a type, or when group text goes to a
        // group with group messaging on. Example: three recipients, text "hi" and no attachment go
        // as MMS when the setting is true. With the setting false, the same draft goes down the
        // SMS branch with an empty number.
        if (((attachmentUri != null && contentType != null)
                || (isGroupMessaging && isGroup
                && message != null && !message.isEmpty()))) {

            DebugLog.logDebug("SmartChat:DraftsMessageHelper", "insertDraftsEvent mms event" + " attachmentUri : "
                    + (attachmentUri != null ? attachmentUri : "null") + " message: " + message
                    + " threadId : " + groupId);
            NgnEventMms ngnMmsEvent = createNgnMmsEvent(number, message, contactId, groupId);
            if ((attachmentUri != null && contentType != null)) {
                AttachmentInfo attachmentInfo = new AttachmentInfo();
                // partId holds the raw content type string, which is also what getAttachmentType
                // classifies below.
                attachmentInfo.partId = contentType;

                switch (AttachmentInfo.getAttachmentType(contentType)) {
                    case 1:
                        attachmentInfo.attachmentModel = new ImageAttachmentModel(attachmentUri);
                        break;

                    case 2:
                        attachmentInfo.attachmentModel = new VideoAttachmentModel(attachmentUri);
                        break;

                    case 3:
                        attachmentInfo.attachmentModel = new AudioAttachmentModel(attachmentUri);
                        break;

                    case 4:
                        attachmentInfo.attachmentModel = new ContactAttachmentModel(attachmentUri);
                        break;

                    // The location model is built from the context alone; attachmentUri is not
                    // passed to it.
                    case 5:
                        attachmentInfo.attachmentModel =
                                new LocationAttachmentModel(NgnAppInfo.getContext());
                        break;

                    // For an unrecognized type the attachment is still set on the event, with
                    // attachmentModel left unassigned.
                    default:
                        DebugLog.logInfo("SmartChat:DraftsMessageHelper", "unsupported content type!" + contentType);
                        break;
                }
                ngnMmsEvent.attachment = attachmentInfo;
            }

            // createNgnMmsEvent does not store the thread id, so it has to be set here.
            ngnMmsEvent.groupId = groupId;

            ProviderUtil.insertDraftMmsEvent(ngnMmsEvent);
        } else if (number != null && message != null && !message.isEmpty()) {
            DebugLog.logDebug("SmartChat:DraftsMessageHelper", "insertDraftsEvent Sms event" + " number : " + number + " message : " + message
                    + " threradId : " + groupId + " contactId: " + contactId);
            NgnEventSMS ngnSmsEvent = createNgnSmsEvent(number, message, contactId, groupId);
            ProviderUtil.insertDraftSmsEvent(ngnSmsEvent);
        } else {
            DebugLog.logDebug("SmartChat:DraftsMessageHelper", "insertDraftsEvent neither mms or sms!");
            return;
        }

        // This is reached only after an MMS or SMS insert, because every other path has already
        // returned.
        sendDraftsCreatedBroadcast("com.selnevan.ello.draftscreated");
    }

    /**
     * threadId is used only in the log line here; the caller sets groupId on the returned event.
     */
    private static NgnEventMms createNgnMmsEvent(String number, String message, int contactId, int threadId){
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter createNgnMmsEvent : threadId : "
                + threadId);

        NgnEventMms ngnEventMms = new NgnEventMms();
        ngnEventMms.number = number;
        ngnEventMms.eventType = 1;
        ngnEventMms.text = message;
        ngnEventMms.timestamp = System.currentTimeMillis();
        // The store keys a new draft by the last digits of its message id: the draft's time.
        ngnEventMms.messageId = ngnEventMms.timestamp;
        ngnEventMms.mmsType = 3;
        ngnEventMms.read = 0;
        ngnEventMms.status = 9;

        // A contactId of 0 or less, including the model's default -1, leaves the event's own
        // contactId untouched.
        if (contactId > 0) {
            ngnEventMms.contactId = contactId;
        }

        return ngnEventMms;
    }

    /**
     * Unlike the MMS builder, this stores threadId as the event's groupId directly.
     */
    private static NgnEventSMS createNgnSmsEvent(String number, String message, int contactId, int threadId){
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter createNgnSmsEvent : threadId : "
                + threadId);

        NgnEventSMS ngnEventSms = new NgnEventSMS();
        ngnEventSms.number = number;
        ngnEventSms.eventType = 1;
        ngnEventSms.state = 1;
        ngnEventSms.text = message;
        ngnEventSms.timestamp = System.currentTimeMillis();
        ngnEventSms.read = 0;
        ngnEventSms.type = 3;
        ngnEventSms.status = 7;
        if (contactId > 0) {
            ngnEventSms.contactId = contactId;
        }
        ngnEventSms.groupId = threadId;

        return ngnEventSms;
    }

    /**
     * Broadcasts an intent with the given drafts action.
     *
     * @param action the intent action, may be null
     */
    private static void sendDraftsCreatedBroadcast(String action) {
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Enter sendDraftsCreatedBroadcast");
        // The intent names no component, so receivers are matched only by action. A null action
        // sends an intent with no action set.
        Intent intent = new Intent();
        if(action != null) {
            intent.setAction(action);
        }
        NgnAppInfo.getContext().sendBroadcast(intent);
        DebugLog.logDebug("SmartChat:DraftsMessageHelper", "Exit sendDraftsCreatedBroadcast");
    }
}
