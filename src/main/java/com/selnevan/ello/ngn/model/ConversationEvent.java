/*
 * Conversation summary carrying thread id, timestamp, counts, snippet and participants, which can
 * be shallow-copied and sorted by thread, then newest first.
 */
package com.selnevan.ello.ngn.model;

import com.selnevan.ello.debug.DebugLog;

import java.util.LinkedHashSet;

public final class ConversationEvent
        implements Cloneable, Comparable {
    public int eventKind;
    public int flags;
    public int status;
    public int messageCount;
    public int attachmentCount;
    public String snippet;
    public int threadId;
    public long timestamp;
    public String title;
    public int unreadCount;
    public LinkedHashSet<NgnPhoneNumber> participants;
    public int sequence;
    public int priority;

    @Override
    public final Object clone() {
        return cloneEvent();
    }

    /**
     * Object.clone copies the fields one by one, so the copy shares the participants set with the
     * original, and a change to that set through either object is seen by both. The class
     * implements Cloneable and is final, so the catch branch, which would return null, is not
     * reached.
     */
    private ConversationEvent cloneEvent() {
        ConversationEvent gradsEvent = null;

        try {
            gradsEvent = (ConversationEvent) super.clone();
        } catch (CloneNotSupportedException e) {
            DebugLog.logError("SmartChat:NgnConversationEvent", " clone() : CloneNotSupportedException " + e);
            e.printStackTrace();
        }

        return gradsEvent;
    }

    /**
     * Events from different threads are ordered by ascending thread id. Within one thread a later timestamp sorts
     * first: with this at 100 and the other at 200, the result is 1.
     */
    @Override
    public final int compareTo(Object other) {
        int i = 0;

        ConversationEvent event = (ConversationEvent) other;
        if (event.threadId != this.threadId) {
            DebugLog.logDebug("SmartChat:NgnConversationEvent", "This thread id = " + this.threadId + " the other thread id = " + event.threadId + " returning from compareTo 0");
            i = (this.threadId < event.threadId) ? -1 : 1;
        }

        if (i == 0) {
            // The arguments are swapped relative to a normal ascending compare, which is what puts
            // the later timestamp first; equal timestamps in the same thread give 0.
            i = (Long.valueOf(event.timestamp).compareTo(Long.valueOf(this.timestamp)));
            DebugLog.logDebug("SmartChat:NgnConversationEvent", "This timestamp = " + this.timestamp + " the other timestamp = " + event.timestamp + " returning from compareTo " + i);
        }

        return i;
    }
}
