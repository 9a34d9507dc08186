package com.selnevan.ello.ngn.cache;

import android.content.Intent;
import android.os.Looper;

import com.selnevan.ello.Engine;
import com.selnevan.ello.debug.DebugLog;
import com.selnevan.ello.ngn.NgnAppInfo;
import com.selnevan.ello.ngn.api.NgnCallLogService;
import com.selnevan.ello.ngn.api.NgnContactService;
import com.selnevan.ello.ngn.api.NgnDataService;
import com.selnevan.ello.ngn.model.ContactEntry;
import com.selnevan.ello.ngn.model.ContactItem;
import com.selnevan.ello.ngn.model.Conversation;
import com.selnevan.ello.ngn.model.ConversationEvent;
import com.selnevan.ello.ngn.model.NgnContact;
import com.selnevan.ello.ngn.model.NgnEventChat;
import com.selnevan.ello.ngn.model.NgnEventLongChat;
import com.selnevan.ello.ngn.model.NgnEventMms;
import com.selnevan.ello.ngn.model.NgnEventSMS;
import com.selnevan.ello.ngn.model.NgnPhoneNumber;
import com.selnevan.ello.ngn.utils.ContactObservable;
import com.selnevan.ello.provider.ProviderUtil;
import com.selnevan.ello.ui.model.AttachmentInfo;
import com.selnevan.ello.ui.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class NgnCacheService implements NgnDataService {
    private ContactObservable<ContactItem> conversationCache;
    private HashMap<Integer, ContactEntry> groupInfos;
    private HashMap<Integer, HashSet<Integer>> memberCounts;
    private List<NgnContact> contacts;
    private ArrayList<ContactItem> entries;
    private Looper looper;

    private void updateGroupConversation(ConversationEvent eventGroup, int groupId) {
        if (this.conversationCache == null) {
            this.conversationCache = new ContactObservable<>();
        }
        synchronized (this.conversationCache) {
            boolean isInCache = false;
            for (ContactItem conversation : this.conversationCache.getItems()) {
                if (groupId == conversation.contactType) {
                    isInCache = true;
                    DebugLog.logDebug("SmartChat:NgnCacheService", "Group is present in Smart Cache, Update the entry");
                    if (conversation.lastContacted < eventGroup.timestamp) {
                        copyEventFields(conversation, eventGroup);
                    }
                    conversation.callCount += eventGroup.attachmentCount;
                    HashMap<NgnPhoneNumber, ConversationEvent> eventMap = conversation.numberToEvent;
                    if (eventMap == null) {
                        eventMap = new HashMap<>();
                    }
                    conversation.numberToEvent = eventMap;
                    break;
                }
            }
            if (!isInCache) {
                DebugLog.logVerbose("SmartChat:NgnCacheService", "Group not present in Smart Cache, create the entry");
                ContactItem conversation2 = new ContactItem();
                conversation2.contactType = groupId;
                copyEventFields(conversation2, eventGroup);
                conversation2.callCount = eventGroup.attachmentCount;
                ContactEntry groupInfo = getItem(groupId);
                conversation2.sortName = getGroupName(groupId);
                if (groupInfo != null) {
                    conversation2.isFavorite = groupInfo.type == 1;
                } else {
                    conversation2.isFavorite = false;
                }
                this.conversationCache.addItem(conversation2);
            }
        }
    }

    private void insertEvent(ConversationEvent event, String number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "insertEvent for number : " + number);
        boolean isInCache = false;
        NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(number);
        HashMap<NgnPhoneNumber, List<Integer>> numberMap = Engine.initMediaStack().getContactService().getNumberMap();
        if (this.conversationCache == null) {
            this.conversationCache = new ContactObservable<>();
        }
        synchronized (this.conversationCache) {
            synchronized (numberMap) {
                DebugLog.logDebug("SmartChat:NgnCacheService", "mNgnCacheList.getList().size() before : " + this.conversationCache.getItems().size());
                for (ContactItem ngnCacheList : this.conversationCache.getItems()) {
                    if (ngnCacheList.phoneNumber == null || !NgnPhoneNumber.isSameNumber(ngnCacheList.phoneNumber, number)) {
                        continue;
                    }
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Non Contact/Multicontact number exists");
                    DebugLog.logDebug("SmartChat:NgnCacheService", "ngnCacheList.number : " + ngnCacheList.phoneNumber);
                    isInCache = true;
                    if (ngnCacheList.lastContacted < event.timestamp) {
                        copyEventFields(ngnCacheList, event);
                    }
                    if (!ngnCacheList.isVisible) {
                        if (ngnCacheList.numberToEvent == null) {
                            DebugLog.logDebug("SmartChat:NgnCacheService", "ngnCacheList.conversationEventMap == null");
                            ngnCacheList.numberToEvent = new HashMap<>();
                        }
                        if (ngnCacheList.numberToEvent.get(ngnPhoneNumber) == null) {
                            DebugLog.logDebug("SmartChat:NgnCacheService", "ngnCacheList.conversationEventMap.get(ngnPhoneNumber) == null");
                            ngnCacheList.numberToEvent.put(new NgnPhoneNumber(ngnCacheList.phoneNumber), event);
                            ngnCacheList.callCount = event.attachmentCount;
                        } else {
                            DebugLog.logDebug("SmartChat:NgnCacheService", "!ngnCacheList.conversationEventMap.get(ngnPhoneNumber) == null");
                            ConversationEvent convEvent = ngnCacheList.numberToEvent.get(ngnPhoneNumber);
                            ConversationEvent newEvent = new ConversationEvent();
                            if (convEvent.timestamp < event.timestamp) {
                                DebugLog.logDebug("SmartChat:NgnCacheService", "convEvent.timestamp < event.timestamp");
                                newEvent.attachmentCount = convEvent.attachmentCount + event.attachmentCount;
                                newEvent.priority = event.priority;
                                newEvent.eventKind = event.eventKind;
                                newEvent.status = event.status;
                                newEvent.unreadCount = event.unreadCount;
                                newEvent.messageCount = event.messageCount;
                                newEvent.title = event.title;
                                newEvent.timestamp = event.timestamp;
                                ngnCacheList.callCount = newEvent.attachmentCount;
                                ngnCacheList.numberToEvent.put(new NgnPhoneNumber(ngnCacheList.phoneNumber), newEvent);
                            } else {
                                DebugLog.logDebug("SmartChat:NgnCacheService", "!convEvent.timestamp < event.timestamp");
                                newEvent.attachmentCount = event.attachmentCount + convEvent.attachmentCount;
                                newEvent.messageCount = convEvent.messageCount;
                                ngnCacheList.callCount = newEvent.attachmentCount;
                                newEvent.unreadCount = event.unreadCount;
                                copyEventFields(ngnCacheList, newEvent);
                                ngnCacheList.numberToEvent.put(new NgnPhoneNumber(ngnCacheList.phoneNumber), newEvent);
                            }
                        }
                    } else {
                        ngnCacheList.callCount += event.attachmentCount;
                    }
                    break;
                }
                if (!isInCache && numberMap.get(ngnPhoneNumber) == null) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "New non-contact entry add to SmartCache");
                    ContactItem ngnCacheList2 = new ContactItem();
                    copyEventFields(ngnCacheList2, event);
                    ngnCacheList2.sortName = number;
                    ngnCacheList2.phoneNumber = number;
                    ngnCacheList2.numberToEvent = new HashMap<>();
                    ngnCacheList2.numberToEvent.put(ngnPhoneNumber, event);
                    ngnCacheList2.callCount = event.attachmentCount;
                    this.conversationCache.addItem(ngnCacheList2);
                } else {
                    List<Integer> ids = numberMap.get(ngnPhoneNumber);
                    if (ids != null) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "Contact exists");
                        boolean inCache = false;
                        for (ContactItem ngnCacheList3 : this.conversationCache.getItems()) {
                            if (ids.contains(ngnCacheList3.dataType)) {
                                inCache = true;
                                DebugLog.logInfo("SmartChat:NgnCacheService", "Contact present in Smart Cache, Update the entry");
                                if (ngnCacheList3.lastContacted < event.timestamp) {
                                    copyEventFields(ngnCacheList3, event);
                                }
                                HashMap<NgnPhoneNumber, ConversationEvent> eventMap = ngnCacheList3.numberToEvent;
                                if (eventMap == null) {
                                    DebugLog.logInfo("SmartChat:NgnCacheService", "No event map present");
                                    eventMap = new HashMap<>();
                                }
                                if (eventMap.size() != 0 && eventMap.get(ngnPhoneNumber) != null) {
                                    DebugLog.logDebug("SmartChat:NgnCacheService", "event.unreadCount : " + event.attachmentCount);
                                    ConversationEvent convEventOld = eventMap.get(ngnPhoneNumber);
                                    ConversationEvent convEventNew = new ConversationEvent();
                                    if (convEventOld.timestamp < event.timestamp) {
                                        DebugLog.logDebug("SmartChat:NgnCacheService", "eventOld.unreadCount : " + convEventOld.attachmentCount);
                                        convEventNew.attachmentCount = convEventOld.attachmentCount + event.attachmentCount;
                                        convEventNew.priority = event.priority;
                                        convEventNew.eventKind = event.eventKind;
                                        convEventNew.status = event.status;
                                        convEventNew.unreadCount = event.unreadCount;
                                        convEventNew.messageCount = event.messageCount;
                                        convEventNew.title = event.title;
                                        convEventNew.timestamp = event.timestamp;
                                        DebugLog.logDebug("SmartChat:NgnCacheService", "new time event.unreadCount : " + convEventNew.attachmentCount);
                                        eventMap.put(ngnPhoneNumber, convEventNew);
                                    } else {
                                        DebugLog.logDebug("SmartChat:NgnCacheService", "old timestamp eventOld.unreadCount : " + convEventOld.attachmentCount);
                                        convEventNew.attachmentCount = event.attachmentCount + convEventOld.attachmentCount;
                                        convEventNew.priority = convEventOld.priority;
                                        convEventNew.eventKind = convEventOld.eventKind;
                                        convEventNew.status = convEventOld.status;
                                        convEventNew.unreadCount = convEventOld.unreadCount;
                                        convEventNew.messageCount = convEventOld.messageCount;
                                        convEventNew.title = convEventOld.title;
                                        convEventNew.timestamp = convEventOld.timestamp;
                                        DebugLog.logDebug("SmartChat:NgnCacheService", "newEvent.unreadCount : " + convEventNew.attachmentCount);
                                        eventMap.put(ngnPhoneNumber, convEventNew);
                                    }
                                } else {
                                    DebugLog.logInfo("SmartChat:NgnCacheService", "event map present with no information");
                                    eventMap.put(ngnPhoneNumber, event);
                                }
                                ngnCacheList3.numberToEvent = eventMap;
                            }
                        }
                        // A contact without an entry of its own yet gets the number's entry, named after it.
                        if (!isInCache && (ids.size() > 1 || !inCache)) {
                            DebugLog.logInfo("SmartChat:NgnCacheService", "Create new multi-contact in cache");
                            ContactItem ngnCacheList4 = new ContactItem();
                            ngnCacheList4.isVisible = true;
                            copyEventFields(ngnCacheList4, event);
                            ngnCacheList4.callCount = event.attachmentCount;
                            NgnContactService service = Engine.initMediaStack().getContactService();
                            StringBuffer displayName = new StringBuffer();
                            for (Integer i : ids) {
                                NgnContact contact = service.getContactById(i.intValue());
                                if (contact != null) {
                                    if (displayName.length() > 0) {
                                        displayName.append("; ");
                                    }
                                    displayName.append(contact.getDisplayNameByOrder());
                                }
                            }
                            ngnCacheList4.phoneNumber = ngnPhoneNumber.getNumber();
                            ngnCacheList4.sortName = displayName.toString();
                            this.conversationCache.addItem(ngnCacheList4);
                            DebugLog.logInfo("SmartChat:NgnCacheService", "Update contacts with the event");
                            for (Integer id : ids) {
                                for (ContactItem ngnCacheList5 : this.conversationCache.getItems()) {
                                    if (id.intValue() == ngnCacheList5.dataType) {
                                        DebugLog.logVerbose("SmartChat:NgnCacheService", "Contact present in Smart Cache, Update the entry");
                                        if (ngnCacheList5.lastContacted < event.timestamp) {
                                            copyEventFields(ngnCacheList5, event);
                                        }
                                        HashMap<NgnPhoneNumber, ConversationEvent> eventMap2 = ngnCacheList5.numberToEvent;
                                        if (eventMap2 == null) {
                                            eventMap2 = new HashMap<>();
                                        }
                                        if (eventMap2.size() != 0 && eventMap2.get(ngnPhoneNumber) != null) {
                                            ConversationEvent convEvent2 = eventMap2.get(ngnPhoneNumber);
                                            if (convEvent2.timestamp < event.timestamp) {
                                                eventMap2.put(ngnPhoneNumber, event);
                                            }
                                        } else {
                                            eventMap2.put(ngnPhoneNumber, event);
                                        }
                                        ngnCacheList5.numberToEvent = eventMap2;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        boolean isNeedsRefresh = false;
        if (number != null) {
            isNeedsRefresh = AppUtils.isActiveCdvNumber(number);
        }
        if (isNeedsRefresh) {
            sendCacheUpdate(true, true);
        } else {
            sendCacheUpdate(false, false);
        }
    }

    private static void copyEventFields(ContactItem convOld, ConversationEvent convNew) {
        convOld.lastContacted = convNew.timestamp;
        convOld.displayName = convNew.title;
        convOld.pageCount = convNew.unreadCount;
        convOld.rank = convNew.eventKind;
        convOld.groupId = convNew.status;
        convOld.accountType = convNew.priority;
        // The thread the conversation is opened and deleted by.
        if (convNew.threadId > 0) {
            convOld.matchCount = convNew.threadId;
        }
    }

    private static void sendCacheUpdate(boolean isNeedsRefresh, boolean isMoveToFront) {
        Intent intent = new Intent("com.selnevan.ello.ACTION_CACHE_UPDATE");
        if (isNeedsRefresh) {
            intent.putExtra("refresh_required", true);
        }
        if (isMoveToFront) {
            intent.putExtra("scroll_to_bottom", true);
        }
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    private static void sendCacheUpdateWithExtra(boolean isNeedsRefresh, boolean isMoveToFront, String key) {
        Intent intent = new Intent("com.selnevan.ello.ACTION_CACHE_UPDATE");
        intent.putExtra(key, true);
        if (isNeedsRefresh) {
            intent.putExtra("refresh_required", true);
        }
        if (isMoveToFront) {
            intent.putExtra("scroll_to_bottom", true);
        }
        NgnAppInfo.getContext().sendBroadcast(intent);
    }

    private void removeGroupFromCaches(int groupId) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "updateGroupCaches : groupId : " + groupId);
        if (this.memberCounts != null) {
            synchronized (this.memberCounts) {
                HashMap<Integer, HashSet<Integer>> updatedCountCache = new HashMap<>();
                for (Integer memberCount : this.memberCounts.keySet()) {
                    int nm = memberCount.intValue();
                    HashSet<Integer> groupIdSet = this.memberCounts.get(Integer.valueOf(nm));
                    groupIdSet.remove(groupId);
                    if (groupIdSet.size() > 0) {
                        updatedCountCache.put(Integer.valueOf(nm), groupIdSet);
                    }
                }
                this.memberCounts.clear();
                this.memberCounts.putAll(updatedCountCache);
            }
        }
        if (this.groupInfos != null) {
            synchronized (this.groupInfos) {
                this.groupInfos.remove(Integer.valueOf(groupId));
            }
        }
    }

    private String getGroupName(int groupId) {
        String groupName = null;
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter getGroupNameById : groupId : " + groupId);
        if (groupId > 0) {
            int count = 0;
            if (this.groupInfos != null) {
                synchronized (this.groupInfos) {
                    ContactEntry groupInfo = this.groupInfos.get(Integer.valueOf(groupId));
                    if (groupInfo == null) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "groupInfo is null");
                        return groupName;
                    }
                    if (groupInfo.displayName != null && !groupInfo.displayName.isEmpty()) {
                        groupName = groupInfo.displayName;
                    } else {
                        Set<String> nameSet = new TreeSet<>();
                        if (groupInfo.numbers != null && groupInfo.numbers.size() != 0) {
                            DebugLog.logInfo("SmartChat:NgnCacheService", "getGroupNameById groupInfo.memberInfoMap.size(): " + groupInfo.numbers.size());
                        } else {
                            DebugLog.logInfo("SmartChat:NgnCacheService", "groupInfo.memberInfoMap is null");
                        }
                        HashMap<NgnPhoneNumber, List<Integer>> numberMap = Engine.initMediaStack().getContactService().getNumberMap();
                        synchronized (numberMap) {
                            for (NgnPhoneNumber number : groupInfo.numbers.keySet()) {
                                synchronized (numberMap) {
                                    List<Integer> contactIdList = numberMap.get(number);
                                    if (contactIdList == null) {
                                        NgnAppInfo.getContext();
                                        String name = ProviderUtil.getNumberFromE1642(number.getNumber());
                                        if (name == null) {
                                            name = number.getNumber();
                                        }
                                        nameSet.add(name);
                                    } else {
                                        for (Integer id : contactIdList) {
                                            NgnContact contact = Engine.initMediaStack().getContactService().getContactById(id.intValue());
                                            if (contact != null) {
                                                nameSet.add(contact.getDisplayNameByOrder());
                                            }
                                        }
                                    }
                                    count++;
                                }
                            }
                        }
                        DebugLog.logDebug("SmartChat:NgnCacheService", "getGroupNameById totalCount: " + count);
                        groupName = nameSet.iterator().next() + " & " + (count - 1) + " more";
                    }
                }
            }
            DebugLog.logDebug("SmartChat:NgnCacheService", "getGroupNameById groupName: " + groupName);
        }
        return groupName;
    }

    @Override
    public final ContactEntry getItem(int index) {
        ContactEntry groupInfo;
        synchronized (this.groupInfos) {
            groupInfo = this.groupInfos.get(Integer.valueOf(index));
        }
        return groupInfo;
    }

    @Override
    public final void eraseGroupHistory(int groupId, ConversationEvent updatedConversation) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter eraseGroupHistory for groupId : " + groupId);
        ArrayList<ContactItem> updatedConversationList = new ArrayList<>();
        synchronized (this.conversationCache) {
            DebugLog.logDebug("SmartChat:NgnCacheService", "conversation.groupId : " + groupId);
            for (ContactItem conversationFromCache : this.conversationCache.getItems()) {
                DebugLog.logDebug("SmartChat:NgnCacheService", "conversationFromCache.groupId : " + conversationFromCache.contactType);
                if (conversationFromCache.contactType > 0 && conversationFromCache.contactType == groupId) {
                    if (updatedConversation == null || updatedConversation.timestamp <= 0) {
                        DebugLog.logVerbose("SmartChat:NgnCacheService", "No locked event found ");
                        conversationFromCache.lastContacted = 0;
                        conversationFromCache.displayName = null;
                        conversationFromCache.pageCount = 0;
                        conversationFromCache.rank = 0;
                        conversationFromCache.groupId = 0;
                        conversationFromCache.accountType = 0;
                        conversationFromCache.numberToEvent = null;
                        conversationFromCache.contactType = -1;
                    } else {
                        conversationFromCache.lastContacted = updatedConversation.timestamp;
                        conversationFromCache.displayName = updatedConversation.title;
                        conversationFromCache.pageCount = updatedConversation.unreadCount;
                        conversationFromCache.rank = updatedConversation.eventKind;
                        conversationFromCache.groupId = updatedConversation.status;
                        conversationFromCache.accountType = updatedConversation.priority;
                        conversationFromCache.contactType = groupId;
                    }
                    if (conversationFromCache.lastContacted == 0) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "No Group events exist so update Group caches");
                        removeGroupFromCaches(groupId);
                    }
                }
                updatedConversationList.add(conversationFromCache);
            }
            this.conversationCache.clear();
            this.conversationCache.setItems(updatedConversationList);
        }
        boolean isNeedsRefresh = false;
        if (groupId > 0) {
            isNeedsRefresh = AppUtils.isGroupChatVisible(groupId);
        }
        if (isNeedsRefresh) {
            sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
        } else {
            sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
        }
    }

    @Override
    public final void setLabel(int contactId, String number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter markAllAsRead contactId: " + contactId + " number: " + number);
        ArrayList<ContactItem> updatedConversationList = new ArrayList<>();
        List<NgnPhoneNumber> contactNumbers = new ArrayList<>();
        if (contactId > 0) {
            NgnContact contact = Engine.initMediaStack().getContactService().getContactById(contactId);
            if (contact != null) {
                DebugLog.logInfo("SmartChat:NgnCacheService", "contact display name : " + contact.getDisplayName());
                contactNumbers = contact.getPhoneNumbers();
            }
        }
        HashMap<Integer, HashSet<NgnPhoneNumber>> contactIdMap = new HashMap<>();
        HashMap<NgnPhoneNumber, List<Integer>> numberMap = Engine.initMediaStack().getContactService().getNumberMap();
        if (numberMap != null) {
            synchronized (numberMap) {
                for (NgnPhoneNumber phoneNumber : contactNumbers) {
                    List<Integer> ids = numberMap.get(phoneNumber);
                    if (ids != null) {
                        for (Integer id : ids) {
                            HashSet<NgnPhoneNumber> numberSet = contactIdMap.get(id);
                            if (numberSet == null) {
                                numberSet = new HashSet<>();
                            }
                            numberSet.add(phoneNumber);
                            contactIdMap.put(id, numberSet);
                        }
                    }
                }
            }
        }
        if (this.conversationCache == null) {
            DebugLog.logInfo("SmartChat:NgnCacheService", "mConversationsCache == null, return from here");
            return;
        }
        synchronized (this.conversationCache) {
            for (ContactItem conversation : this.conversationCache.getItems()) {
                DebugLog.logDebug("SmartChat:NgnCacheService", "conversation.contactId: " + conversation.dataType);
                DebugLog.logDebug("SmartChat:NgnCacheService", "conversation.number: " + conversation.phoneNumber);
                if (contactId > 0 && conversation.dataType == contactId) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Markinng as read");
                    conversation.callCount = 0;
                    if (conversation.numberToEvent != null) {
                        HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent2 = new HashMap<>();
                        for (NgnPhoneNumber phoneNumber2 : conversation.numberToEvent.keySet()) {
                            ConversationEvent event = conversation.numberToEvent.get(phoneNumber2);
                            event.attachmentCount = 0;
                            numberToEvent2.put(phoneNumber2, event);
                        }
                        conversation.numberToEvent = numberToEvent2;
                    }
                } else if (number != null && conversation.phoneNumber != null && NgnPhoneNumber.isSameNumber(number, conversation.phoneNumber)) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Markinng as read");
                    conversation.callCount = 0;
                    if (conversation.numberToEvent != null) {
                        HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent3 = new HashMap<>();
                        for (NgnPhoneNumber phoneNumber3 : conversation.numberToEvent.keySet()) {
                            ConversationEvent event2 = conversation.numberToEvent.get(phoneNumber3);
                            event2.attachmentCount = 0;
                            numberToEvent3.put(phoneNumber3, event2);
                        }
                        conversation.numberToEvent = numberToEvent3;
                    }
                } else if (conversation.phoneNumber != null && contactNumbers.size() > 0 && contactNumbers.contains(new NgnPhoneNumber(conversation.phoneNumber))) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Markinng as read");
                    conversation.callCount = 0;
                    if (conversation.numberToEvent != null) {
                        HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent4 = new HashMap<>();
                        for (NgnPhoneNumber phoneNumber4 : conversation.numberToEvent.keySet()) {
                            ConversationEvent event3 = conversation.numberToEvent.get(phoneNumber4);
                            event3.attachmentCount = 0;
                            numberToEvent4.put(phoneNumber4, event3);
                        }
                        conversation.numberToEvent = numberToEvent4;
                    }
                } else if (contactId > 0 && contactIdMap.size() > 0 && contactIdMap.containsKey(conversation.dataType)) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Common contact id from multi-contact scenario");
                    if (conversation.numberToEvent != null) {
                        HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent5 = new HashMap<>();
                        int unreadCount = 0;
                        for (NgnPhoneNumber phoneNumber5 : conversation.numberToEvent.keySet()) {
                            ConversationEvent event4 = conversation.numberToEvent.get(phoneNumber5);
                            HashSet<NgnPhoneNumber> numberSet2 = contactIdMap.get(Integer.valueOf(conversation.dataType));
                            if (numberSet2 != null && numberSet2.contains(phoneNumber5)) {
                                event4.attachmentCount = 0;
                            } else {
                                unreadCount += event4.attachmentCount;
                            }
                            numberToEvent5.put(phoneNumber5, event4);
                        }
                        conversation.numberToEvent = numberToEvent5;
                        conversation.callCount = unreadCount;
                    }
                }
                updatedConversationList.add(conversation);
            }
            this.conversationCache.clear();
            this.conversationCache.setItems(updatedConversationList);
        }
        sendCacheUpdateWithExtra(true, false, "markAsReadExtra");
        DebugLog.logInfo("SmartChat:NgnCacheService", "Exit markAllAsRead");
    }

    @Override
    public final void recordChat(NgnEventChat chat, String number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "insertChatEventToCache : number : " + number);
        int i = 1;
        ConversationEvent updatedConversation = new ConversationEvent();
        updatedConversation.unreadCount = chat.unreadCount;
        updatedConversation.eventKind = 1;
        updatedConversation.title = chat.snippet;
        updatedConversation.timestamp = chat.timestamp;
        updatedConversation.status = 4;
        if (chat.readState == 1) {
            i = 0;
        }
        updatedConversation.attachmentCount = i;
        if (chat.groupId > 0) {
            updateGroupConversation(updatedConversation, chat.groupId);
        } else {
            insertEvent(updatedConversation, chat.address);
        }
        if (chat.groupId > 0) {
            if (AppUtils.isGroupChatVisible(chat.groupId)) {
                sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
            } else {
                sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
            }
        } else if (AppUtils.isActiveCdvNumber(number)) {
            sendCacheUpdate(true, true);
        } else {
            sendCacheUpdate(false, false);
        }
    }

    @Override
    public final void recordLongChat(NgnEventLongChat longMessage, String number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "insertLongChatEventToCache : number : " + number);
        int i = 1;
        ConversationEvent updatedConversation = new ConversationEvent();
        updatedConversation.unreadCount = longMessage.unreadCount;
        updatedConversation.eventKind = 1;
        updatedConversation.title = longMessage.snippet;
        updatedConversation.timestamp = longMessage.timestamp;
        updatedConversation.status = 7;
        updatedConversation.priority = AttachmentInfo.getAttachmentType(longMessage.contentType);
        if (longMessage.readState == 1) {
            i = 0;
        }
        updatedConversation.attachmentCount = i;
        if (longMessage.groupId > 0) {
            updateGroupConversation(updatedConversation, longMessage.groupId);
        } else {
            insertEvent(updatedConversation, longMessage.address);
        }
        if (longMessage.groupId > 0) {
            if (AppUtils.isGroupChatVisible(longMessage.groupId)) {
                sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
            } else {
                sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
            }
        } else if (AppUtils.isActiveCdvNumber(number)) {
            sendCacheUpdate(true, true);
        } else {
            sendCacheUpdate(false, false);
        }
    }

    @Override
    public final void recordMms(NgnEventMms mms, String number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter insertMmsEventToCache : number : " + number);
        int i = 1;
        ConversationEvent updatedConversation = new ConversationEvent();
        updatedConversation.unreadCount = mms.unreadCount;
        updatedConversation.eventKind = 1;
        if (mms.subject == null || mms.subject.isEmpty()) {
            updatedConversation.title = mms.body;
        } else {
            updatedConversation.title = mms.subject;
        }
        updatedConversation.timestamp = mms.timestamp;
        updatedConversation.threadId = mms.threadId;
        updatedConversation.status = 3;
        if (mms.read == 1) {
            i = 0;
        }
        updatedConversation.attachmentCount = i;
        if (mms.attachment != null) {
            updatedConversation.priority = AttachmentInfo.getAttachmentType(mms.attachment.partId);
        } else if (mms.messageType == 7) {
            updatedConversation.priority = 6;
        }
        if (mms.groupId > 0) {
            updateGroupConversation(updatedConversation, mms.groupId);
        } else {
            insertEvent(updatedConversation, mms.number);
        }
        if (mms.groupId > 0) {
            if (AppUtils.isGroupChatVisible(mms.groupId)) {
                sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
            } else {
                sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
            }
        } else if (AppUtils.isActiveCdvNumber(number)) {
            sendCacheUpdate(true, true);
        } else {
            sendCacheUpdate(false, false);
        }
        DebugLog.logInfo("SmartChat:NgnCacheService", "Exit insertMmsEventToCache ");
    }

    @Override
    public final void recordSms(NgnEventSMS sms, String number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter insertSMSEventToCache : number : " + number + " eventSms.failedUri: " + sms.failedUri);
        ConversationEvent updatedConversation = new ConversationEvent();
        updatedConversation.unreadCount = sms.unreadCount;
        updatedConversation.eventKind = 1;
        if (sms.failedUri == null) {
            updatedConversation.title = sms.body;
        } else {
            updatedConversation.title = "Error sending SMS to " + sms.failedUri;
        }
        updatedConversation.timestamp = sms.timestamp;
        updatedConversation.threadId = sms.threadId;
        if (sms.smsType == 2) {
            updatedConversation.status = 10;
        } else {
            updatedConversation.status = 1;
        }
        int i = 1;
        if (sms.read == 1) {
            i = 0;
        }
        updatedConversation.attachmentCount = i;
        if (sms.groupId > 0) {
            updateGroupConversation(updatedConversation, sms.groupId);
        } else {
            insertEvent(updatedConversation, sms.address);
        }
        if (sms.groupId > 0) {
            if (AppUtils.isGroupChatVisible(sms.groupId)) {
                sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
            } else {
                sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
            }
        } else if (AppUtils.isActiveCdvNumber(number)) {
            sendCacheUpdate(true, true);
        } else {
            sendCacheUpdate(false, false);
        }
        DebugLog.logInfo("SmartChat:NgnCacheService", "Exit insertSMSEventToCache ");
    }

    @Override
    public final void addNumber(NgnPhoneNumber number) {
        DebugLog.logDebug("SmartChat:NgnCacheService", " Enter deleteEventFromCache for number : " + number.getNumber());
        if (this.conversationCache == null) {
            this.conversationCache = new ContactObservable<>(true);
        }
        boolean isDeleteNonContact = false;
        boolean isActiveCdv = false;
        ArrayList<ContactItem> updatedConversationList = new ArrayList<>();
        ArrayList<Integer> contactIds = Engine.initMediaStack().getContactService().getContactIds(number);
        if (number != null) {
            DebugLog.logDebug("SmartChat:NgnCacheService", "Enter getLastEventForNumber for number : " + number.getNumber());
        }
        ConversationEvent conversationEvent = new ConversationEvent();
        int unreadCount = 0;
        NgnCallLogService callLogService = Engine.initMediaStack().getCallLogService();
        ConversationEvent eventSms = callLogService.getSessionByKey(number.getOrComputeE164Number());
        if (eventSms != null) {
            DebugLog.logInfo("SmartChat:NgnCacheService", "Event sms found for the number");
            DebugLog.logDebug("SmartChat:NgnCacheService", "conversationEvent.timestamp : " + conversationEvent.timestamp);
            DebugLog.logDebug("SmartChat:NgnCacheService", "eventSms.timestamp : " + eventSms.timestamp);
            if (conversationEvent.timestamp < eventSms.timestamp) {
                conversationEvent.timestamp = eventSms.timestamp;
                conversationEvent.eventKind = 1;
                if (eventSms.unreadCount == 1) {
                    conversationEvent.unreadCount = 1;
                } else if (eventSms.unreadCount == 2) {
                    conversationEvent.unreadCount = 2;
                } else if (eventSms.unreadCount == 3) {
                    conversationEvent.unreadCount = 3;
                }
                conversationEvent.title = eventSms.title;
                conversationEvent.status = eventSms.status;
                conversationEvent.priority = 0;
                unreadCount = 0 + eventSms.attachmentCount;
            }
        }
        ConversationEvent eventMms = callLogService.getSessionByTag(number.getOrComputeE164Number());
        if (eventMms != null) {
            DebugLog.logInfo("SmartChat:NgnCacheService", "Event mms found for the number");
            DebugLog.logDebug("SmartChat:NgnCacheService", "conversationEvent.timestamp : " + conversationEvent.timestamp);
            DebugLog.logDebug("SmartChat:NgnCacheService", "eventMms.timestamp : " + eventMms.timestamp);
            if (conversationEvent.timestamp < eventMms.timestamp) {
                conversationEvent.timestamp = eventMms.timestamp;
                conversationEvent.eventKind = 1;
                if (eventMms.unreadCount == 1) {
                    conversationEvent.unreadCount = 1;
                } else if (eventMms.unreadCount == 2) {
                    conversationEvent.unreadCount = 2;
                } else if (eventMms.unreadCount == 3) {
                    conversationEvent.unreadCount = 3;
                }
                conversationEvent.title = eventMms.title;
                conversationEvent.status = 3;
                conversationEvent.priority = eventMms.priority;
                unreadCount += eventMms.attachmentCount;
            }
        }
        ConversationEvent eventVoiceChat = callLogService.getSession(number.getOrComputeE164Number());
        if (eventVoiceChat != null) {
            DebugLog.logInfo("SmartChat:NgnCacheService", "Event chat found for the number");
            DebugLog.logDebug("SmartChat:NgnCacheService", "conversationEvent.timestamp : " + conversationEvent.timestamp);
            DebugLog.logDebug("SmartChat:NgnCacheService", "eventVoiceChat.timestamp : " + eventVoiceChat.timestamp);
            if (conversationEvent.timestamp < eventVoiceChat.timestamp) {
                conversationEvent.timestamp = eventVoiceChat.timestamp;
                conversationEvent.eventKind = 1;
                conversationEvent.unreadCount = 1 == eventVoiceChat.unreadCount ? 1 : 2;
                conversationEvent.title = eventVoiceChat.title;
                conversationEvent.status = 4;
                conversationEvent.priority = 0;
                unreadCount += eventVoiceChat.attachmentCount;
            }
        }
        ConversationEvent eventLongChat = callLogService.getSessionById(number.getOrComputeE164Number());
        if (eventLongChat != null) {
            DebugLog.logInfo("SmartChat:NgnCacheService", "Event long chat found for the number");
            if (conversationEvent.timestamp < eventLongChat.timestamp) {
                conversationEvent.timestamp = eventLongChat.timestamp;
                conversationEvent.eventKind = 1;
                conversationEvent.unreadCount = eventLongChat.unreadCount == 1 ? 1 : 2;
                conversationEvent.title = eventLongChat.title;
                conversationEvent.status = 7;
                conversationEvent.priority = eventLongChat.priority;
                unreadCount += eventLongChat.attachmentCount;
            }
        }
        DebugLog.logDebug("SmartChat:NgnCacheService", "conversationEvent timestamp : " + conversationEvent.timestamp);
        conversationEvent.attachmentCount = unreadCount;
        DebugLog.logDebug("SmartChat:NgnCacheService", "last eventType:" + conversationEvent.eventKind + " snippet:" + conversationEvent.title + " timestamp:" + conversationEvent.timestamp);
        DebugLog.logDebug("SmartChat:NgnCacheService", "last attachmentType:" + conversationEvent.priority + " last conversationDetailType" + conversationEvent.status);
        DebugLog.logDebug("SmartChat:NgnCacheService", "conversationEvent.unreadCount : " + conversationEvent.attachmentCount);
        if (conversationEvent.timestamp == 0) {
            isDeleteNonContact = true;
        }
        DebugLog.logDebug("SmartChat:NgnCacheService", "isDeleteNonContact : " + isDeleteNonContact);
        synchronized (this.conversationCache) {
            for (ContactItem conversation : this.conversationCache.getItems()) {
                NgnPhoneNumber ngnPhoneNumber = new NgnPhoneNumber(conversation.phoneNumber);
                if (number.equals(ngnPhoneNumber)) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Event from non-contact or multi-contact");
                    // No events left for this number: the entry is left out of the rebuilt cache.
                    if (isDeleteNonContact) {
                        continue;
                    }
                    copyEventFields(conversation, conversationEvent);
                    conversation.callCount = conversationEvent.attachmentCount;
                    HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent2 = new HashMap<>();
                    numberToEvent2.put(ngnPhoneNumber, conversationEvent);
                    conversation.numberToEvent = numberToEvent2;
                } else if (contactIds != null && contactIds.contains(conversation.dataType)) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Event from contact");
                    HashMap<NgnPhoneNumber, ConversationEvent> numberToEvent3 = conversation.numberToEvent;
                    if (numberToEvent3 != null && numberToEvent3.size() > 0) {
                        long timeStamp = 0;
                        HashMap<NgnPhoneNumber, ConversationEvent> eventMapNew = new HashMap<>();
                        for (NgnPhoneNumber numberOld : numberToEvent3.keySet()) {
                            if (!numberOld.equals(number)) {
                                eventMapNew.put(numberOld, numberToEvent3.get(numberOld));
                            } else if (!isDeleteNonContact) {
                                if (conversationEvent.timestamp > timeStamp) {
                                    timeStamp = conversationEvent.timestamp;
                                    copyEventFields(conversation, conversationEvent);
                                }
                                eventMapNew.put(number, conversationEvent);
                            }
                        }
                        if (eventMapNew.size() == 0) {
                            DebugLog.logInfo("SmartChat:NgnCacheService", "No conversations left in the contact");
                            conversation.lastContacted = 0;
                            conversation.displayName = null;
                            conversation.pageCount = 0;
                            conversation.rank = 0;
                            conversation.accountType = 0;
                            conversation.groupId = 0;
                        } else {
                            DebugLog.logInfo("SmartChat:NgnCacheService", "Update conversations in the contact after delete event");
                            long timeStamp2 = 0;
                            for (NgnPhoneNumber numberNew : eventMapNew.keySet()) {
                                ConversationEvent conv2 = eventMapNew.get(numberNew);
                                if (conv2.timestamp > timeStamp2) {
                                    timeStamp2 = conv2.timestamp;
                                    copyEventFields(conversation, conv2);
                                }
                            }
                        }
                        conversation.numberToEvent = eventMapNew;
                    }
                }
                updatedConversationList.add(conversation);
            }
            this.conversationCache.clear();
            this.conversationCache.setItems(updatedConversationList);
            DebugLog.logDebug("SmartChat:NgnCacheService", "mConversationsCache size : " + this.conversationCache.getItems().size());
        }
        if (number != null && number.getNumber() != null) {
            isActiveCdv = AppUtils.isActiveCdvNumber(number.getNumber());
        }
        if (isActiveCdv) {
            sendCacheUpdate(true, false);
        } else {
            sendCacheUpdate(false, false);
        }
        DebugLog.logDebug("SmartChat:NgnCacheService", "Exit deleteEventFromCache for number : " + number.getNumber());
    }

    @Override
    public final void addItem(ContactEntry groupInfo) {
        DebugLog.logInfo("SmartChat:NgnCacheService", "Enter updateCacheOnCreateGroup");
        if (this.memberCounts != null) {
            synchronized (this.memberCounts) {
                int totalCount = groupInfo.numbers.size();
                HashSet<Integer> groupIdSet = this.memberCounts.get(Integer.valueOf(totalCount));
                if (groupIdSet == null) {
                    groupIdSet = new HashSet<>();
                }
                groupIdSet.add(Integer.valueOf(groupInfo.unreadCount));
                this.memberCounts.put(Integer.valueOf(totalCount), groupIdSet);
                DebugLog.logDebug("SmartChat:NgnCacheService", "updateCacheOnCreateGroup mMemberCountCache.size(): " + this.memberCounts.size());
            }
        }
        if (this.groupInfos != null) {
            synchronized (this.groupInfos) {
                this.groupInfos.put(Integer.valueOf(groupInfo.unreadCount), groupInfo);
            }
        }
        if (this.conversationCache != null) {
            synchronized (this.conversationCache) {
                DebugLog.logDebug("SmartChat:NgnCacheService", "Inside mConversationsCache");
                ContactItem conversation = new ContactItem();
                conversation.dataType = -1;
                conversation.contactType = groupInfo.unreadCount;
                conversation.isFavorite = groupInfo.type == 1;
                conversation.isPrimary = groupInfo.starred;
                conversation.sortName = getGroupName(groupInfo.unreadCount);
                conversation.numberToEvent = new HashMap<>();
                conversation.matchCount = groupInfo.lastSeen;
                this.conversationCache.addItem(conversation);
            }
        }
        boolean isNeedsRefresh = false;
        if (groupInfo != null && groupInfo.unreadCount > 0) {
            isNeedsRefresh = AppUtils.isGroupChatVisible(groupInfo.unreadCount);
        }
        DebugLog.logDebug("SmartChat:NgnCacheService", "Inside updateCacheOnCreateGroup isNeedsRefresh: " + isNeedsRefresh);
        if (isNeedsRefresh) {
            sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
        } else {
            sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
        }
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter sendCacheUpdateBroadcastForGroupCreate");
        NgnAppInfo.getContext().sendBroadcast(new Intent("com.selnevan.ello.ACTION_CACHE_UPDATE_CREATE_GROUP"));
    }

    @Override
    public final void loadNumbers(HashMap<NgnPhoneNumber, Integer> mapUnreadCounts) {
        DebugLog.logInfo("SmartChat:NgnCacheService", "Enter updateEventInCacheAsRead");
        if (this.conversationCache == null) {
            this.conversationCache = new ContactObservable<>(true);
        }
        synchronized (this.conversationCache) {
            for (ContactItem conversation : this.conversationCache.getItems()) {
                HashSet<NgnPhoneNumber> numbers = new HashSet<>();
                if (conversation.dataType > 0) {
                    NgnContact contact = Engine.initMediaStack().getContactService().getContactById(conversation.dataType);
                    if (contact != null) {
                        numbers.addAll(contact.getPhoneNumbers());
                    } else {
                        DebugLog.logWarn("SmartChat:NgnCacheService", "contact is null");
                    }
                } else {
                    numbers.add(new NgnPhoneNumber(conversation.phoneNumber));
                }
                for (NgnPhoneNumber number : numbers) {
                    if (conversation.numberToEvent == null || conversation.numberToEvent.get(number) == null) {
                        if (mapUnreadCounts.containsKey(number)) {
                            conversation.callCount -= mapUnreadCounts.get(number).intValue();
                        }
                    } else {
                        if (mapUnreadCounts.containsKey(number)) {
                            DebugLog.logDebug("SmartChat:NgnCacheService", "Updating unread count for number: " + number.getNumber());
                            ConversationEvent tempEventUpdate = conversation.numberToEvent.get(number);
                            tempEventUpdate.attachmentCount -= mapUnreadCounts.get(number).intValue();
                            conversation.numberToEvent.put(number, tempEventUpdate);
                            conversation.callCount -= mapUnreadCounts.get(number).intValue();
                        }
                    }
                }
            }
        }
        sendCacheUpdate(false, false);
        DebugLog.logDebug("SmartChat:NgnCacheService", "Exit updateEventInCacheAsRead");
    }

    @Override
    public final boolean start() {
        DebugLog.logInfo("SmartChat:NgnCacheService", "Enter start");
        if (this.conversationCache == null) {
            if (this.conversationCache == null) {
                this.conversationCache = new ContactObservable<>(true);
            }
            this.conversationCache = this.conversationCache;
        }
        if (this.groupInfos == null) {
            if (this.groupInfos == null) {
                this.groupInfos = new HashMap<>();
            }
            this.groupInfos = this.groupInfos;
        }
        if (this.memberCounts == null) {
            if (this.memberCounts == null) {
                this.memberCounts = new HashMap<>();
            }
            this.memberCounts = this.memberCounts;
        }
        if (this.contacts == null) {
            this.contacts = getContacts();
        }
        if (this.entries == null) {
            if (this.entries == null) {
                this.entries = new ArrayList<>();
            }
            this.entries = this.entries;
        }
        return true;
    }

    @Override
    public final LinkedHashSet<NgnPhoneNumber> getNumbers(int groupId) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter getGroupMemberListById : groupId : " + groupId);
        LinkedHashSet<NgnPhoneNumber> phoneNumberSet = null;
        if (groupId > 0) {
            phoneNumberSet = new LinkedHashSet<>();
            if (this.groupInfos != null) {
                synchronized (this.groupInfos) {
                    ContactEntry groupInfo = this.groupInfos.get(Integer.valueOf(groupId));
                    if (groupInfo == null) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "groupInfo is null");
                        phoneNumberSet = null;
                    } else if (groupInfo.numbers == null) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "groupInfo.memberInfoMap is null");
                        phoneNumberSet = null;
                    } else {
                        for (NgnPhoneNumber number : groupInfo.numbers.keySet()) {
                            phoneNumberSet.add(number);
                        }
                    }
                }
            }
        }
        return phoneNumberSet;
    }

    @Override
    public final void updateItem(int groupId, ConversationEvent updatedConversation) {
        DebugLog.logDebug("SmartChat:NgnCacheService", "Enter deleteGroupEventFromCache for groupId : " + groupId);
        if (updatedConversation == null) {
            DebugLog.logWarn("SmartChat:NgnCacheService", "updatedConversation is null");
            return;
        }
        if (this.conversationCache == null) {
            this.conversationCache = new ContactObservable<>(true);
        }
        ArrayList<ContactItem> updatedConversationList = new ArrayList<>();
        synchronized (this.conversationCache) {
            for (ContactItem conversation : this.conversationCache.getItems()) {
                if (groupId == conversation.contactType) {
                    DebugLog.logInfo("SmartChat:NgnCacheService", "Event for group found");
                    conversation.pageCount = updatedConversation.unreadCount;
                    conversation.rank = updatedConversation.eventKind;
                    conversation.lastContacted = updatedConversation.timestamp;
                    conversation.displayName = updatedConversation.title;
                    conversation.accountType = updatedConversation.priority;
                    conversation.callCount = updatedConversation.attachmentCount;
                    conversation.groupId = updatedConversation.status;
                    conversation.numberToEvent = new HashMap<>();
                    conversation.numberToEvent.put(new NgnPhoneNumber(conversation.phoneNumber), updatedConversation);
                    conversation.contactType = groupId;
                    if (conversation.lastContacted == 0) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "No Group events exist so update Group caches");
                        removeGroupFromCaches(groupId);
                    }
                }
                updatedConversationList.add(conversation);
            }
            this.conversationCache.clear();
            this.conversationCache.setItems(updatedConversationList);
            DebugLog.logDebug("SmartChat:NgnCacheService", "mConversationsCache size : " + this.conversationCache.getItems().size());
            DebugLog.logDebug("SmartChat:NgnCacheService", "Exit deleteGroupEventFromCache for groupId : " + groupId);
        }
        if (AppUtils.isGroupChatVisible(groupId)) {
            sendCacheUpdateWithExtra(true, false, "is_group_rltd_update");
        } else {
            sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
        }
    }

    @Override
    public final void removeItem(ContactEntry groupInfo) {
        DebugLog.logInfo("SmartChat:NgnCacheService", "Enter updateCacheOnGroupAddressUpdate");
        if (this.memberCounts != null) {
            synchronized (this.memberCounts) {
                int totalCount = groupInfo.numbers.size();
                HashSet<Integer> groupIdSet = this.memberCounts.get(Integer.valueOf(totalCount));
                if (groupIdSet == null) {
                    groupIdSet = new HashSet<>();
                }
                groupIdSet.add(Integer.valueOf(groupInfo.unreadCount));
                this.memberCounts.put(Integer.valueOf(totalCount), groupIdSet);
                DebugLog.logDebug("SmartChat:NgnCacheService", "updateCacheOnCreateGroup mMemberCountCache.size(): " + this.memberCounts.size());
            }
        }
        if (this.groupInfos != null) {
            synchronized (this.groupInfos) {
                this.groupInfos.put(Integer.valueOf(groupInfo.unreadCount), groupInfo);
            }
        }
        if (this.conversationCache != null) {
            synchronized (this.conversationCache) {
                DebugLog.logDebug("SmartChat:NgnCacheService", "Inside mConversationsCache");
                for (ContactItem conversation : this.conversationCache.getItems()) {
                    if (conversation.contactType == groupInfo.unreadCount) {
                        DebugLog.logInfo("SmartChat:NgnCacheService", "groupInfo.isUnNamed: " + groupInfo.starred);
                        if (groupInfo.starred) {
                            conversation.sortName = getGroupName(groupInfo.unreadCount);
                            conversation.isPrimary = groupInfo.starred;
                        } else {
                            conversation.sortName = groupInfo.displayName;
                            conversation.isPrimary = groupInfo.starred;
                        }
                        DebugLog.logInfo("SmartChat:NgnCacheService", "groupInfo.favorite: " + groupInfo.type);
                        conversation.isFavorite = groupInfo.type == 1;
                        break;
                    }
                }
            }
        }
        boolean isNeedsRefresh = false;
        if (groupInfo != null && groupInfo.unreadCount > 0) {
            isNeedsRefresh = AppUtils.isGroupChatVisible(groupInfo.unreadCount);
        }
        DebugLog.logDebug("SmartChat:NgnCacheService", "Inside updateCacheOnGroupAddressUpdate isNeedsRefresh: " + isNeedsRefresh);
        if (isNeedsRefresh) {
            sendCacheUpdateWithExtra(true, true, "is_group_rltd_update");
        } else {
            sendCacheUpdateWithExtra(false, false, "is_group_rltd_update");
        }
    }

    @Override
    public final boolean stop() {
        this.conversationCache = null;
        this.groupInfos = null;
        this.memberCounts = null;
        this.contacts = null;
        this.entries = null;
        if (this.looper != null) {
            this.looper.quit();
        }
        return true;
    }

    @Override
    public final List<NgnContact> getContacts() {
        if (this.contacts == null) {
            this.contacts = new ArrayList<>();
        }
        return this.contacts;
    }

    /** The cached conversations as search rows: thread, name, last message and its date, members. */
    public final ArrayList<Conversation> getConversationList() {
        ArrayList<Conversation> list = new ArrayList<>();
        for (ContactItem item : getConversations()) {
            Conversation conv = new Conversation();
            conv.threadId = item.matchCount;
            conv.displayName = item.sortName;
            conv.snippet = item.displayName;
            conv.date = item.lastContacted;
            conv.phoneNumber = item.phoneNumber;
            conv.groupFlag = item.numbers != null && item.numbers.size() > 1 ? 1 : 0;
            conv.members = conv.groupFlag == 1 ? item.numbers : null;
            list.add(conv);
        }
        return list;
    }

    /**
     * Names each conversation of one number after the contacts that hold the number now, in the
     * order the settings pick, as insertEvent names a contact's entry, or after the number.
     */
    public final void renameConversations() {
        NgnContactService service = Engine.initMediaStack().getContactService();
        HashMap<NgnPhoneNumber, List<Integer>> numberMap = service.getNumberMap();
        for (ContactItem conversation : getConversations()) {
            if (conversation.phoneNumber == null) {
                continue;
            }
            StringBuffer displayName = new StringBuffer();
            List<Integer> ids;
            synchronized (numberMap) {
                ids = numberMap.get(new NgnPhoneNumber(conversation.phoneNumber));
            }
            for (int i = 0; ids != null && i < ids.size(); i++) {
                NgnContact contact = service.getContactById(ids.get(i).intValue());
                if (contact != null) {
                    displayName.append(displayName.length() > 0 ? "; " : "").append(contact.getDisplayNameByOrder());
                }
            }
            conversation.sortName = displayName.length() > 0 ? displayName.toString() : conversation.phoneNumber;
        }
    }

    /** A copy of the cached conversations. */
    public final ArrayList<ContactItem> getConversations() {
        ArrayList<ContactItem> conversations = new ArrayList<>();
        if (this.conversationCache != null) {
            synchronized (this.conversationCache) {
                conversations.addAll(this.conversationCache.getItems());
            }
        }
        return conversations;
    }
}
